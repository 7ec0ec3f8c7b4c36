/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an AudioService for playback and an AudioCacheService for downloads
 * and saved positions. onCreate inflates the controls and wires the buttons. onStart picks the
 * playlist and track, binds both services and registers three local broadcast receivers, and
 * onStop undoes all of that. Service connections, broadcasts and menu or button actions all feed
 * the same UI helpers, which keep the seek bar, time labels, play/pause buttons, status text and
 * menu items in step. The shared state is trackIndex, the playlist item on screen, and
 * getCurrentFile derives that item's uri from it. Playback commands go to AudioService as intents,
 * and cache commands go straight to the bound cache service or, when it is not bound, as intents.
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
 * Activity for a single episode. It never owns playback: it reads position and state from the
 * bound AudioService and sends commands to it. Download and progress bookkeeping is kept by
 * AudioCacheService, keyed by the episode uri.
 */
public class Podcast34602_Episode extends MivorioActivity {

    /**
     * Gates the download entries in the context menu and the download, cancel and delete items in
     * onPrepareOptionsMenu. Nothing in this class assigns it again, so those options depend only
     * on the cache state.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance, because isParentReachable only needs a checker and no per-activity
     * state.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks up this activity's index. showTrack uses it to build the
     * analytics category name.
     */
    int analyticsId = -1;

    /**
     * Playlist index of the episode on screen, or -1 before any track is chosen. showTrack assigns
     * it only after the playlist returns an item for the index. onSaveInstanceState stores it
     * under "Track", and onCreate reads it back so that onStart can show the same track again.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context entry. onStart overwrites it on every
     * start with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate. onStart and onStop register and unregister the receivers through it, so
     * onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;

    // Services
    private boolean serviceConnected;
    /**
     * Set as soon as bindService is called, before any connection callback arrives. onStop unbinds
     * when either this flag or serviceConnected is set, so a bind that was never answered is still
     * released.
     */
    private boolean audioBindRequested;

    /**
     * Null until onServiceConnected gets a non-null reference from the binder, and cleared again
     * on disconnect and in onStop. Every use of it is guarded by a null check or by a helper such
     * as isThisTrackPlaying that is true only when the service is present.
     */
    private AudioService audioService;
    /**
     * Built once in onCreate, so bindService and unbindService always receive the same connection
     * object.
     */
    private ServiceConnection audioServiceConnection;

    /**
     * True from the cache connection callback until disconnect or onStop, even when the binder
     * returned no service object.
     */
    private boolean cacheServiceBound;
    /**
     * Same role as audioBindRequested, but for the cache service bind made in onStart.
     */
    private boolean cacheBindRequested;

    /**
     * Holds the cache service that stores each uri's state and saved position. The download,
     * delete and cancel actions call it directly and fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;

    /**
     * Used only to restore the status text 4.5 seconds after a "deleted" message.
     */
    private final Handler handler = new Handler();

    /**
     * View fields found lazily with findViewById and then cached. onStop clears seekBar and
     * statusView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Flipped on every blink tick, so the current time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeVisible;

    /**
     * Default tint for the buttons and text until applyToolbarColor replaces it with a theme or
     * swatch color.
     */
    private int accentColor = 0xDFFFFFFF;

    // Playlist
    private Playlist playlist;
    /**
     * Each receiver is non-null only while it is registered. onStart registers the null ones, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Captured in onCreateOptionsMenu and null before the options menu exists. updateGotoItem,
     * updateMenuItems and onPrepareOptionsMenu all check for null before using them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Last toolbar background value passed to onToolbarSwatchReady, applied to the controls and
     * header layouts.
     */
    private int toolbarSwatchColor;

    /**
     * Single instances, so updatePlayPauseButtons can swap the click listener on the buttons area
     * without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    protected String getActivityTitleForAnalytics() {
        return
                getString(
                     R.string.Podcast34602_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Starts playback of the shown track with the preferred player type, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(Podcast34602_Episode.this.playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast34602");
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track; pausePlayback checks that
     * itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Once-a-second poll that copies the service position into the seek bar and time label. It
     * reschedules itself only while the service is playing, so a pause ends the loop until
     * setupSeekBar posts it again. For example, a position of 65000 ms sets the bar to 65000 and
     * shows that value formatted by TimeFormatter.formatMillis. A zero position resets the display
     * to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onStop clears seekBar, or after the service disconnects, a pending run stops
            // here and does not post again.
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isCurrentTrack = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                    isCurrentTrack = true;
                }
                // Only the bar for the track the service is actually on is updated. Another track
                // of the same playlist keeps its restored position.
                if (isCurrentTrack == true &&
                        audioService.currentTrackIndex == trackIndex) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Checked after the update, so the run that sees the paused state still refreshes
                // the display once before the loop stops.
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the playback connection. On connect it stores the service, prepares the seek bar, and
     * reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection() {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // If the binder yields no service object, the method returns and serviceConnected
                // stays false. A later bindAudioService will then bind again.
                audioService = (AudioService) binder.serviceReference.get();
                if (audioService == null) {
                    return;
                }
                serviceConnected = true;
                setupSeekBar();
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced by this one and tagged with
                    // player type 2, the same value the state receiver requires before applying a
                    // broadcast state.
                    if (currentPlaylist == null ||
                            currentPlaylist.size() == 0) {
                        // Player doesn't have a playlist set up - set it up now
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // On a match, the service's instance is adopted, so later getCurrentIndex
                        // calls on the playlist reflect what the service is actually playing.
                        if (playlist.isSamePlaylist(currentPlaylist) == true) {
                            // Same playlist
                            playlist = currentPlaylist;
                        } else if (currentPlaylist.playbackState ==
                                AudioService.PlaybackState.Preparing ||
                                currentPlaylist.playbackState ==
                                        AudioService.PlaybackState.Playing ||
                                currentPlaylist.playbackState ==
                                        AudioService.PlaybackState.Paused) {
                            // Do not interrupt playback of another playlist
                        } else {
                            // Different playlist, but nothing is playing, so set this one
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // The menu is rebuilt so onPrepareOptionsMenu can re-evaluate the
                    // go-to-current-track item with the newly connected service.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the track shown here, the time label starts
                    // blinking, the same as the Paused branch of syncPlaybackUi.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
                else {
                    // We don't have a playlist yet, but the playback service might have one playing
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Without a local playlist, the service's playlist is adopted only if it was
                    // started with player type 2 and its owner matches this activity. The owner
                    // matches when activityClassName equals this class name or when the class name
                    // contains ownerName. The track the service is on is then shown.
                    if (currentPlaylist != null &&
                            currentPlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(currentPlaylist.activityClassName) ||
                                activityName.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            // Clearing the reference makes every later UI helper fall back to the cached progress
            // and cache state.
            public void onServiceDisconnected(ComponentName name) {
                serviceConnected = false;
                audioService = null;
            }
        };
    }

    /**
     * Builds the cache connection. On connect it selects the cache files, loads them, and then
     * refreshes the status and saved position for the shown track.
     */
    private ServiceConnection cacheServiceConnection() {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;
                if (audioCacheService != null) {
                    // The same two file names are set again in onStart when already bound, and
                    // AudioCacheServiceReceiver treats a LOADED broadcast for either name as a
                    // reason to refresh the menu.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadCacheFileIfNotMarked("Podcast34602_cache.dat");
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshStatus(item.uri);
                            // The saved position is restored only when the service is not on this
                            // track, because then setupSeekBar and progressUpdater supply the live
                            // position instead.
                            boolean currentTrackPlaying = false;
                            if (audioService != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex) {
                                    currentTrackPlaying = true;
                                }
                            }
                            if (currentTrackPlaying == false) {
                                restoreProgress(item.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
    }

    // Toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Finds the seek bar once and caches it. Callers then use the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar =
                    (SeekBar) findViewById(
                            R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Uses the cache service's state unless it is NONE or the service is unbound, in which case
     * the caller's default is shown. For example, with no cache service and a default of PLAYING,
     * the result is PLAYING.
     */
    private CacheItem.CacheState getCacheStateOrDefault(String filename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getState(filename);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    /**
     * A value of -1 means no swatch color. The color is then taken from the toolbar_theme
     * attribute, and if that attribute does not resolve, the current accentColor is kept. The
     * resulting accent tints the play and pause icons and colors five text views.
     */
    private void applyToolbarColor(int swatchColorAttributeResId) {
        if (swatchColorAttributeResId == -1) {
            int toolbarThemeColor = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeColor != 0) {
                int themeToolbarColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(
                        this,
                        toolbarThemeColor));
                swatchColorAttributeResId =
                        themeToolbarColor;
                accentColor = swatchColorAttributeResId;
            }
        } else {
            accentColor = swatchColorAttributeResId;
        }
        ImageView imageView = (ImageView) findViewById(
                R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces every pixel color with the accent.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(
                R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(
                R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(
                R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(
                R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(
                R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(
                R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * startService keeps the service running independently of the binding, so playback survives
     * onStop unbinding it. The flag value 0x1 is the value of Context.BIND_AUTO_CREATE. When
     * already connected, only the seek bar is refreshed.
     */
    private void bindAudioService(Intent intent) {
        // Make sure service is running
        startService(intent);
        if (serviceConnected == false) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, 0x1);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Adds an entry only if no item with the same id is present, so repeated calls never produce
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY are shown as empty text. Every other state shows its own description.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView =
                    (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                // Don't display status
                statusView.setText("");
            }
            else {
                statusView.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Plays the shown track when the playlist holds a valid item at trackIndex. Live streams and
     * local files play directly. A remote file plays from the cache when it is downloaded, is
     * streamed when the mode is STREAM, and otherwise is queued for download with its position
     * saved. Each path passes the seek bar position so playback resumes where the bar stands, and
     * stores that position in the cache as well.
     */
    private void startPlayback(PlayerType choice) {
        if (playlist != null) {
            boolean validItem = playlist.isValidIndex(trackIndex);
            if (validItem == true) {
                // Set the current playlist
                if (audioService != null) {
                    // The service receives this playlist before any PLAY intent, so the
                    // TRACK_INDEX extra refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isLiveStream() || currentItem.isLocalFile()) {
                        // Played directly, without the cache
                        Intent intent = new Intent(
                                "com.mivorio.dev5592.app130677.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra(
                                "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                                2);
                        // The bar holds milliseconds, because setupSeekBar sets its max from the
                        // service duration, so the value is passed on unchanged as SEEK_TO.
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentItem.uri, progress);
                        }

                        showCacheStatus(CacheItem.CacheState.PLAYING);

                        bindAudioService(intent);
                    } else if (currentItem.isLiveStream()) {
                        // Cloud-stored media is not played here
                    } else if (currentItem.isRemote()) {
                        // Regular web file
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(currentItem.uri) == true) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app130677.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                intent.putExtra(
                                        "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                        trackIndex);
                                intent.putExtra(
                                        "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                                        2);
                                int progress = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(currentItem.uri, progress);
                                CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                                // Shows STREAMING instead of PLAYING when the service is already
                                // streaming this same uri.
                                if (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming() == true) {
                                    defaultState = CacheItem.CacheState.STREAMING;
                                }
                                showCacheStatus(defaultState);
                                bindAudioService(intent);
                            } else {
                                if (choice == PlayerType.STREAM) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev5592.app130677.audio.action.PLAY",
                                            null,
                                            getApplicationContext(),
                                            AudioService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                            trackIndex);
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                                            2);
                                    int progress = getSeekPosition();
                                    intent.putExtra(
                                            "com.mivorio.dev5592.app130677.extra.SEEK_TO",
                                            progress);
                                    audioCacheService.setProgress(currentItem.uri, progress);
                                    CacheItem.CacheState defaultState = CacheItem.CacheState.STREAMING;
                                    // The reverse case: a stream request for a file the service is
                                    // already playing locally is labelled PLAYING.
                                    if (audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isPlayingLocalFile() == true) {
                                        defaultState = CacheItem.CacheState.PLAYING;
                                    }
                                    showCacheStatus(defaultState);
                                    bindAudioService(intent);
                                } else {
                                    // The download starts only when the cache state allows it. If
                                    // the file is already queued, downloading, downloaded or
                                    // playing, the request does nothing.
                                    if (isDownloadable(currentItem.uri)) {
                                        // Make sure filename is valid
                                        String fromUri = currentItem.uri;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            // Start the download
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                                // The second argument is true here, while the menu's
                                                // plain Download passes false.
                                                boolean success = audioCacheService.download(fromUri, true);
                                                if (!success) {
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
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * playing true shows the pause button and hides play; false does the opposite. Tapping the
     * whole buttons area then triggers whichever action matches the visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing == true ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing == true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound. Otherwise true unless the state is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
        return cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills the header, date, description, artist and timing for the playlist item at index. It
     * also refreshes the status, progress, menus and playback controls and logs an event. An index
     * with no item leaves trackIndex and every view unchanged.
     */
    private void showTrack(final int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String displayDate = "";
                if (item.date != null && item.date.length() > 0) {
                    Date gmtDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (gmtDate != null) {
                        // Relative time with one-minute resolution and abbreviated units, measured
                        // against the current time. A date that DateParser cannot read is shown as
                        // the raw string instead.
                        displayDate = DateUtils.getRelativeTimeSpanString(
                                gmtDate.getTime(),
                                currentDate.getTime(),
                                1 * 60000L,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else {
                        displayDate = item.date;
                    }
                }
                TextView titleView =
                        (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView =
                        (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The x_of_y string gets a one-based position, so index 2 in a playlist of 10
                    // items gives 3 and 10.
                    String trackText = getString(
                            R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView =
                        (TextView) findViewById(R.id.date_text);
                if (displayDate != null && displayDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(displayDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView =
                        (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description != null ?
                            description :
                            getString(R.string.no_description));
                }
                String artistText = item.artist;
                TextView artistHeading =
                        (TextView) findViewById(R.id.artist_heading);
                View artistLine =
                        findViewById(R.id.artist_line);
                TextView artistDescription =
                        (TextView) findViewById(R.id.artist_text);
                if (artistText != null && artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistDescription != null) {
                        artistDescription.setText(artistText);
                        artistDescription.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistDescription != null) {
                        artistDescription.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);
                final CacheItem.CacheState cacheState = getCacheState(item.uri);
                // The download bar is hidden for every state except DOWNLOADING, so switching
                // tracks does not leave another episode's bar visible.
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The item's duration is in seconds and the bar works in milliseconds, so
                        // 90 seconds gives a max of 90000.
                        seekBar.setMax(1000 * item.duration);  // ms
                    }
                }
                // Resetting first and then restoring means a saved position overrides zero, while
                // a track with no saved position starts at 0:00.
                resetProgress();
                restoreProgress(item.uri);
                updateGotoItem();
                updateMenuItems();
                syncPlaybackUi();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, which follows the service once its
     * playlist instance has been adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only that the service holds this playlist and sits on the shown index, so it is also
     * true while paused or stopped.
     */
    private boolean isThisTrackPlaying() {
        boolean thisTrackPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                    audioService.currentTrackIndex == trackIndex) {
                thisTrackPlaying = true;
            }
        }
        return thisTrackPlaying;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheState(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileName);
        }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean matchingItem = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                    audioService.currentTrackIndex == trackIndex) {
                matchingItem = true;
            }
            if (matchingItem == true) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent(
                        "com.mivorio.dev5592.app130677.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class));
            }
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView =
                    (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
     * never matches that value, and callers pass it to the cache service as is.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void refreshStatus(String fileName) {
        if (audioCacheService != null) {
            final CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
            showCacheStatus(cacheState);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A zero or missing position leaves the bar as the
     * caller set it.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Shows the menu item if the player holds this playlist
     * and a different track is the current track.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean checkVisibility = gotoCurrentTrackItem.isVisible();
            boolean visibility = false;
            if (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() == true &&
                    isCurrentTrack() == false) {
                visibility = true;
            }
            if (checkVisibility != visibility) {
                gotoCurrentTrackItem.setVisible(visibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String sTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(sTotalTime);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu at most once, and
     * only when something changed. Download needs a remote, not yet downloaded file that
     * isDownloadable allows. Cancel needs a remote, not downloaded file in the DOWNLOADING state.
     * Delete needs a downloaded file.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            boolean checkVisibility;
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isWebFile =
                    (item != null ? item.isRemote() : false);
            boolean itemVisible =
                    isWebFile == true && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                checkVisibility = downloadItem.isVisible();
                boolean downloadItemVisible =
                        itemVisible == true && isDownloadable(currentFile) == true;
                if (checkVisibility != downloadItemVisible) {
                    downloadItem.setVisible(downloadItemVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                checkVisibility = cancelDownloadItem.isVisible();
                boolean cancelDownloadItemVisible =
                        itemVisible == true && isDownloading(currentFile) == true;
                if (checkVisibility != cancelDownloadItemVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadItemVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                checkVisibility = deleteItem.isVisible();
                boolean deleteItemVisible =
                        audioCacheService.isDownloaded(getCurrentFile()) == true;
                if (checkVisibility != deleteItemVisible) {
                    deleteItem.setVisible(deleteItemVisible);
                    menuChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible() == true) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible() == true) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() == true) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged == true) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String sCurrentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(sCurrentTime);
        }
    }

    /**
     * Pulls the current state from the service instead of waiting for a broadcast, and maps it to
     * buttons, blinking, progress and status. When the service is on another track, only the play
     * button is shown and blinking stops.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            boolean ourTrack = isThisTrackPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                CacheItem.CacheState cacheState = getCacheStateOrDefault(
                        getCurrentFile(),
                        CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            }
            else
            if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else
            if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlink();
                CacheItem.CacheState cacheState = getCacheStateOrDefault(
                        getCurrentFile(),
                        CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            }
            else
            if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the UI for a playback state broadcast by the audio service.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            showCacheStatus(getCacheStateOrDefault(
                    getCurrentFile(),
                    CacheItem.CacheState.PLAYING));
        }
        else
        if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else
        if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            showCacheStatus(getCacheStateOrDefault(
                    getCurrentFile(),
                    CacheItem.CacheState.STOPPED));
        }
        else
        if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Stores the cache state, together with the current playback position if known.
     */
    private void saveCacheState(String fileName, CacheItem.CacheState state) {
        // With a connected service on this episode, its current position is stored together with
        // the state. Otherwise only the state is stored. Nothing happens without a file name, a cache
        // service or a playlist.
        if (fileName != null && audioCacheService != null && playlist != null) {
            int position;
            if (audioService != null && isThisTrackPlaying()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndState(fileName, position, state);
                return;
            }
            audioCacheService.setState(fileName, state);
        }
    }

    /**
     * Always delegates to blinkTimer.start. stopBlink is what returns the label to a visible state
     * afterwards.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both stopping and showing the label again need currentTimeView to have been cached, which
     * setCurrentTime does on first use.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up if needed, so it works after onStop has cleared the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar =
                    (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, because onStop clears the cached reference. With a prepared
     * service on this track, the bar takes the service's duration and position and the one-second
     * updater starts if playing. Otherwise it shows the position saved in the cache. Nothing
     * happens without a connected service.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                    isCurrentTrack = true;
                }
                boolean thisTrack = isCurrentTrack == true &&
                        audioService.currentTrackIndex == trackIndex;
                if (audioService.isPrepared() == true && thisTrack) {
                    // The service duration replaces the seconds-based max set by showTrack, so
                    // both bar values are milliseconds.
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(
                            duration > 0 ?
                                    TimeFormatter.formatMillis(duration) :
                                    "0:00");

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not the current playlist, or not the current track, or no track prepared
                    AudioItem item = (playlist != null ?
                            playlist.getItem(trackIndex) :
                            null);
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
                // A new listener replaces the old one on each call. User drags seek the service
                // only when it is on this track, but the time label and saved position update for
                // any shown track.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService != null) {
                                boolean isCurrentTrack = false;
                                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                                    isCurrentTrack = true;
                                }
                                if (isCurrentTrack == true &&
                                        audioService.currentTrackIndex == trackIndex) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button is shown only while the service plays this exact track.
                boolean enabled = audioService.isPlaying();
                enabled = enabled && thisTrack;
                updatePlayPauseButtons(enabled);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu, from 11 to 19. Each of those ids is consumed,
     * and any other id goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        PlayerType menuPlayerType = playerType;
        boolean consume = false;
        switch(item.getItemId()) {

            // The service seeks to 0 whatever track of this playlist it is on. The saved progress
            // is cleared for the playlist's current item, and the bar is reset only when that item
            // is the one shown.
            case 18:    // Rewind
            {
                consume = true;
                if (isPlaylistPlaying() == true) {
                    // Move progress back to 0.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isThisTrackPlaying() == true) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;

            // Stops only when the service holds this playlist. The service is expected to answer
            // with a STATE_CHANGED broadcast.
            case 17:    // Stop
            {
                consume = true;
                if (isPlaylistPlaying() == true) {
                    Intent intent = new Intent(
                            "com.mivorio.dev5592.app130677.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
            }
            break;

            // Same pause path as the pause button, guarded by the track check.
            case 16:    // Pause
            {
                consume = true;
                if (isThisTrackPlaying() == true) {
                    pausePlayback();
                }
            }
            break;

            // Play uses the preferred mode, while Stream forces streaming even for a file that
            // could be downloaded.
            case 15:    // Play
            {
                consume = true;
                startPlayback(menuPlayerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast34602");
            }
            break;

            case 14:    // Stream
            {
                consume = true;
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast34602");
            }
            break;

            // Deletes the cached copy through the bound service, or asks the service by intent
            // when it is not bound. Either way, the DELETED broadcast updates the screen.
            case 19:    // Delete
            {
                consume = true;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            }
            break;

            case 13:    // Cancel download
            {
                consume = true;
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            break;

            // Plain download without autoplay, the same request the options menu's Download item
            // makes.
            case 12:    // Download
            {
                consume = true;
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

            // Queues the download with autoplay. The PendingIntent built by Podcast34602 plays
            // this playlist at trackIndex once the file arrives. A fresh request code from
            // RequestCodes.next keeps it from matching and replacing earlier pending intents that
            // differ only in extras.
            case 11:    // Download & play
            {
                consume = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast34602.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(
                                "Podcast Episode",
                                "Play",
                                "Podcast34602");
                    }
                }
            }
            break;

            default:
                break;
        }
        if (consume == true) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is about to pause.
     */
    public void onPause() {
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Follows the playback service's broadcasts for state, position, track changes and errors, and
     * applies only those that concern the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state is applied only when it comes from player type 2 and its item equals the
                // playlist's current item at the index shown here. Any other state resets this
                // screen to not playing.
                if (playerTypeExtra == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem()) == true) {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf accepts nothing else.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // The item isn't in the current playlist,
                    // or is not being played on an internal player
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files are ignored. For the shown file, the bar and the saved
                // cache progress both take the broadcast value.
                if (isCurrentFile(fileName) == true) {
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, progress);
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else
            if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra(
                        "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                        -1);
                // The screen follows the service to the new track only when it is playing this
                // playlist and the index differs from the one shown.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Updates the menu and status for cache broadcasts that name the shown file, or that name one
     * of the two cache files loaded in the cache connection.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast34602" + "_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        // The deleted message stays for 4500 ms. After that the status returns to
                        // playing or paused when the service reports so, or else to the cache's
                        // state for the file.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else
                                        if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    else
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as its context while the text comes from the
                        // receiving context.
                        Toast.makeText(Podcast34602_Episode.this,
                                    context.getString(R.string.downloaded_file_deleted),
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile()) == true) {
                        String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (stateName != null) {
                            // The STATUS extra must be an exact CacheState name for valueOf to
                            // accept it. A missing extra is skipped.
                            CacheItem.CacheState status =
                                    CacheItem.CacheState.valueOf(stateName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns downloader progress, cancel and error broadcasts for the shown file into status text,
     * the download bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                        // With a known total, the status reads "x of y" and the bar is scaled with
                        // toProgressUnits. The bar stays visible while progress is below the
                        // total. With a total of 0, only the byte count is shown.
                        if (total > 0) {
                            String message = TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            // Both counts go through toProgressUnits before reaching the int-based
                            // ProgressBar. The bar is hidden once progress reaches the total.
                            int progressValue = TimeFormatter.toProgressUnits(progress);
                            int totalValue = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress =
                                        (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(
                                        progressValue < totalValue ?
                                                View.VISIBLE :
                                                View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatBytes(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile()) == true) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Replaces the playlist with the manager's current one when it has one, then shows the
     * TRACK_INDEX from the new intent. An extra of -1 or a missing extra keeps the shown track.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist =
                    Podcast34602_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Loads the playlist, binds to the services and registers
     * the broadcast receivers.
     */
    public void onStart() {
        super.onStart();

        // The playlist is fetched only when none is held, so a playlist adopted from the service
        // survives a stop and restart.
        if (playlist == null) {
            playlist =
                    Podcast34602_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // A trackIndex already set, for example one restored from saved state, takes priority
            // over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX",
                            -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (serviceConnected == false && audioBindRequested == false) {
            audioBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so its downloads keep running after
        // onStop unbinds it. BIND_IMPORTANT raises the bound service's priority.
        if (cacheServiceBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(
                    intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        if (cacheServiceBound == true) {
            // When already bound, only the cache files are reselected and loaded again.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast34602_cache.dat");
            }
        }
        // Each receiver is created and registered only while its field is null, which prevents
        // double registration on repeated starts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(
                        audioCacheReceiver,
                        intentFilter);
            }
        }
        // Runs before the connection callbacks, so it shows something only when a service
        // reference is still held; the callbacks call it again once connected.
        setupSeekBar();
    }

    /**
     * Order matters: broadcastManager and the two connection objects must exist before onStart
     * uses them, and the stub must be inflated before any control views are looked up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34602_activity_title);
        audioServiceConnection = audioServiceConnection();
        cacheServiceConnection = cacheServiceConnection();
        final ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and buttons views are registered for the context menu, so a long
            // press opens the options built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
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
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34602");
        }
        if(savedInstanceState!=null){
            // Only trackIndex is restored here; onStart then shows that track once the playlist is
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist!=null){
                if(trackIndex!=-1){
                    showTrack(trackIndex);
                }
            }
        }
        if (trackIndex == -1 && playlist != null) {
            Intent intent = getIntent();
            if (intent!=null) {
                int index = intent.getIntExtra("TRACK_INDEX",
                        -1);
                playlist =
                        Podcast34602_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Set up content ads
        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take its color from the theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColor(-1);

    }

    /**
     * Builds the long-press menu from the cache and playback state. Without the cache service or a
     * playlist, only the header is set. A remote file that is not downloaded gets download,
     * cancel, stream, pause and stop entries as its state allows. Other files get play, pause and
     * stop. Rewind and delete are added in both cases when they apply.
     */
    public void onCreateContextMenu(
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isWebFile =
                    (item != null ? item.isRemote() : false);
            // This branch is for a remote file that is not yet downloaded.
            if (isWebFile &&
                    !audioCacheService.isDownloaded(getCurrentFile())) {
                // File not downloaded
                // Download
                if (downloadEnabled &&
                        isDownloadable(getCurrentFile()) == true) {
                    // Don't show the Download options if it's already downloaded or queued/downloading
                    addMenuItem(
                            menu,
                            11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(
                            menu,
                            12,
                            R.string.audio_context_menu_download);
                }

                // Cancel download
                if (isQueuedOrDownloading(getCurrentFile()) == true) {
                    // Only show the Cancel options if the file is downloading or queued for download
                    addMenuItem(
                            menu,
                            13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streaming options
                boolean showStream = false;
                final String fileName = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if (cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING &&
                            cacheState != CacheItem.CacheState.PAUSED) {
                        showStream = true;
                    }
                }
                if (showStream == true) {
                    addMenuItem(
                            menu,
                            14,
                            R.string.audio_context_menu_stream);
                }

                // Pause or stop
                if (isThisTrackPlaying() == true && audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            16,
                            R.string.audio_context_menu_pause);
                }
                if (isThisTrackPlaying() == true &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(
                            menu,
                            17,
                            R.string.audio_context_menu_stop);
                }
            }
            else
            // File available - no streaming options
            if (audioService == null) {
                if (isThisTrackPlaying() == false || audioService.isPlaying() == false) {
                    addMenuItem(
                            menu,
                            15,
                            R.string.audio_context_menu_play);
                }
            }
            else {
                // Audio service connected - add play, pause and stop options
                if (isThisTrackPlaying() == false || audioService.isPlaying() == false) {
                    addMenuItem(
                            menu,
                            15,
                            R.string.audio_context_menu_play);
                }
                if (isThisTrackPlaying() == true && audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            16,
                            R.string.audio_context_menu_pause);
                }
                if (isThisTrackPlaying() == true &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(
                            menu,
                            17,
                            R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only once the bar shows a position past zero.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(
                            menu,
                            18,
                            R.string.audio_context_menu_rewind);
                }
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(
                        menu,
                        19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Saves the cache, disconnects from services and
     * unregisters broadcast receivers.
     */
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceConnected == true || audioBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound == true || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Uses the shared checker with the "material" key to decide whether the parent screen can be
     * reached.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background value of -1 leaves the controls and header layouts uncolored. The swatch color
     * always goes to applyToolbarColor, where -1 again means a theme color.
     */
    protected void onToolbarSwatchReady(
            int toolbarBackgroundResourceId,
            int swatchColor) {
        if(toolbarBackgroundResourceId!=-1) {
            toolbarSwatchColor = toolbarBackgroundResourceId;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout headerLayout =
                    (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(swatchColor);

    }

    /**
     * Captures the items that the menu helpers toggle. Share is shown as an always-visible action
     * with the share icon, or removed when sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.podcast_episode_options_menu,
                menu);
        gotoCurrentTrackItem =
                menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu,
                true);
    }

    /**
     * Handles the options menu. Rewind, stop, download, cancel and delete mirror the context menu
     * actions; only the options menu has share, go to current track and preferences.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.share:
            {
                // The shared text is the title, then an optional parenthesised part, then the uri.
                // With artist A and album B this gives "T (A, B) uri". A date is appended after
                // artist or album, or stands alone. If only a date is set and it cannot be parsed,
                // the brackets are empty: "T () uri".
                String what = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        what = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String eventDate = audioItem.date;
                        boolean artistDefined = false;
                        if (artist != null && artist.length() > 0) {
                            artistDefined = true;
                        }
                        boolean albumDefined = false;
                        if (album != null && album.length() > 0) {
                            albumDefined = true;
                        }
                        boolean eventDateDefined = false;
                        if (eventDate != null && eventDate.length() > 0) {
                            eventDateDefined = true;
                        }
                        if (artistDefined == true || albumDefined == true || eventDateDefined == true) {
                            what = what + " (";
                            Date date = null;
                            String formattedDate;
                            if (artistDefined == true) {
                                what = what + artist;
                                if (albumDefined == true) {
                                    what = what + ", " + album;
                                }
                                if (eventDateDefined == true) {
                                    date = DateParser.parse(eventDate);
                                    if (date != null) {
                                        formattedDate =
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                        what = what + ", " + formattedDate;
                                    }
                                }
                            }
                            else
                            if (albumDefined == true) {
                                what = what + album;
                                if (eventDateDefined == true) {
                                    date = DateParser.parse(eventDate);
                                    if (date != null) {
                                        formattedDate =
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                        what = what + ", " + formattedDate;
                                    }
                                }
                            }
                            else
                            if (eventDateDefined == true) {
                                Date gmtDate = DateParser.parse(eventDate);
                                if (gmtDate != null) {
                                    String formattedGmtDate =
                                            DateUtils.formatDateTime(
                                                    this,
                                                    gmtDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                    what = what + formattedGmtDate;
                                }
                            }

                            what = what + ")";
                        }
                        what = what + " " + audioItem.uri;
                    }
                }
                else {
                    // Without a playlist, the activity title is shared instead.
                    what = getTitle().toString();
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String whatToShare =
                        getString(
                                R.string.listening_to,
                                what);
                intent.putExtra(Intent.EXTRA_TEXT, whatToShare);
                startActivity(intent);
            }
            return true;

            case R.id.rewind:
            {
                // Same behavior as the context menu's Rewind entry.
                if (isPlaylistPlaying() == true) {
                    // Move progress back to 0.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isThisTrackPlaying() == true) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            return true;

            case R.id.stop:
                if (isPlaylistPlaying() == true) {
                    Intent stopIntent = new Intent(
                            "com.mivorio.dev5592.app130677.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current track when it has one. Otherwise a toast names
                // the reason: no current track or no playlist.
                int resId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else {
                        resId = R.string.no_current_track;
                    }
                } else {
                    resId = R.string.error_no_playlist;
                }
                Toast.makeText(
                        this,
                        resId,
                        Toast.LENGTH_LONG).show();
            }
            return true;

            case R.id.download:
            {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;

            case R.id.cancel_download:
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            return true;

            case R.id.delete:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
            }
            return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes all item visibilities each time the menu is shown. Go-to appears only when the
     * service holds this playlist and its current index is set and differs from the shown track.
     * The download items follow the same rules as updateMenuItems, except that here they also need
     * downloadEnabled and cancel also appears for QUEUED files.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean showItem = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                    showItem = true;
                }
                int playingIndex = playlist.getCurrentIndex();
                if (showItem == true &&
                        playingIndex != -1 &&
                        playingIndex != trackIndex) {
                    gotoCurrentTrackItem.setVisible(true);
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            }
        }
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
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
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isWebFile =
                    (item != null ? item.isRemote() : false);
            boolean itemVisible =
                    isWebFile == true && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(
                        itemVisible == true &&
                                isDownloadable(currentFile) == true);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(
                        itemVisible == true &&
                                isQueuedOrDownloading(currentFile) == true);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(
                                audioCacheService.isDownloaded(getCurrentFile()) == true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the time label's visibility and stops the blink timer before the activity is torn
     * down.
     */
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * finish is called before the default back handling.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * onCreate reads this "Track" value back on recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the content banner again into the same layout used in onCreate when a delayed ad load
     * is requested.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
