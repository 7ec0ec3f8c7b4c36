/*
 * Shows one episode from a shared podcast playlist and keeps its playback, seek and download
 * controls in step with a bound AudioService and a bound AudioCacheService. The playlist comes
 * from Podcast34452_PlaylistManager or from the service, and currentTrack picks the item that
 * showTrack puts on screen. State then reaches the screen two ways: directly from the service
 * objects once the connections deliver them, and through three local broadcast receivers for
 * playback, cache and download events. Binding and receiver registration happen in onStart and are
 * undone in onStop, so both service references are null outside that window and nearly every
 * method checks them before use. Playback commands go to AudioService as intents, while downloads,
 * bookmarks and cache states go through AudioCacheService.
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
 * Detail activity that shows a single podcast episode with its playback and download controls.
 */
public class Podcast34452_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance of this activity; it gates the download entries of
     * the context menu and the download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack passes it
     * to AppUtils.getActivityName to build the analytics category.
     */
    int episodeId = -1;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
     * bind while a connection is pending, and onStop still unbinds a connection that never
     * completed.
     */
    private boolean bindingAudio;
    /**
     * True only after onServiceConnected received a non-null service reference; startAndBindAudio
     * uses it to choose between binding and refreshing the seek bar directly.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Index into playlist of the shown episode, or -1 when none is shown; it is saved under
     * "Track" in onSaveInstanceState and compared against the service's currentTrackIndex to
     * decide whether live progress applies to this screen.
     */
    private int currentTrack = -1;
    /**
     * May be swapped for the service's own Playlist object when isSamePlaylist matches, after
     * which the current index the service moves is also the one read through this field.
     */
    private Playlist playlist;
    private boolean showShare = true;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Defaults to STREAM and is replaced from PodcastPreferences in every onStart; playWithMode
     * uses it to decide whether an uncached remote episode is streamed or downloaded.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on the main thread with the activity, so runnables posted to it, such as the delayed
     * status restore after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors bindingAudio for the cache service: set when the bind is requested and cleared in
     * onStop.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private MenuItem gotoTrackItem;
    /**
     * Static, so one checker instance is shared by all instances of this activity for
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time label.
     */
    private boolean blinkVisible;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields from here down are looked up lazily on first use; statusText and seekBar are
     * reset to null in onStop, so they are found again after a restart.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Initial icon and text tint, replaced by applyToolbarColor once the theme or the toolbar
     * swatch supplies a colour.
     */
    private int tintColor = -536870913;
    /**
     * The three receiver fields are non-null only while registered: onStart registers a receiver
     * when its field is null and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ProgressBar downloadProgress;
    /**
     * Both listeners are attached to the play and pause buttons in onCreate, and
     * updatePlayPauseButtons swaps which one the surrounding buttons view uses.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Receives the AudioService when binding completes and reconciles this screen's playlist with
     * the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service behind a reference whose get() can yield null; in that
            // case the method returns early, leaving serviceBound false while bindingAudio stays
            // true until onStop.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Runs before the playlist is reconciled, so at this point it compares the service
            // against whatever playlist the activity already had.
            updateSeekBar();

            if (playlist != null) {
                // Use the service's playlist if it is the same one, otherwise hand ours to the service
                // unless the service is busy with its own playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later getCurrentIndex calls on
                        // this field see the track the service has moved to, which isCurrentTrack
                        // and the goto-track item depend on.
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Reached only when the service holds a different playlist that is not
                        // preparing, playing or paused, so a playlist already in use by other
                        // playback is not replaced.
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this activity puts in every play and start
                        // intent and the only type its STATE_CHANGED handler reacts to.
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again so the goto-track and download items
                // reflect the service that just connected.
                supportInvalidateOptionsMenu();

                // If the shown track is the paused current item of the service, mark it as paused
                if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        // The blink timer starts, so a paused position flashes.
                        startBlinking();
                    }
                }
            }
            else {
                // No playlist yet, so check if the service is playing one that belongs to this activity class
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only a non-empty playlist that the service is running as player type 2 is
                // considered for adoption.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast34452_Episode.this.getClass().getName();
                    // Matches either the exact activity class name or any owner name contained in
                    // it; for example an ownerName of "Podcast34452" matches, because the full
                    // class name of this activity contains that text.
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // Shows the service's current item, which also sets currentTrack, fills
                        // the views and syncs the buttons with the now-available service.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindingAudio is left set, so onStart will not bind again until onStop has cleared
            // both flags.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the AudioCacheService, loads its cache files and refreshes the cache status,
     * bookmark and menus of the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Set even when the reference is null, which still stops onStart from binding again
            // and still makes onStop unbind.
            cacheBound = true;

            if (audioCacheService != null) {
                // Load the bookmark and cache files
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast34452_cache.dat");

                if (playlist != null) {
                    // When no item exists at currentTrack, the status and bookmark steps are
                    // skipped but the menus are still refreshed below.
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // Show the cache status of the current track
                        updateCacheStatus(audioItem.uri);

                        // Only restore the bookmark if this track isn't the one the service is on
                        boolean bookmarkRestored = false;
                        // When the service is already on this track the seek bar shows its live
                        // position, and restoring the saved bookmark would overwrite that with an
                        // older value.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
                            bookmarkRestored = true;
                        }

                        if (!bookmarkRestored) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    // The cache state is only known now, so the download, cancel and delete items
                    // are recomputed against it.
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
     * Each tick toggles the current time label: with blinkVisible initially false the first tick
     * hides the label, the next shows it, and so on until stopBlinking runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Get the seek bar, looking it up if it hasn't been found yet.
     * @return The seek bar
     */
    private SeekBar getSeekBar() {
        // Lazy lookup; it returns null while the layout has no seek bar, and every caller checks
        // for that.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The runnable that gets the current playback position and updates the
     * seek bar and the current time text view.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once per second while it plays the shown track; it reposts only while
        // isPlaying is true, so pausing or stopping ends the loop, and the null seekBar left by
        // onStop ends it too.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Position updates apply only when the service is on this playlist and this exact
                // track, otherwise the bar keeps its bookmark value.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
                    int progress = audioService.getPosition();
                    // A zero or negative position is shown as "0:00" with the bar at its start.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Get the cache status for the specified audio file.
     * @param currentFile The audio file
     * @param defaultStatus The status to assume if none is found
     * @return The cache status, or the default status if none is found
     */
    private CacheItem.CacheState resolveCacheStatus(String currentFile, CacheItem.CacheState defaultStatus) {
        // Check the cache status, if we have the cache service
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        // Without a bound cache service the status stays NONE, so the default is returned.
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getState(currentFile);
        }

        // Any known state wins over the default: with DOWNLOADED from the service and PLAYING as
        // default, DOWNLOADED is shown; with NONE from the service, PLAYING is shown.
        if (cacheStatus != CacheItem.CacheState.NONE) {
            defaultStatus = cacheStatus;
        }

        return defaultStatus;
    }

    /**
     * A click listener for the play button
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred mode read in onStart, unlike the context menu's stream entry,
            // which always forces STREAM.
            playWithMode(playbackMode);

            // Send the event to analytics tracker
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34452");
        }
    }

    /**
     * A click listener for the pause button
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Change the icon tint color for the player controls.
     * @param color The icon tint color, or -1 to use the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // -1 selects the toolbar theme's colour; if that attribute resolves to resource id 0,
        // tintColor keeps its previous value.
        if (color == -1) {
            int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                tintColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, defaultTheme));
            }
        }
        else {
            tintColor = color;
        }

        // The play and pause ImageButtons are read as ImageView, their superclass; SRC_IN
        // recolours the icon shape with tintColor while keeping its transparency.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Each label is tinted only if present in the current layout, so layouts without some of
        // them still work.
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Called when the toolbar swatch colors are ready.
     * @param artworkColor The background color, or -1 if none
     * @param iconColor The icon color
     */
    @Override
    protected void onToolbarSwatchReady(int artworkColor, int iconColor) {
        // -1 means no artwork colour, in which case the panel and header backgrounds are left as
        // they are.
        if (artworkColor != -1) {
            toolbarColor = artworkColor;

            LinearLayout musicPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeView = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeView != null) {
                episodeView.setBackgroundColor(toolbarColor);
            }
        }

        // The icon colour is always applied; an iconColor of -1 falls back to the toolbar theme
        // colour inside applyToolbarColor.
        applyToolbarColor(iconColor);
    }

    /**
     * Start a service command
     * @param serviceIntent The service intent
     */
    private void startAndBindAudio(Intent serviceIntent) {
        // Start the service in case it isn't already running
        startService(serviceIntent);

        // Bind to Service
        if (!serviceBound) {
            // When already bound, onServiceConnected will not run again, so the seek bar is
            // refreshed directly in the else branch instead.
            bindingAudio = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Add a context menu item if it isn't already in the menu.
     * @param menu The menu to add the item to
     * @param itemId The item ID
     * @param titleId The title string resource ID
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // Stops duplicate entries when a menu that already contains the id is built again; group
        // and order are both NONE.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Get the cache status from the audio cache service if possible.
     * @param fileName current file
     * @return The cache status
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        // Get the cache status from the service if possible
        if (audioCacheService != null) {
            // Returns NONE without a bound cache service, which showTrack treats as not
            // downloading and so hides the progress bar.
            return audioCacheService.getState(fileName);
        }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Play the current track with the given playback mode.
     * @param playerType Player type to use
     */
    private void playWithMode(PlayerType playerType) {
        // Routes the shown episode by source: local files and assets play directly; remote,
        // non-live items play from cache if downloaded, otherwise stream in STREAM mode, otherwise
        // start a download when allowed. A live stream, or an invalid index, takes no branch here.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // The playlist is handed to the service first so the TRACK_INDEX extra of the play
                // intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // Start service to play the track
                    Intent streamIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
                    streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    // The seek bar works in milliseconds, since showTrack sets its max to duration
                    // * 1000, so its progress doubles as the start position and is saved as the
                    // bookmark.
                    int seekPosition = getSeekPosition();
                    streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    // The status is shown at once; the later STATE_CHANGED broadcast replaces it
                    // with the state the service actually reaches.
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(streamIntent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.isDownloaded(uri)) {
                            // Start service to play the cached track
                            Intent streamIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // A cached file normally shows PLAYING, but if the service is already
                            // streaming this same file the status reads STREAMING instead.
                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                            }
                            showCacheStatus(status);
                            startAndBindAudio(streamIntent);
                        }
                        else if (playerType == PlayerType.STREAM) {
                            // Start service to stream the track
                            Intent streamIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            streamIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // Streaming shows STREAMING unless the service is already playing this
                            // same file from local storage, in which case PLAYING is shown.
                            CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            }
                            showCacheStatus(status);
                            startAndBindAudio(streamIntent);
                        }
                        else if (canDownload(audioItem.uri)) {
                            String sourceUri = audioItem.uri;
                            if (sourceUri != null && sourceUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The bookmark is saved before the download starts; the true
                                    // flag passed to download differs from the false that the
                                    // plain download actions pass.
                                    audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                    // A false return from download means the request was refused,
                                    // which is reported with a long toast.
                                    if (!audioCacheService.download(sourceUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Remote items need the cache service for every branch, so without a bound
                        // service the user only gets this error.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Show the cache status message, if any
     * @param status The cache status
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        // STOPPED and READY clear the text rather than showing a description; every other state
        // shows its own description.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Update the visibility of the play and pause buttons by activating the correct one.
     * @param playing True if the active track is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The button fields are found lazily, and the surrounding buttons view switches to the
        // pause listener while playing, so a tap anywhere on it toggles playback.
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check to see if the specified audio item can be downloaded
     * @param fileName Add item file name
     * @return True if the item can be downloaded
     */
    private boolean canDownload(String fileName) {
        // No download is offered without a bound cache service.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheStatus = audioCacheService.getState(fileName);
        // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download; any other state, such
        // as NONE, ERROR or CANCELLED, allows one.
        if (cacheStatus == CacheItem.CacheState.QUEUED ||
                cacheStatus == CacheItem.CacheState.DOWNLOADING ||
                cacheStatus == CacheItem.CacheState.DOWNLOADED ||
                cacheStatus == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Show the specified track from the current play list.
     * @param trackIndex The track index
     */
    private void showTrack(int trackIndex) {
        // Nothing changes, currentTrack included, when there is no playlist or getItem yields no
        // item for the index.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrack = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;

                String dateString = "";
                String dateText = audioItem.date;
                if (dateText != null && dateText.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parsed date is shown relative to now with minute resolution and
                        // abbreviated units and month; a date that fails to parse is shown as its
                        // raw text instead.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateString = audioItem.date;
                    }
                }

                String artist = audioItem.artist;

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Track numbers are one-based for display: index 0 in a 12-item playlist is
                    // formatted into x_of_y as 1 and 12.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // A missing description is replaced by the no_description string, so the
                // description view never shows blank for null.
                if (description == null) {
                    description = getString(R.string.no_description);
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                // An empty artist hides the heading, divider line and text together so no empty
                // section remains.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the cache status and cache status text
                updateCacheStatus(audioItem.uri);

                // The progress bar stays visible only while this episode is downloading, where
                // PROGRESS broadcasts keep updating it.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set the current total time and seek bar max value
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // If there is a saved bookmark, set the seek position to it
                resetProgress();
                restoreSeekPosition(audioItem.uri);

                // Menu items depend on currentTrack, which has just changed.
                updateGotoMenuItem();
                updateMenuItems();

                // Make sure the seek bar and play/pause buttons are in the correct state
                syncWithService();

                // Send the event to analytics tracker
                getActivityTitleForAnalytics();
                // The category name is resolved from the episodeId found in onCreate.
                String categoryId = AppUtils.getActivityName(Podcast34452_Episode.this, episodeId);
                Analytics.trackEvent("Podcast (" + categoryId + ")", "Show Track", title);
            }
        }
    }

    /**
     * Check to see if the playlist is the one loaded in the audio service.
     * @return True if the playlist is playing
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whatever track it is on and whether or
        // not it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check to see if the specified file is downloading
     * @param file The file to check
     * @return True if the file is downloading
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = audioCacheService.getState(file);
        return cacheStatus == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Check to see if the shown track is the current track of the playlist
     * @return True if the shown track is the current track in the current playlist
     */
    private boolean isCurrentTrack() {
        // Compares with the playlist's current index, which is the service's index once the
        // service's Playlist object has been adopted.
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Check if the specified file queued or downloading
     * @param file The audio file
     * @return True if the file is queued or downloading
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = audioCacheService.getState(file);
        // Used for the cancel entries, which apply to both waiting and running downloads.
        return cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Check to see if the shown track is the audio service's current track.
     * @return True if the shown track is the service's track
     */
    private boolean isCurrentPlaying() {
        // Stricter than isPlaylistPlaying: the service must also be on the shown track, which
        // gates pause, seek and live progress.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * Check to see if the specified file is the current audio file
     * @param file the file to check
     * @return True if the file is the current audio file
     */
    private boolean isCurrentFile(String file) {
        // An empty or null name never counts as current, so broadcasts without a file extra are
        // ignored.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Pause the current track.
     */
    private void pausePlayback() {
        // Pause applies only when the service is on the shown track; the cache entry is marked
        // PAUSED before the PAUSE command is delivered.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
            if (audioCacheService != null) {
                String currentFile = getCurrentFile();
                audioCacheService.setState(currentFile, CacheItem.CacheState.PAUSED);
            }

            // Send the pause command to the audio service
            Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // Commands are delivered with startService, which passes the action to the service
            // whether or not this activity is bound.
            startService(pauseIntent);
        }
    }

    /**
     * Get the current seek bar position.
     * @return The seek bar position
     */
    private int getSeekPosition() {
        // Falls back to 0, meaning play from the start, when the layout has no seek bar.
        int seekPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Displays the specified text on the status view.
     * @param statusString The text to display
     */
    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Get the URI of the current track if there is an active playlist, or an empty string
     * if there is no active playlist or no current track.
     * @return The URI of the current track, or an empty string.
     */
    private String getCurrentFile() {
        // Returns "" when no item is shown; broadcast handlers check their own file names for
        // emptiness first, so "" never matches a broadcast.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Get the current cache status and show it in the status text.
     * @param from URI from audio item to look up
     */
    private void updateCacheStatus(String from) {
        // Without a bound cache service the status text is left as it was.
        if (audioCacheService != null) {
            CacheItem.CacheState cacheStatus = audioCacheService.getState(from);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Hide the download progress bar.
     */
    private void hideDownloadProgress() {
        // Lazy lookup, shared with the download receiver, which uses the same field.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Get the last seek position and display it if it was found.
     * @param uri Media URI
     */
    private void restoreSeekPosition(String uri) {
        // Only positive bookmarks are applied; a bookmark of 0 leaves whatever the bar already
        // shows.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);
            if (seekPosition > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * Update the "Jump to Currently Playing Track" menu item visibility.
     */
    private void updateGotoMenuItem() {
        // Visible when the service holds this playlist but is on a different track; the menu is
        // invalidated only when the visibility actually changes.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean state = audioService != null && currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != state) {
                gotoTrackItem.setVisible(state);

                // Tell the activity that the options menu has changed so it can change visibility of items
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Update the user interface with the specified total time string.
     * @param timeString Total time string to display
     */
    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Update the visibility of the download, cancel and delete menu items.
     */
    private void updateMenuItems() {
        // Tracks whether any item changed so the menu is invalidated at most once, and not at all
        // when nothing changed.
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(currentTrack);
            // Downloadable means a remote item that is not yet in the cache.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(file)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean state = isDownloadable && canDownload(file);
                if (visible != state) {
                    downloadItem.setVisible(state);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // This check counts only DOWNLOADING, while onPrepareOptionsMenu also counts
                // QUEUED when it prepares the menu.
                boolean state = isDownloadable && isDownloading(file);
                if (visible != state) {
                    cancelDownloadItem.setVisible(state);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean state = audioCacheService.isDownloaded(getCurrentFile());
                if (visible != state) {
                    deleteItem.setVisible(state);
                    changed = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist no cache action applies, so all three items
            // are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Update the current time string with the specified value.
     * @param timeString Current time string to display
     */
    private void setCurrentTime(String timeString) {
        // Lazy lookup, which also makes the label available to stopBlinking.
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Synchronize the user interface with the current state of the audio service.
     */
    private void syncWithService() {
        // Maps the service state onto the controls: another track shows the play button without
        // blinking, Playing refreshes the seek bar, Paused blinks the time, Stopped restores the
        // bookmark, Preparing shows buffering for uncached remote items.
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                // Update the cache status and status text
                String file = getCurrentFile();
                // PLAYING is only the default; a cached state such as DOWNLOADED or STREAMING from
                // the cache service is shown instead.
                CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();

                // Update the cache status and status text
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Resetting before restoring the bookmark means a stopped track shows its saved
                // position, or "0:00" when none is saved.
                resetProgress();
                restoreSeekPosition(getCurrentFile());
                stopBlinking();

                // Update the cache status and status text
                String file = getCurrentFile();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                // Show the buffering text for a remote track that isn't cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null && audioItem.isRemote()) {
                        // Buffering text appears only for remote items that are not cached, or
                        // when the cache state cannot be checked because the cache service is not
                        // bound.
                        if ((audioCacheService == null) || !audioCacheService.isDownloaded(audioItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reset the play time label and seek bar to zero.
     */
    private void resetProgress() {
        // Lazy lookup; the label is reset even when no seek bar is present.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Update the seek bar and time labels to match the current state of the service.
     */
    private void updateSeekBar() {
        // Looked up again on every call rather than lazily, then rebuilt from either the live
        // service position or the saved bookmark, and given a fresh change listener each time.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistIsPlaying = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlistIsPlaying = true;
            }

            // Live values are used only when the service is prepared and on this playlist and
            // track.
            boolean isPlayingMediaPlayer = playlistIsPlaying && audioService.currentTrackIndex == currentTrack;
            if (audioService.isPrepared() && isPlayingMediaPlayer) {
                // The service duration in milliseconds replaces the max that showTrack derived
                // from the item's duration.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Starts the one-second polling loop of progressUpdater while playback runs.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }

                // Restore the seek position
                if (audioCacheService != null && audioItem != null) {
                    int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or an item the bar is reset while the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: the service seeks only when it is on this track, but
                    // the label and the bookmark are updated either way, so a drag on an idle
                    // track sets where the next play starts.
                    if (fromUser && audioService != null) {
                        boolean isPlayingMediaPlayer = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack) {
                            isPlayingMediaPlayer = true;
                        }
                        if (isPlayingMediaPlayer) {
                            audioService.seekTo(progress);
                        }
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

            // The pause button shows only while the service is playing this exact track.
            boolean isPlaying = audioService.isPlaying() && isPlayingMediaPlayer;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Start the blink timer on the current time text; used while playback is paused.
     */
    private void startBlinking() {
        // Paused playback is indicated by the blinking time label.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop the blink timer and leave the current time text visible.
     */
    private void stopBlinking() {
        // Does nothing until currentTimeText has been looked up, because it restores that label's
        // visibility after stopping the timer.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether the parent activity can be reached.
     * @return True if the parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get the list of parents for this activity.
     *
     * @return An array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the user friendly title name for analytics.
     *
     * @return The title name for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34452_activity_title);
    }

    /**
     * Get the activity type string for the analytics tracker.
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Set the main activity content view.
     */
    @Override
    protected void setContentView() {
        // Inflates the episode layout, which contains the music_controls stub filled in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Set up the views, listeners and the shown track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners only; binding to the services and showing the track happen
        // in onStart.
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34452_activity_title);

        // The stub is inflated with the episode_controls layout; NO_ID keeps the id that the
        // inflated root has in its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Each control also gets a context menu, so a long press offers the actions built in
            // onCreateContextMenu.
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (episodeId == -1) {
            final String className = "com.mivorio.dev5592.app130677.Podcast34452";
            // Resolves the index from the fixed class name; it is computed only while episodeId is
            // still -1.
            episodeId = AppUtils.getActivityIndex(this, className);
        }

        // If we have a saved state, use it
        if (savedInstanceState != null) {
            // Restores the index written under "Track" by onSaveInstanceState; onStart uses a
            // non-negative currentTrack to show the same episode again.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // If we have a track index from the intent and a loaded playlist, use it
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34452_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Set up the ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again in onDelayedAdLoad.
        AdLoader.loadBanner(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme tint until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * Create a context menu for the specified view
     * @param menu The context menu to create
     * @param view The view requesting the context menu
     * @param menuInfo Any additional information about the view requesting the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The entry ids 11 to 19 added here are handled in onContextItemSelected; no entries are
        // added without a bound cache service and a playlist.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            CacheItem.CacheState audioStatus = CacheItem.CacheState.NONE;
            AudioItem audioItem = playlist.getItem(currentTrack);
            // Remote episodes not yet cached get download, cancel, stream, pause and stop entries;
            // every other episode gets play, pause and stop entries.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canPlay = false;
                String file = getCurrentFile();

                if (audioCacheService != null) {
                    audioStatus = audioCacheService.getState(file);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canPlay = audioStatus != CacheItem.CacheState.STREAMING
                            && audioStatus != CacheItem.CacheState.DOWNLOADING
                            && audioStatus != CacheItem.CacheState.DOWNLOADED
                            && audioStatus != CacheItem.CacheState.PLAYING
                            && audioStatus != CacheItem.CacheState.PAUSED;
                }

                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service on this track and playing; stop also accepts a paused
                // track.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService != null) {
                    // Play is offered unless the service is already playing this exact track.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind appears only when the seek bar is past its start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached copy, whatever branch above was taken.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Create the options menu.
     * @param menu Menu to inflate
     * @return True if the menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
        // later; each is null if the menu resource lacks it.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Save a reference to the download and cancel menu items so we can show or hide them later
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With showShare true the share item is pinned to the toolbar with a share icon; otherwise
        // it is removed from the menu.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Load the content ad once the delayed ad load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        // Repeats the banner load of onCreate once the delayed ad load fires.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blink runnable so it no longer toggles the label of a destroyed activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Reacts to playback broadcasts: state changes for the shown track, position updates, track
     * changes and errors; it is registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         Handle broadcast events from the audio service we have subscribed to
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state has changed
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                boolean changeUI = false;
                // The UI follows the broadcast only for player type 2, when the playlist's current
                // index is the shown track and the broadcast item is the same as the playlist's
                // current item.
                if (playerType == 2) {
                    if (playlist != null && currentAudioItem != null) {
                        if (playlist.getCurrentIndex() == currentTrack) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (currentAudioItem.isSameAs(audioItem)) {
                                changeUI = true;
                            }
                        }
                    }
                }

                if (changeUI) {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for any other or a null name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        String file = getCurrentFile();
                        CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // If we started playback, refresh the goto menu item
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // Starting playback can move the service to another track, so the goto
                        // item is rechecked.
                        updateGotoMenuItem();
                    }
                }
                else {
                    // Another track changed state, so reset the controls for this one
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files are ignored; for the shown file the bar and label move
                // and the position is saved as its bookmark.
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Save the current play position as the bookmark
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFile, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text isn't shown here
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to the new track only when it runs this playlist and the
                // index differs from the one shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrack && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts; apart from LOADED, each is ignored unless its file extra equals
     * the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // The audio cache was loaded
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Refreshes the menus once either of the two cache files loaded in the connection
                // callback has finished loading.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast34452_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The cache item is downloading
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The cache download is complete
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        // A finished or already-cached download hides the progress bar, updates
                        // the menus and shows DOWNLOADED before the state is stored.
                        hideDownloadProgress();
                        updateMenuItems();

                        // Show a download complete message
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        // Store the downloaded status, with the audio service position if there is one
                        if (audioCacheService != null && playlist != null) {
                            // -1 means no service position for this track, in which case only the status is
                            // stored and any existing bookmark is kept.
                            int audioServicePosition = -1;
                            if (isCurrentPlaying()) {
                                // getPosition is read only when the service is on this exact
                                // track, so another track's position is never saved for this file.
                                audioServicePosition = audioService.getPosition();
                            }

                            if (audioServicePosition != -1) {
                                audioCacheService.setProgressAndState(currentFile, audioServicePosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setState(currentFile, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        String deleteMessage = context.getString(R.string.status_deleted);
                        setStatusText(deleteMessage);

                        // The deleted message stays for 4500 ms; then the status is restored from
                        // the service (playing or paused) or, failing that, from the cache state,
                        // and the menus are refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheItem.CacheState cacheStatus;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            cacheStatus = CacheItem.CacheState.PLAYING;
                                            showCacheStatus(cacheStatus);
                                        }
                                        else if (audioService.isPaused()) {
                                            cacheStatus = CacheItem.CacheState.PAUSED;
                                            showCacheStatus(cacheStatus);
                                        }
                                        else if (audioCacheService != null) {
                                            cacheStatus = audioCacheService.getState(getCurrentFile());
                                            showCacheStatus(cacheStatus);
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        cacheStatus = audioCacheService.getState(getCurrentFile());
                                        showCacheStatus(cacheStatus);
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast is shown at once, independently of the delayed status restore.
                        Toast.makeText(Podcast34452_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message is shown through the error_message format;
                            // otherwise the generic ERROR description is used.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must name a CacheState constant exactly, since
                            // Enum.valueOf throws for unknown names.
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(cacheStatus);

                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to download progress, cancellation and errors for the shown episode's file, driving
     * the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                        // With a known total the text shows progress of total and the bar is
                        // scaled by toProgressUnits; the bar hides once current progress reaches
                        // the maximum.
                        if (total > 0L) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int currentProgress = TimeFormatter.toProgressUnits(progress);
                            int maxProgress = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxProgress);
                                downloadProgress.setProgress(currentProgress);
                                downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // With an unknown total only the downloaded byte count is shown and
                            // the progress bar is left untouched.
                            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Menus are refreshed on each progress event, which moves the download and
                        // cancel items into their downloading states.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        // Cancellation and errors both hide the progress bar, since no more
                        // PROGRESS broadcasts follow for this download.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Update the visibility of the options menu items before the menu is shown.
     * @param menu Menu to prepare
     * @return True if the menu should be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the goto track menu item is in the correct state
        if (gotoTrackItem != null) {
            // Goto is offered when the service runs this playlist on a valid track other than the
            // one shown.
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistIsActive && currentPlaylistTrack != -1 && currentPlaylistTrack != currentTrack);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // With downloads disabled, no cache service or no playlist, all three cache items are
        // hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(file)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                // Unlike updateMenuItems, visibility is set outright here on every preparation
                // rather than compared first.
                downloadItem.setVisible(isDownloadable && canDownload(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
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
    public void onSaveInstanceState(Bundle outState) {
        // Only the track index is saved; the playlist is fetched again from the playlist manager
        // in onStart.
        super.onSaveInstanceState(outState);

        // Save the current track index
        outState.putInt("Track", currentTrack);
    }

    /**
     * Show the track, bind to the services and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Reconnects everything dropped in onStop: fetches the playlist, reshows the episode,
        // rereads the play mode, binds both services, registers the receivers and refreshes the
        // seek bar.
        super.onStart();

        // Get saved playlist if there is one
        if (playlist == null) {
            // A playlist already set, for example by onNewIntent or the audio connection, is kept.
            playlist = Podcast34452_PlaylistManager.getCurrentPlaylist();
        }

        // Show the saved track, or else the track index from the intent
        int trackIndex = -1;
        if (playlist != null) {
            if (currentTrack != -1) {
                trackIndex = currentTrack;
                showTrack(trackIndex);
            }

            // Check for track index from intent
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Check the preferences for the default play mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindingAudio) {
            bindingAudio = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // This START intent is only bound, not started, so it creates the service through
            // BIND_AUTO_CREATE without a start command.
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service and bind to it
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the priority of the binding.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null) {
            // Reload the bookmark and cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast34452_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Receivers go through LocalBroadcastManager, so they only get broadcasts sent
                // inside this app process.
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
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
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Update the seek bar and button states based on the service's current state
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before the cache service reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the audio service, leaving it running
        if (serviceBound || bindingAudio) {
            // Unbinding also covers a bind still pending; the started audio service keeps running
            // and playback continues.
            unbindService(audioConnection);
            serviceBound = false;
            bindingAudio = false;
            audioService = null;
        }

        // Unbind from the audio cache service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar also stops the progressUpdater loop, which checks for a null seek bar,
        // and makes the views be looked up again after restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent)  {
        if (intent != null) {
            // Replaces the stored intent so a later onStart reads the new TRACK_INDEX.
            setIntent(intent);

            Playlist intentPlaylist = Podcast34452_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                // A null playlist from the manager keeps the current one.
                playlist = intentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.share: {
                // With a playlist, the shared text is the item title, any description, artist and
                // parsed date in parentheses, then the URI; without a playlist it is the activity
                // title.
                String shareContent = "";

                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String description = audioItem.description;
                        String artist = audioItem.artist;
                        String date = audioItem.date;

                        boolean haveDescription = (description != null && description.length() > 0);
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);

                        if (haveDescription || haveArtist || haveDate) {
                            String titleString = title + " (";

                            // For example title "Ep 5", description "Intro", artist "Host" and a
                            // parsable date give "Ep 5 (Intro, Host, <short date>) <uri>"; a date
                            // that fails to parse is left out.
                            if (haveDescription) {
                                titleString += description;

                                if (haveArtist) {
                                    titleString += ", " + artist;
                                }

                                if (haveDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        titleString += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveArtist) {
                                // Without a description the artist leads, as "Ep 5 (Host, <short
                                // date>)".
                                titleString += artist;

                                if (haveDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        titleString += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null) {
                                    titleString += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            titleString += ")";

                            title = titleString;
                        }

                        title += " ";
                        title += audioItem.uri;
                        shareContent = title;
                    }
                }
                else {
                    shareContent = trackTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped by the listening_to format before being offered to any
                // ACTION_SEND target.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareContent));
                startActivity(shareIntent);
                return true;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current index, which tracks the service once its
                    // Playlist object has been adopted.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.stop: {
                // Stop is sent only when the service runs this playlist, whatever track it is on.
                if (isPlaylistPlaying()) {
                    // Send the stop command to the audio service
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    // Rewinds the service's track and clears its bookmark; the seek bar is reset
                    // only when that track is also the one shown.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.download: {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null) {
                    // Downloads without the autoplay flag; when the cache service is not bound the
                    // request goes to it as a DOWNLOAD intent, which also starts it.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null) {
                    // Cancelling needs the bound service; there is no intent fallback.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null) {
                    // Deletes the cached copy, falling back to a DELETE intent when unbound; the
                    // DELETED broadcast then updates the status and the menus.
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play: a PendingIntent that plays this track is handed to the cache
            // service for when the download completes, with autoplay set in the intent fallback.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // Download the file and play it once the download completes
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingResultIntent = Podcast34452.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingResultIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingResultIntent);
                            startService(intent);
                        }
                        // Breaks out to the analytics event below; when no item exists, the case
                        // returns true without recording it.
                        break;
                    }
                }
                return true;
            }

            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // Forces streaming regardless of the preferred mode, then records the play event
                // below.
                playWithMode(PlayerType.STREAM);
                break;

            case 15:
                // Plays with the preferred mode, then records the play event below.
                playWithMode(playbackMode);
                break;

            case 16:
                // Pauses only when the service is on the shown track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistPlaying()) {
                    // Send the stop command to the audio service
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 18:
                // Same as the rewind option: the service and the bookmark of its current item go
                // to 0, the seek bar only when that item is the one shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Send the play event to the analytics tracker
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34452");
        return true;
    }
}
