/*
 * Shows one episode of a shared podcast playlist and drives its playback, download and
 * saved-position controls by working with two bound services: AudioService plays the audio, and
 * AudioCacheService tracks downloads, cache states and saved positions. onStart loads the
 * playlist, shows the track, binds both services and registers three local broadcast receivers.
 * The two ServiceConnections finish the setup once binding completes, and the receivers keep the
 * seek bar, play/pause buttons, status label and menus in step with service events. onStop saves
 * the cache, unbinds, unregisters and drops the cached view references. Either service reference
 * can be null at any moment, so every helper checks it before use.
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
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast39128_Episode extends MivorioActivity {

    /**
     * Parent activity checker
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Switch to disable or enable the download feature
     */
    static private boolean downloadEnabled = true;

    // Theme id looked up for this activity (-1 until resolved)
    int themeId = -1;

    /**
     * The track index
     */
    private int trackIndex = -1;

    /**
     * Keep track of the toolbar color
     */
    private int toolbarColor;

    /**
     * 'Share' menu option enabled/disabled
     */
    private boolean shareEnabled = true;

    /**
     * ImageButton for the Play control
     */
    private ImageButton playButton;

    /**
     * ImageButton for the Pause control
     */
    private ImageButton pauseButton;

    /**
     * Play mode used when the play button is pressed (read from the preferences)
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Playlist shown by the activity
     */
    private Playlist playlist;

    /**
     * Music & controls (player buttons)
     */
    private View buttonsView;

    /**
     * True while bound to the AudioService
     */
    private boolean audioServiceBound;

    /**
     * Binding to the AudioService in progress
     */
    private boolean audioServiceBinding;

    /**
     * For registering the broadcast receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * For receiving state change broadcasts from the AudioService
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * For receiving download broadcasts from the FileDownloader
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * True while bound to the AudioCacheService
     */
    private boolean cacheServiceBound;

    /**
     * Binding to the AudioCacheService in progress
     */
    private boolean cacheServiceBinding;

    // state variables used for the blinking indicator and status label
    private final Handler handler = new Handler();
    /**
     * Toggled by the blink runnable on each tick; when true, the next tick makes the current-time
     * label visible, and when false it hides it.
     */
    private boolean blinkState;
    /**
     * Tint for the play/pause icons and the time, status, track and date labels. applyAccentColor
     * replaces it with an explicit color or the toolbar theme color, and this value is kept only
     * when the theme cannot be resolved.
     */
    private int accentColor = 0xdfffffff;

    // various controls which are part of the control layout
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById on first use. onStop clears statusText so it is looked up
     * again after the activity restarts.
     */
    private TextView statusText;
    /**
     * Cached by setCurrentTime. startBlinking only runs the blink timer once this has been looked
     * up.
     */
    private TextView currentTimeText;
    /**
     * Cached by setTotalTime on first use and reused after that.
     */
    private TextView totalTimeText;
    /**
     * Looked up lazily by hideDownloadProgress or the download PROGRESS receiver, and shown only
     * while the displayed track is downloading.
     */
    private ProgressBar downloadProgress;

    // various menu items entities for updates
    private MenuItem goToTrackItem;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, so every updater checks
     * them for null before changing visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // AudioCacheService for download/caching and saving progress markers for the playback position
    private AudioCacheService audioCacheService;

    // for receiving AudioCacheService broadcasts
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The AudioService providing audio playback. Used for obtaining the current playback position
     * and status.
     */
    private AudioService audioService;

    // OnClickListeners for the 'play' and 'pause' buttons
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Each listener is created once, so updatePlayPauseButtons can swap the same two instances on
     * the buttons container without allocating new ones.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // ServiceConnection for connecting to the AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Receives the AudioService through the app's ServiceBinder and settles whose playlist
        // both sides will use.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, and get() can return null. In that
            // case the method returns without marking the service as bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            // hold a flag that the activity has bound to the service
            audioServiceBound = true;

            // set up the seek bar
            setupSeekBar();

            // When the activity already has a playlist, it is reconciled with the service's.
            // Otherwise the activity may take over the service's playlist.
            if (playlist != null) {
                // attempt to retrieve the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist.
                // The player type is set to the same value 2 that the PLAY intents and the
                // STATE_CHANGED filter use.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // AudioService has no playlist - provide our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both sides hold the same playlist, the service's instance is adopted,
                    // so the current index and playback state read here are the ones the service
                    // updates. If the service is busy with a different playlist (Preparing,
                    // Playing or Paused), neither branch runs and that playlist keeps playing.
                    // isPlaylistActive then stays false for this activity.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // AudioService has the same Playlist - use the service's instance
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // AudioService has a different Playlist loaded - but it's not running,
                        // so replace it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // update the menu items (mostly to reflect changes after binding completed)
                Podcast39128_Episode.this.supportInvalidateOptionsMenu();

                // If the service is paused on the track shown here, the blink timer is stopped so
                // the time label no longer toggles while paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }

            } else {
                // use the service's playlist if it belongs to this activity

                Playlist servicePlaylist = audioService.getPlaylist();

                // Without a playlist of its own, the activity adopts the service's playlist only
                // when the service's player type is 2 and the playlist belongs to this screen.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        (audioService.getPlayerType() == 2)) {
                    // Ownership matches either on the exact class name or when the class name
                    // contains ownerName. For example, an ownerName of Podcast39128 is contained
                    // in this class's name and would match.
                    String className = Podcast39128_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // Displays whatever track the service is on, without starting playback.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared. The ServiceConnection itself
            // stays registered until onStop unbinds it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Set up the ServiceConnection for connecting to the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheServiceBound is set even when the binder's reference is empty. The null check
            // that follows then skips all setup.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // set up the cache service
            if (audioCacheService != null) {
                // Selects the shared cache file and then loads the podcast-specific one. onStart
                // repeats this same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.loadCacheFileIfNotMarked("Podcast39128_cache.dat");
            } else {
                return;
            }

            // update download status text
            if (playlist != null) {
                // The status label is refreshed for the shown track, and its saved position is
                // restored only when the service is not currently on this track.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatusFor(item.uri);

                    // When the service is playing this track, the live position from the service
                    // is shown instead. Loading the stored position here would move the bar back
                    // to an older value.
                    boolean loadProgress;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex) {
                        loadProgress = false;
                    } else {
                        loadProgress = true;
                    }

                    // retrieve and show any saved progress if not currently playing this track
                    if (loadProgress) {
                        restoreSeekProgress(item.uri);
                    }
                }

                // update the menu items (mostly to reflect changes after binding completed)
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Timer that toggles the current time label on and off
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // A blink timer tick flips the current-time label between visible and invisible. Starting
        // from blinkState true, the label shows, then hides on the next tick, and so on.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runnable to update the seek bar while playing or paused
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Update seek bar (and current time text) while playing
         */
        @Override
        public void run() {
            // Runs only while the service is playing or paused. It reposts itself every 1000 ms
            // only while playing, so after a pause it stops after one final update.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    // The position is copied only when the service is on this playlist and on the
                    // shown track. Otherwise another episode's position would appear on this bar.
                    boolean matchesCurrentItem; // playlist matches (and trackIndex)
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        matchesCurrentItem = (audioService.currentTrackIndex == trackIndex);
                    } else {
                        matchesCurrentItem = false;
                    }

                    // update progress (even while paused)
                    if (matchesCurrentItem) {

                        // The position is in milliseconds, matching the bar's max set from the
                        // duration. A value of zero or less is shown as 0:00.
                        int progress = audioService.getPosition();
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // schedule another callback (every second)
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Get a reference to the SeekBar (lazy)
     *
     * @return SeekBar
     */
    private SeekBar getSeekBar() {
        // The bar is fetched once and cached. onStop clears the cache, so the view is looked up
        // again after a restart.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Resolve the cache status using the AudioCacheService if available, otherwise return the supplied default
     *
     * @param file         (URL or file path)
     * @param defaultState The state to use if the service is unavailable or has no state
     * @return CacheState
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState defaultState) {

        // The cache service's state for the file wins unless it is NONE or the service is unbound.
        // For example, with defaultState PLAYING and a cached state of DOWNLOADED, DOWNLOADED is
        // shown; with NONE, PLAYING is shown.
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(file);
        } else {
            state = CacheItem.CacheState.NONE;
        }

        if (state != CacheItem.CacheState.NONE) {
            return state;
        }

        return defaultState;
    }

    /**
     * Apply the accent color for text elements and buttons.
     *
     * @param color The accent color, or -1 to use the Toolbar theme color
     */
    private void applyAccentColor(int color) {
        // A color of -1 means the tint comes from the toolbar theme attribute. If that attribute
        // resolves to 0, accentColor keeps its previous value.
        if (color == -1) {
            // use a color of the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme themeRes = ThemeUtils.resolveTheme(this, toolbarTheme);
                color = ThemeUtils.extractColor(themeRes);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView view;

        // SRC_IN keeps each icon's shape and replaces its pixels with the accent color. Missing
        // views are skipped.
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        // All five labels get the same accent color so the controls area reads as one unit against
        // the toolbar-colored background.
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Start the AudioService with the intent and bind to it if not yet bound
     *
     * @param intent The Intent to use for starting and binding
     */
    private void bindAudioService(Intent intent) {
        // The service is started before binding so it keeps running once this activity unbinds in
        // onStop, which is how Android treats a started service.
        startService(intent);

        // While already bound, no new onServiceConnected will arrive, so the seek bar is set up
        // directly. That setup also restarts the one-second progress updates.
        if (!audioServiceBound) {
            audioServiceBinding = true; // flag for connection pending
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Add a ContextMenu item if it isn't already added.
     *
     * @param contextMenu The menu to add to
     * @param itemId      The item to add
     * @param stringId    The resource for the string/title
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int stringId) {
        // onCreateContextMenu can run repeatedly for the same menu. Checking by item id first
        // keeps each action from being listed twice.
        MenuItem item = contextMenu.findItem(itemId);
        if (item == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * Update the status text.
     *
     * @param status The status to show
     */
    private void showStatus(CacheItem.CacheState status) {
        // The view lookup is repeated if the cached reference is still null, so this is safe to
        // call before the controls are inflated.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY blank the label. Every other state shows its own localized
            // description.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                CharSequence text = status.getDescription(Podcast39128_Episode.this);
                statusText.setText(text);
            }
        }
    }

    /**
     * Start playing, streaming - or downloading.
     *
     * @param playerType Indicates if the track should be streamed or downloaded before playing
     */
    private void startPlayback(PlayerType playerType) {
        // Flow: files that are local or assets play at once; remote items then play from the cache
        // if already downloaded, stream when playerType is STREAM, or otherwise start a download.
        // Items that are neither local nor remote do nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service and activated before any PLAY intent, so the
        // TRACK_INDEX extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        boolean itemCached = item.isLocalFile();
        boolean itemDownloaded = item.isAsset();

        if (itemCached || itemDownloaded) {
            // Each PLAY intent carries the track index, player type 2 and the bar's position in
            // milliseconds. For example, a bar at 90000 resumes 1:30 into the episode, and that
            // position is also saved in the cache.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }

            // PLAYING is shown right away rather than waiting for the service's STATE_CHANGED
            // broadcast.
            showStatus(CacheItem.CacheState.PLAYING);

            bindAudioService(intent);
            return;
        }

        // From here on, only remote URLs continue.
        boolean itemLocal = item.isLocalFile();
        boolean itemRemote = item.isRemote(); // URL

        // only remote items are played from the cache, streamed or downloaded here
        if (itemLocal || !itemRemote) {
            return;
        }

        // Remote playback needs the cache service for its saved state, so without it the user only
        // sees a toast.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A remote file that is already downloaded plays from the cache. The label says STREAMING
        // only if the service is already streaming this same file.
        if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(item.uri, seekTo);

            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                status = CacheItem.CacheState.STREAMING;
            }
            showStatus(status);

            bindAudioService(intent);
            return;
        }

        // Streaming is the default play mode. The label reads PLAYING only if the service is
        // already playing this file from a local copy.
        if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(item.uri, seekTo);

            CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                status = CacheItem.CacheState.PLAYING;
            }
            showStatus(status);

            bindAudioService(intent);
            return;
        }

        // Any other play mode downloads first. canDownload blocks this when the file is already
        // queued, downloading, downloaded or playing, so a second press starts no second download.
        if (canDownload(item.uri)) {
            String fromUrl = item.uri;

            // A null or empty URL stops here. Otherwise the download is refused when external
            // storage is unavailable, and the user sees a toast.
            if (fromUrl != null && fromUrl.length() > 0) {
                if (!StorageUtils.isExternalStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                return;
            }

            // save the current progress
            audioCacheService.setProgress(item.uri, getSeekPosition());

            boolean success;

            success = audioCacheService.download(fromUrl, true);

            if (!success) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Update the play and pause buttons to show/hide as needed
     *
     * @param isPlaying True if 'playing' (so on-click would 'pause', else 'play')
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause ends up visible. The container's click handler is swapped
        // to match, so tapping anywhere in the controls does what the visible icon shows.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            // set the 'controls' layout's onclick behavior for the state
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            // show or hide the 'play' button
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            // show or hide the 'pause' button
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Indicate if the given file can be downloaded or not
     *
     * @param file The file to check for
     * @return True if it can be downloaded now
     */
    private boolean canDownload(String file) {
        // Without the cache service nothing can be downloaded. Any state other than the four
        // listed, including NONE, allows a download.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getState(file);

        return !(state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
    }

    /**
     * Show the selected track. This does not start playback.
     *
     * @param index The index of the track to show
     */
    private void showTrack(int index) {
        // Fills in all labels for the item at index and syncs the controls. An index without an
        // item returns before trackIndex changes, so the previous track stays shown.
        if (playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;

        // A parsable date becomes a relative span counted in minutes or more, with abbreviated
        // units and months. An unparsable date is shown as raw text, and a missing one leaves the
        // date hidden.
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();

            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }
        String details = date;

        TextView v;

        // show the title
        v = (TextView) findViewById(R.id.title_text);
        if (v != null) {
            v.setText(title);
        }

        // show the numbering ("5 of 10")
        v = (TextView) findViewById(R.id.track_text);
        // Shows a 1-based position; for example, index 4 in a 10-item playlist reads "5 of 10".
        if (trackIndex != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (v != null) {
                v.setText(trackText);
                v.setVisibility(View.VISIBLE);
            }
        } else if (v != null) {
            v.setVisibility(View.GONE);
        }

        // show/hide the date
        boolean showProgress = (details == null || details.length() < 1);

        v = (TextView) findViewById(R.id.date_text);
        if (!showProgress) {
            if (v != null) {
                v.setText(details);
                v.setVisibility(View.VISIBLE);
            }
        } else if (v != null) {
            v.setVisibility(View.GONE);
        }

        // show the description text (or a placeholder)
        v = (TextView) findViewById(R.id.description_text);
        if (v != null) {
            // A null description shows the no_description string. An empty description is shown as
            // it is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            v.setText(description);
        }

        String artist = item.artist;
        TextView heading = findViewById(R.id.artist_heading);
        View rule = findViewById(R.id.artist_line);
        v = (TextView) findViewById(R.id.artist_text);

        // The artist heading, rule and text are shown or hidden together, depending on whether the
        // artist string is empty.
        String trimmedArtist = artist;
        if (trimmedArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (v != null) {
                v.setText(artist);
                v.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);

        // keep the download progress bar only while this track is downloading
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // set the duration text
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000); // milliseconds
            }
        }

        // retrieve and show any saved progress; the bar starts at 0 so an episode with none
        // does not keep the previous episode's position
        resetProgress();
        restoreSeekProgress(item.uri);

        // update 'goto current track' menu item visibility
        updateGotoTrackItem();

        // may need to change visibility of other items as well
        updateMenuItems();

        // update player UI
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The event category includes the activity name looked up through themeId, and the episode
        // title is the label.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
    }

    /**
     * Indicate if the AudioService's playlist, if any, matches this activity's playlist.
     *
     * @return True if the playlists match
     */
    private boolean isPlaylistActive() {
        // True when the service holds this activity's playlist, whatever track it is on.
        // isCurrentTrackActive also requires the shown track.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Indicate if the given file is downloading
     *
     * @param file The file to check
     * @return True if the item is downloading
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getState(file);

        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Indicate if the playlist's current index is this activity's track
     *
     * @return True if the playlist's current index is the shown track
     */
    private boolean isOnCurrentTrack() {
        // Reads only the playlist's own current index. It does not check that the service uses
        // this playlist.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Indicate if the given file is queued or downloading
     *
     * @param file The file to check
     * @return True if the item is queued or downloading
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getState(file);

        return (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Indicate if this is the current track
     *
     * @return True if the AudioService matches the activity's playlist and is on the same track
     */
    private boolean isCurrentTrackActive() {
        // Pause, stop and seek-bar syncing use this strictest check: the service is bound, holds
        // the same playlist and is on the shown track.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Compare the given URL to the URL of the current track
     *
     * @param file The file to compare
     * @return True if the file is current
     */
    private boolean isCurrentFile(String file) {
        // A null or empty name never matches, so the empty string that getCurrentFile returns when
        // there is no item cannot match by accident.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Return the cache state for the file
     *
     * @param file The file to check
     * @return The file's status, or NONE if unknown
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        // Unlike resolveCacheStatus, there is no fallback. NONE is returned both when unbound and
        // when the file is unknown.
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(file);
        } else {
            state = CacheItem.CacheState.NONE;
        }

        return state;
    }

    /**
     * Pause the current track if active
     */
    private void pausePlayback() {
        // Acts only when the service is on the shown track. The cache state is set to PAUSED
        // before the PAUSE action is sent, so the saved state is recorded even if no broadcast
        // follows.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Return the current progress
     *
     * @return The progress position
     */
    private int getSeekPosition() {
        // Returns milliseconds, or 0 when the bar is not inflated. This value becomes the SEEK_TO
        // extra and the saved progress in startPlayback.
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Show a status message
     *
     * @param message The message to show
     */
    private void showStatusMessage(String message) {
        // Shows free text such as errors, byte counts or Buffering, unlike showStatus, which takes
        // a cache state.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Return the current track's url
     *
     * @return The current file, or an empty string
     */
    private String getCurrentFile() {
        // Returns the empty string when there is no playlist or no item at trackIndex. The
        // broadcast handlers compare against this value to filter for the shown episode.
        String file = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    /**
     * Show the cache status for the given file
     *
     * @param file The target file
     */
    private void updateStatusFor(String file) {
        // Does nothing when the cache service is unbound, so the label keeps its last text.
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(file));
        }
    }

    /**
     * Turn off the download progress indicator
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
     * Restore saved progress for a track
     *
     * @param file The file to restore progress for
     */
    private void restoreSeekProgress(String file) {
        // Only positive saved positions are applied. A position of 0 leaves both the bar and the
        // time label as they are, which is why showTrack resets them first.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Show or hide the 'goto current track' menu item based on the current state.
     */
    private void updateGotoTrackItem() {
        // The item is visible only when the service is bound and running this playlist on a
        // different track than the one shown. The menu is invalidated only when visibility
        // actually changes.
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();

            boolean willBeVisible =
                    (audioService != null
                            && trackIndex != -1
                            && isPlaylistActive()
                            && !isOnCurrentTrack());

            if (wasVisible != willBeVisible) {
                goToTrackItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Show the total time
     *
     * @param time The time of the item/track
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Show or hide the download menu items based on the current state
     */
    private void updateMenuItems() {
        // All visibility changes are collected so the menu is invalidated at most once per call.
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean showDownloads = true;

            // Download and cancel apply only to remote items that are not downloaded yet. Delete
            // follows the downloaded state alone.
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null || !item.isRemote() || audioCacheService.isDownloaded(file)) {
                showDownloads = false;
            }

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = showDownloads && canDownload(file);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // In this method, cancel is visible only while the file is DOWNLOADING, not while
                // it is QUEUED.
                boolean visible = showDownloads && isDownloading(file);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = audioCacheService.isDownloaded(getCurrentFile());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    menuChanged = true;
                }
            }

        } else {

            // Without the cache service or a playlist, all three download-related items are
            // hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Show the current time
     *
     * @param time The current time
     */
    private void setCurrentTime(String time) {
        // Cached like the other labels. startBlinking relies on this lookup having happened.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Update the player controls to reflect the current AudioService state
     */
    private void syncPlaybackState() {
        // Brings the controls in line with the service's state. If another track or playlist is
        // active, it shows Play, stops blinking and leaves the status label alone.
        if (audioService != null) {

            final boolean ourTrack = isCurrentTrackActive();
            boolean isPlaying = audioService.isPlaying() && ourTrack;
            updatePlayPauseButtons(isPlaying);
            if (!ourTrack) {
                stopBlinking();
                return;
            }

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            // Playing: setupSeekBar sets the max and position and starts the one-second updater.
            // The status prefers the cache state, so a downloaded file can read DOWNLOADED instead
            // of PLAYING.
            if (playbackState == AudioService.PlaybackState.Playing) {

                setupSeekBar();

                startBlinking();

                CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                String file = getCurrentFile();
                CacheItem.CacheState status = resolveCacheStatus(file, defaultState);

                showStatus(status);

            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();

                showStatus(CacheItem.CacheState.PAUSED);

            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Stopped clears the bar to 0, then shows the position saved in the cache.
                resetProgress();
                restoreSeekProgress(getCurrentFile());

                startBlinking();

                CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
                String file = getCurrentFile();
                CacheItem.CacheState status = resolveCacheStatus(file, defaultState);

                showStatus(status);

            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Preparing shows Buffering only for remote items without a downloaded copy. Local
                // or downloaded items keep their current label.
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // if item is not downloaded
                            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                // show a "Buffering..." status
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reset the seek bar position and current time text
     */
    private void resetProgress() {
        // Clears both the bar and the time text so neither shows a stale position.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Set up the seek bar
     */
    private void setupSeekBar() {
        // The bar is looked up again on every call instead of using the cached field, and then
        // gets its max, position, listener and button state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean matchesCurrentItem; // playlist matches (and trackIndex)
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                matchesCurrentItem = (audioService.currentTrackIndex == trackIndex);
            } else {
                matchesCurrentItem = false;
            }

            // With a prepared service on this track, the max and position come from the live
            // player in milliseconds, and the total time is formatted from the service's duration.
            if (audioService.isPrepared() && matchesCurrentItem) {
                seekBar.setMax(audioService.getDuration()); // milliseconds

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);

                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Only while playing does this start the loop in progressUpdater, which keeps
                // rescheduling itself every second.
                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // show saved progress for the current track
                AudioItem item;

                // Otherwise the bar shows the saved position for the shown track, or 0 when there
                // is none or the cache is unbound.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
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

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are handled, so the calls to setProgress in this
                    // class do not loop back into seeks.
                    if (fromUser && audioService != null) {
                        boolean matchesCurrentItem; // playlist matches (and trackIndex)
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            matchesCurrentItem = (audioService.currentTrackIndex == trackIndex);
                        } else {
                            matchesCurrentItem = false;
                        }
                        // Dragging while this track is active seeks the player. On any other track
                        // only the label and the saved progress change, and that saved value
                        // becomes the start point of the next PLAY through getSeekPosition.
                        if (matchesCurrentItem) {
                            audioService.seekTo(progress); // milliseconds
                        }

                        // update progress text (regardless)
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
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

            // The buttons show Pause only while the service is playing this exact track.
            boolean isPlaying = audioService.isPlaying() && matchesCurrentItem;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Called when playback is paused
     */
    private void stopBlinking() {
        // Stops the timer but leaves the label in whatever visibility the last tick set.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Called when playback is playing, stopped or preparing; keeps the current time label visible
     */
    private void startBlinking() {
        // Starts the blink only if currentTimeText has already been looked up, and makes the label
        // visible right away.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the activity under its localized title.
        String name = getString(R.string.Podcast39128_activity_title);

        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is shared by all instances and checks reachability with the given key.
        boolean reachable = parentChecker.isReachable(this, "material");

        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();

        super.onBackPressed();
    }

    /**
     * Handle context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The ids 11 to 19 match those that onCreateContextMenu adds. Download-and-play, stream
        // and play break out of the switch so the Play analytics event is logged, while the other
        // actions return at once.
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // Each download-and-play gets a new request code. Android treats PendingIntents
                // with equal request codes and matching intents as the same one, so a fresh code
                // keeps an earlier pending play from being reused.
                int resultCode = RequestCodes.next();

                PendingIntent pendingIntent = Podcast39128.getPlayPendingIntent(Podcast39128_Episode.this, playlist, trackIndex, audioItem.title, resultCode);

                // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
                // intent starts AudioCacheService with the URL, the autoplay flag and the
                // PendingIntent to run once the download finishes.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                } else {
                    // request the download indirectly
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }

                break;
            }
            // Plain download without autoplay. It uses the same indirect intent when the cache
            // service is unbound.
            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // request the download indirectly
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: // stream
                startPlayback(PlayerType.STREAM);
                break;
            case 15: // play
                startPlayback(playMode);
                break;
            case 16: // pause
                // The check is repeated here, so pause does nothing unless the service is on the
                // shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop only needs the same playlist, not the same track, so it ends whatever
                // episode of this playlist is playing.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;
            // Rewinds the service to 0 and saves progress 0 for the playlist's current item, which
            // may differ from the shown one. The shown bar is reset only when it is that active
            // track.
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;
            // Removes the downloaded copy, either directly or through a DELETE intent when
            // unbound. The DELETED broadcast then updates the label and menus.
            case 19: { // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast39128");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, listeners and colors. Playlist and track display happen mainly in
        // onStart, which runs after this.
        super.onCreate(savedInstanceState);

        // receiver broadcasts will need this
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39128_activity_title);

        // configure the controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with episode_controls. With -1 (View.NO_ID) as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);

            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        {
            // Play, pause and the buttons container each open the same context menu on long press,
            // and the icons also get direct click handlers.
            playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setOnClickListener(playClickListener);
                registerForContextMenu(playButton);
            }

            pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setOnClickListener(pauseClickListener);
                registerForContextMenu(pauseButton);
            }

            buttonsView = findViewById(R.id.buttons);
            if (buttonsView != null) {
                registerForContextMenu(buttonsView);
            }
        }

        // themeId is resolved once from the podcast's main activity name and used later for
        // analytics naming.
        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast39128");
        }

        if (savedInstanceState != null) {
            // Restores the index saved under "Track" in onSaveInstanceState, so onStart shows that
            // episode rather than the one in the launch intent.
            trackIndex = savedInstanceState.getInt("Track");

            // update the current track
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // TRACK_INDEX is read from the launching intent. -1 means none was given, and then
        // showTrack finds no item and returns.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast39128_PlaylistManager.getPlaylist();

                showTrack(index);
            }
        }

        // load the ads

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad runs the same banner load again later.
        AdLoader.loadBanner(this, adHolder);

        // set volume control stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set accent colors
        applyAccentColor(-1);

    }

    /**
     * Configure the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The menu is built from the current cache and playback state each time it opens. Nothing
        // but the header appears when the cache service is unbound or there is no playlist.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            boolean showDownloads = true;

            // A remote episode not yet downloaded gets download, cancel and stream choices.
            // Anything else gets play, pause and stop.
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentFile())) {
                showDownloads = false;
            }

            if (showDownloads) {

                // show download options only when the current file allows it and the option is enabled
                if (Podcast39128_Episode.downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    // cancel
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;

                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(getCurrentFile());

                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED);
                }

                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive is evaluated first, which guarantees audioService is
                // non-null before isPlaying is called.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // While unbound, Play is always offered. It goes through startPlayback with the
                // preferred play mode.
                if (audioService == null) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                } else {
                    // show Play unless this is the current item and it is playing
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }

                    // show Pause if playing and this is the current item
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    // show Stop if playing or paused and this is the current item
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // if the seek bar is showing and the current playback position isn't 0
            if (this.seekBar != null) {
                if (this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // show delete if the file is downloaded
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
        // later.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is always shown in the toolbar with the share icon.
        // Otherwise it is removed from the menu.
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

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same holder that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adHolder);
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped so its runnable no longer touches the label after the
        // activity is destroyed.
        stopBlinking();
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent in later onStart calls. The playlist is
        // replaced only when the manager returns one.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast39128_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // An index of -1 keeps the episode currently shown.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {

                showTrack(index);
            }
        }
    }

    /**
     * Handle menu actions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        int itemId = menuItem.getItemId();

        // Preferences, go-to-current, share, rewind, stop, download, cancel and delete are handled
        // here. Unknown ids go to the base class.
        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;

            // Jumps to the playlist's current track. It shows no_current_track when none is set
            // and error_no_playlist when there is no playlist.
            case R.id.goto_current_track:
                int currentIndex;
                int errorMessageId = R.string.no_current_track;

                // check current playlist and trackIndex
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);

                        return true;
                    } else {
                        Toast.makeText(Podcast39128_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                        return true;
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }

                Toast.makeText(Podcast39128_Episode.this, errorMessageId, Toast.LENGTH_LONG).show();

                return true;

            case R.id.share:

                // Without a playlist the activity title is shared. With a playlist but no item at
                // trackIndex, itemText stays empty.
                String shareText = this.getTitle().toString();

                if (playlist != null) {
                    String itemText = "";

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String trackArtist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // Builds "title (artist, album, date)" from whichever parts exist, then
                        // appends the URI. For example, title Ep, artist A, no album and a
                        // parsable date give "Ep (A, <short date>) <uri>". An unparsable date is
                        // left out.
                        if (hasTrackArtist || hasAlbum || hasDate) {
                            String details = trackTitle + " (";

                            if (hasTrackArtist) {
                                details = details + trackArtist;

                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " + DateUtils.formatDateTime(Podcast39128_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " + DateUtils.formatDateTime(Podcast39128_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    details = details + DateUtils.formatDateTime(Podcast39128_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle = details + ")";
                        }

                        itemText = trackTitle + " " + item.uri;
                    }

                    shareText = itemText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes out as plain text wrapped in the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(intent);

                return true;

            case R.id.rewind:

                // Same rewind as the context menu: the service and the saved progress go to 0, and
                // the shown bar resets only when it is the active track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:

                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            // Same plain download as context item 12, with an indirect DOWNLOAD intent when the
            // cache service is unbound.
            case R.id.download:

                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // request the download indirectly
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case R.id.delete:

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Configure menu items based on the current state
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-current is visible when the service holds this playlist and its current index is
        // set and differs from the shown track. The local isOnCurrentTrack holds exactly that
        // condition.
        if (goToTrackItem != null) {

            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isOnCurrentTrack = (matches && currentIndex != -1 && currentIndex != trackIndex);
                goToTrackItem.setVisible(isOnCurrentTrack);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download items depend on downloadEnabled here, and cancel also covers QUEUED files. This
        // runs after every supportInvalidateOptionsMenu, so its result is what the menu ends up
        // showing.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean showDownloads = true;
            if (item == null || !item.isRemote() || audioCacheService.isDownloaded(file)) {
                showDownloads = false;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloads && canDownload(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloads && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved so onCreate can restore the shown episode after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Runs on every start. It loads and shows the playlist, reads the play mode, binds the two
        // services if needed, registers the receivers and syncs the seek bar.
        super.onStart();

        // The playlist comes from Podcast39128_PlaylistManager. A playlist already set, for
        // example one adopted from the service, is kept.
        if (playlist == null) {
            playlist = Podcast39128_PlaylistManager.getPlaylist();
        }

        // A remembered trackIndex wins over the intent's TRACK_INDEX, which is used only when no
        // track is shown yet.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so a second start while binding is still pending does not bind
        // twice. onStop clears them.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true; // set flag immediately so onConnect can handle initialization

            // The audio service is only bound here, not started. It is started later by the PLAY
            // intents in bindAudioService.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. When it is already bound,
        // only the cache file setup is repeated.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadCacheFileIfNotMarked("Podcast39128_cache.dat");
        }

        // broadcast receiver used for audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // broadcast receiver used for FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Called at the end so it can use the shown track. It does nothing until audioService is
        // set by onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Releases everything that onStart acquired, in the reverse roles.
        super.onStop();

        // request to save the cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding also covers a binding that is still pending, and clearing both flags lets the
        // next onStart bind again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // The cached statusText and seekBar references are cleared so the next start looks up
        // these views again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so only the accent is applied. Otherwise the
        // controls strip and the episode header take the toolbar color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls;

            controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            controls = (LinearLayout) findViewById(R.id.episode_header);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // textColor becomes the accent. A value of -1 makes applyAccentColor fall back to the
        // toolbar theme color.
        applyAccentColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The pause itself happens only when the service is on the shown track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Uses the play mode read from preferences in onStart, then logs the Play analytics
            // event.
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast39128");
        }
    }

    /**
     * Handles broadcasts from the Audio Cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        /**
         * Every branch except LOADED acts only when the broadcast's file equals the shown
         * episode's URI, so events for other downloads are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // progress saved file loaded

                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (file != null) {
                    // Only the two cache files that this activity loads trigger a menu refresh.
                    if (file.equals("audio_cache.dat") || file.equals("Podcast39128_cache.dat")) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the bar is hidden, the menus are refreshed and DOWNLOADED is shown and stored.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {

                        // end the download
                        hideDownloadProgress();

                        // update the menu
                        updateMenuItems();

                        // update download status text
                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        // store the state, with the playback position if the service has one
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            // -1 marks "service not on this track". In that case only the state is
                            // stored and the saved position is kept.
                            int position;
                            // Example: if the service is at 42000 ms on this track, the position
                            // and the DOWNLOADED state are stored together. On any other track,
                            // position is -1 and only the state changes.
                            if (isCurrentTrackActive()) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }

                            if (position != -1) {
                                audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // show message in status bar
                        showStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted message stays for 4500 ms. After that the label shows
                        // PLAYING or PAUSED from the service, or else the file's cache state, and
                        // the menus are refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // set state based on current audio service state
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showStatus(audioCacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }

                                    // update menu
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast39128_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel reported by the cache service shows CANCELLED and refreshes the
                    // menus, with no extra message.
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);

                        // update menu
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                    // A non-empty error message is shown inside the error_message string.
                    // Otherwise the generic ERROR description is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show error message
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    // update menu
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                if (file != null && file.length() > 0) {
                    // update if the current file
                    if (file.equals(getCurrentFile())) {
                        String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");

                        if (state != null) {
                            // STATUS must be the exact name of a CacheState constant, because
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);

                            showStatus(cacheState);

                            // update menu
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Reacts to state, position, track and error broadcasts from the audio service and keeps
         * the player controls in line with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // get the item broadcast with the state change (else item is null)
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // The controls reset to idle (0:00, Play shown, blinking) when the broadcast is
                // for another player type, carries no item, is for another track, or is for a
                // different item.
                if (type == 2 && playlist != null) {

                    if (item == null) {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } else if (playlist.getCurrentIndex() != trackIndex) {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } else if (!item.isSameAs(playlist.getCurrentItem())) {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } else {
                        // STATE must be an exact PlaybackState name for valueOf. The branches that
                        // follow mirror syncPlaybackState, except that Stopped here resets to 0
                        // without restoring the saved position.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                        if (playbackState == AudioService.PlaybackState.Playing) {
                            setupSeekBar();

                            startBlinking();

                            CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                            String file = getCurrentFile();
                            CacheItem.CacheState status = resolveCacheStatus(file, defaultState);

                            showStatus(status);
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            stopBlinking();

                            showStatus(CacheItem.CacheState.PAUSED);
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            startBlinking();

                            CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
                            String file = getCurrentFile();
                            CacheItem.CacheState status = resolveCacheStatus(file, defaultState);

                            showStatus(status);

                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            startBlinking();

                            if (playlist != null) {
                                item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isRemote()) {
                                        // if item is not downloaded
                                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                            // show a "Buffering..." status
                                            showStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }

                        // Once playback starts, the go-to-current item may need to appear or hide.
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            // update the 'goto track' item
                            updateGotoTrackItem();
                        }
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {

                // save, update seek bar to current position

                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                // Positions from the service are shown and saved only for the shown episode's
                // file. The position is in milliseconds, and 0 is used when the extra is missing.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        // update the time text (current)
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    // update cache with new progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // nothing to update

            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

                // This local trackIndex hides the field of the same name, so the field is reached
                // through the outer instance. The display follows the service to its new track
                // only when it plays this playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

                // show the selected track
                if (trackIndex != Podcast39128_Episode.this.trackIndex && isPlaylistActive()) {
                    Podcast39128_Episode.this.showTrack(trackIndex);
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound. The ERROR description replaces the status
                // label.
                if (audioService == null) {
                    return;

                }
                showStatus(CacheItem.CacheState.ERROR);

            }
        }
    }

    /**
     * Handles broadcasts from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Download progress, cancel and error broadcasts for the shown episode's URL update the
         * status label, the download bar and the menus.
         */
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // update download indicator
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                        // With a known total, the label shows "x of y" and the bar uses the counts
                        // after toProgressUnits converts both. The bar hides when progress reaches
                        // max. With a total of 0, only the downloaded amount is shown and the bar
                        // is left unchanged.
                        if (totalBytes > 0) {
                            String message;
                            message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(message);

                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message;
                            message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(message);
                        }

                        // The menus are refreshed on every progress event, so cancel appears as
                        // soon as the download becomes active.
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cancelled download clears its bar and restores the download menu
                        // items.
                        showStatus(CacheItem.CacheState.CANCELLED);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                    // Same message handling as the cache service's ERROR branch, except that the
                    // download bar is also hidden here.
                    if (message != null && message.length() > 0) {
                        // show error message
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }

            }
        }
    }
}
