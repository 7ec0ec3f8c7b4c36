/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, rewind, delete and share it. The activity binds to an audio playback service
 * and an audio cache service in onStart and unbinds both in onStop. Between those points it
 * listens for local broadcasts from the player, the file downloader and the cache, so the status
 * text, seek bar, play/pause buttons and menu items follow the shown episode. Playback requests go
 * to the audio service as intents carrying the track index, the player type and a seek position in
 * milliseconds. That position is also saved in the cache for each episode URI, so it can be
 * restored later. Many fields, such as the two service references, statusView and seekBar, are
 * filled lazily and cleared on stop, so helpers look them up again before use.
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
 * Hooks into the base activity through overridden methods for the layout, toolbar colours,
 * analytics names, ads and parent navigation. The episode on screen is the playlist item at
 * trackIndex, and every action and broadcast handler below works on that item's URI.
 */
public class Podcast40153_Episode extends MivorioActivity {
    /**
     * Ids for the items built in onCreateContextMenu. onContextItemSelected switches on them, so
     * each id must stay distinct from the others.
     */
    private static final int ITEM_DOWNLOAD_AND_PLAY                 = 11;
    private static final int ITEM_DOWNLOAD                          = 12;
    private static final int ITEM_CANCEL_DOWNLOAD                   = 13;
    private static final int ITEM_STREAM                            = 14;
    private static final int ITEM_PLAY_CURRENT_MODE                 = 15;
    private static final int ITEM_PAUSE                             = 16;
    private static final int ITEM_STOP                              = 17;
    private static final int ITEM_REWIND                            = 18;
    private static final int ITEM_DELETE                            = 19;

    /**
     * -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack turns it into the
     * activity name used in the analytics category of the Show Track event.
     */
    int episodeId = -1;

    /**
     * The playlist that the shown episode belongs to. It comes from Podcast40153_PlaylistManager,
     * or is adopted from the audio service when that service connects. It stays null until one of
     * those succeeds, which is why most methods check it first.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 while none is shown. It is saved under "Track"
     * in onSaveInstanceState, and getCurrentFile uses it to find the episode URI that all cache
     * calls and broadcast filters rely on.
     */
    private int trackIndex = -1;
    /**
     * Looked up on first use by hideDownloadProgress or the download receiver, and kept
     * afterwards.
     */
    private ProgressBar downloadProgress;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * inflated, so every visibility update checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so all instances share it. When it is false, no download item is offered in the
     * context menu, and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean downloadsEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Overwritten in onStart from PodcastPreferences. With STREAM, an uncached remote episode is
     * played straight from the network. With any other value, playWithMode downloads that episode
     * instead of playing it.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Colour applied to the play/pause icons and to the current time, status, total time, track
     * and date text. applyToolbarColor replaces it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Returns the cached seek bar, or looks it up again after onStop has cleared it. It can still
     * return null when the layout has no R.id.seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Adds an item only when the menu has none with that id, so repeated calls for the same id
     * leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * A colour of -1 means no content colour is known. In that case the colour is read from the
     * theme named by the toolbar_theme attribute, and if that attribute resolves to 0, tintColor
     * keeps its previous value. Any other colour is used as given.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        // Each of these views is optional in the layout, so every lookup is null-checked before it
        // is tinted.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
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
     * Maps a cache state to the status line. STOPPED and READY clear the line, because nothing
     * needs to be said then. Every other state, for example PAUSED or DOWNLOADING, shows the
     * state's own description.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            boolean statusEmpty = state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY;
            if (statusEmpty) {
                statusView.setText("");
            }
            else {
                statusView.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Plays the shown episode in the preferred playMode and records a Play analytics event. It is
     * attached to the play button, and to the buttons area while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40153");
        }
    }

    /**
     * Chooses how to play the shown episode. Local files and assets are played directly. A remote
     * episode already downloaded plays from the cache. An uncached remote episode streams when
     * playerType is STREAM, and otherwise a download is started. A live stream that is neither a
     * local file nor an asset matches no branch, so nothing is started for it.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hands this playlist to the service before the play intent, so the track index in the
        // intent refers to it. While the service is unbound, this step is skipped and only the
        // intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocalFile()) {
            Intent serviceIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PODCAST_PLAYER_TYPE);
            // The seek bar counts milliseconds, so a slider at 90000 makes the service start 90
            // seconds in. Storing the same value in the cache lets the position survive if
            // playback never reports back.
            int seekTo = getSeekPosition();
            serviceIntent.putExtra(EXTRA_SEEK_TO, seekTo);
            // Save the seek position for this item
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }

            // The status is set before the service confirms playback. A STATE_CHANGED broadcast or
            // syncWithService replaces it later.
            showStatus(CacheItem.CacheState.PLAYING);

            // Starts the service with this intent, and binds to it as well if no connection exists
            // yet.
            startAndBindAudio(serviceIntent);
        }
        else if (item.isAsset()) {
            Intent serviceIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PODCAST_PLAYER_TYPE);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra(EXTRA_SEEK_TO, seekTo);
            // Save the seek position for this item
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }

            showStatus(CacheItem.CacheState.PLAYING);

            startAndBindAudio(serviceIntent);
        }
        else if (!item.isLiveStream() && item.isRemote()) {
            // Remote episodes need the cache service to know whether a downloaded copy exists.
            // Without it the user is told, and nothing plays.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else {
                if (cacheService.isDownloaded(item.uri)) {
                    // Play the cached copy
                    Intent serviceIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PODCAST_PLAYER_TYPE);
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra(EXTRA_SEEK_TO, seekTo);
                    // Save the seek position for this item
                    cacheService.setProgress(item.uri, seekTo);

                    // Shows STREAMING instead of PLAYING when the service is already streaming
                    // this very file, so the status matches how the audio is really being
                    // delivered.
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming()) {
                        state = CacheItem.CacheState.STREAMING;
                    }
                    showStatus(state);

                    startAndBindAudio(serviceIntent);
                }
                else {
                    if (playerType == PlayerType.STREAM) {
                        Intent serviceIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PODCAST_PLAYER_TYPE);
                        int seekTo = getSeekPosition();
                        serviceIntent.putExtra(EXTRA_SEEK_TO, seekTo);
                        // Save the seek position for this item
                        cacheService.setProgress(item.uri, seekTo);

                        // The reverse case: the status says PLAYING if the service is already
                        // playing this file from a local copy.
                        CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingLocalFile()) {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                        }
                        showStatus(state);

                        startAndBindAudio(serviceIntent);
                    }
                    else {
                        // Download the file unless it is already queued, downloading or downloaded
                        if (canDownload(item.uri)) {
                            // A download needs a non-empty URI and external storage. The seek
                            // position is stored first, so it is ready whenever the episode is
                            // played. If download returns false, the download could not be
                            // started, and the user is told.
                            String fromUri = item.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int seekTo = getSeekPosition();
                                    // Save the seek position for this item
                                    cacheService.setProgress(item.uri, seekTo);
                                    // Passes true, unlike the plain Download menu items, which
                                    // pass false and whose intent fallback sends an AUTOPLAY extra
                                    // of false.
                                    boolean result = cacheService.download(fromUri, true);
                                    if (!result) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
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
     * Pauses the shown episode. It is attached to the pause button, and to the buttons area while
     * the shown track is playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Run by blinkTimer while playback is paused. Each tick flips the current-time view between
     * visible and invisible, and stopBlinking leaves it visible again.
     */
    private final class BlinkTimerTick implements Runnable {
        @Override
        public final void run() {
            // Blink currentTimeView
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Main-thread handler, used only to post stopRunnable after a cached file has been deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Shows exactly one of the play and pause buttons, and points the surrounding buttons area at
     * the matching listener, so a tap anywhere on it toggles playback. With playing=true, the
     * pause button shows and taps go to pausePlayback. With false, the play button shows and taps
     * go to playWithMode.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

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
     * Set while bindService for the cache is outstanding, so onStart does not bind a second time.
     * cacheBound is set once the connection arrives. onStop clears both.
     */
    private boolean cacheBindPending;
    private boolean cacheBound;
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Inflates the episode controls and wires the play button, pause button and buttons area to
     * their listeners and to the context menu. It then resolves episodeId, restores trackIndex
     * from saved state, loads the banner and sets the initial tint. The playlist is loaded in
     * onStart, which shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40153_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // The stub is replaced by the episode_controls layout. If inflation gives no view, the
            // stub is hidden so it takes no space.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Resolved only once per instance; -1 means it has not been resolved yet.
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, com.mivorio.dev5592.app130677.Podcast40153.class.getName());
        }

        // The restored index survives into onStart. onStart loads the playlist and shows this
        // index in preference to the intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast40153_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call later.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take the tint from the toolbar theme, until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives colours from the base activity. A color of -1 means none, which leaves the control
     * and header backgrounds as they are. contentColor is always passed on and tints the controls,
     * falling back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(contentColor);
    }

    /**
     * Cache file names handed to the cache service on every connect or restart. The LOADED
     * broadcast is matched against both.
     */
    private static final String AUDIO_CACHE_FILENAME      = "audio_cache.dat";
    private static final String DATA_CACHE_FILENAME       = "Podcast40153_cache.dat";

    /**
     * Builds the long-press menu from the current cache and playback state. A remote episode that
     * is not yet downloaded can get download, download-and-play, cancel, stream, pause and stop.
     * Any other episode gets play, pause and stop. Rewind is added when the seek bar is past 0,
     * and delete when a downloaded copy exists. Without a cache service or a playlist, only the
     * header appears.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Add menu header
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // getCurrentFile returns the URI of playlist item trackIndex, the same item checked here.
        if (item != null && item.isRemote() &&
            !cacheService.isDownloaded(getCurrentFile())) {
            // File is remote

            if (downloadsEnabled) {
                // Add download or start download / play when finished menu items
                if (canDownload(getCurrentFile())) {
                    addMenuItem(menu, ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
            }

            // Add cancel download menu item
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Add stream menu item
            boolean canStream = cacheService != null;
            // Streaming is offered unless the cache says the file is already streaming,
            // downloading, downloaded, playing or paused. QUEUED, NONE, CANCELLED and ERROR still
            // allow it.
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getState(getCurrentFile());
                if (state == CacheItem.CacheState.STREAMING ||
                        state == CacheItem.CacheState.DOWNLOADING ||
                        state == CacheItem.CacheState.DOWNLOADED ||
                        state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.PAUSED) {
                    canStream = false;
                }
            }
            if (canStream) {
                addMenuItem(menu, ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            // Add pause menu item
            if (isActiveTrack() && audioService.isPlaying()) {
                // isActiveTrack is false when audioService is null, so the isPlaying call after it
                // only runs once the service is known.
                addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
            }

            // Add stop menu item
            if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            // isActiveTrack returns false when audioService is null, so the test below is true
            // without touching the service, and Play is offered every time in this branch.
            if (audioService == null) {
                // assume the item isn't playing
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PLAY_CURRENT_MODE, R.string.audio_context_menu_play);
                }
            }
            else {
                // Add play menu item
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PLAY_CURRENT_MODE, R.string.audio_context_menu_play);
                }

                // Add pause menu item
                if (isActiveTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                // Add stop menu item
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        // Add rewind menu item
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Progress above 0 means a position in milliseconds past the start of the episode, so
            // rewinding would change something.
            addMenuItem(menu, ITEM_REWIND, R.string.audio_context_menu_rewind);
        }

        // Add delete menu item
        if (cacheService.isDownloaded(getCurrentFile())) {
            // cacheService is known to be non-null here, because the method returned earlier when
            // it was missing.
            addMenuItem(menu, ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Performs the chosen context action on the shown episode. Cache actions go through the bound
     * cache service when there is one. Otherwise they are sent as intents to AudioCacheService, so
     * they still happen while the binding is pending. Every id handled here returns true; other
     * ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one built from an equal intent, which would otherwise be reused
                        // with its old extras.
                        int requestCode = RequestCodes.next();
                        // Built by Podcast40153 for this playlist, track and title. It is passed
                        // with the download request together with an auto-play flag of true, both
                        // in the bound call and in the intent fallback.
                        PendingIntent autoPlayIntent = Podcast40153.getPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast40153");
                    }
                }
                return true;
            case ITEM_DOWNLOAD:
                if (cacheService != null) {
                    // false matches the AUTOPLAY extra of false sent by the intent fallback below.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // Cancelling has no intent fallback, so without a bound cache service this
                    // selection does nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case ITEM_STREAM:
                {
                    // Streams regardless of the preferred playMode, so a remote episode plays
                    // without downloading.
                    PlayerType playerType = PlayerType.STREAM;
                    playWithMode(playerType);
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast40153");
                return true;
            case ITEM_PLAY_CURRENT_MODE:
                {
                    // Uses the preferred mode, the same one the play button uses.
                    PlayerType playerType = playMode;
                    playWithMode(playerType);
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast40153");
                return true;
            case ITEM_PAUSE:
                // Only the service's current track of this playlist can be paused from here;
                // pausePlayback checks the same thing again.
                if (isActiveTrack()) {
                    pausePlayback();
                }
                return true;
            case ITEM_STOP:
                // Stop applies whenever the service holds this playlist, even if it is on a
                // different track than the one shown.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            case ITEM_REWIND:
                // Seeks the service to 0 and stores 0 for the playlist's current item, which is
                // the one the service is playing. The visible seek bar is reset only when that
                // item is also the shown episode.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isActiveTrack()) {
                            // Reset the progress bar
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case ITEM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches with this
     * one, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Captures the items that later updates toggle; they are looked up only here. The share item
     * is forced onto the toolbar with a share icon, or removed entirely when sharing is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so it is shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Displays playlist item track and makes it the shown episode. It fills the title, the x-of-y
     * position, the relative date, the description and the artist. Then it refreshes the cache
     * status, seek bar range and stored position, the menu items and the play state, and logs a
     * Show Track event. An index with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        if (item != null) {
            trackIndex = track;

            String title = item.title;
            String description = item.description;
            String dateText = "";

            String date = item.date;
            // A parsable date becomes a relative span measured to the minute, shown in abbreviated
            // form, such as a date three hours back reading as three hours ago. A date that cannot
            // be parsed is shown as the raw string. No date hides the date view.
            if (date != null && date.length() > 0) {
                Date publishDate = DateParser.parse(date);
                Date now = new Date();
                if (publishDate != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(
                            publishDate.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    dateText = date;
                }
            }

            TextView titleTextView = ((TextView) findViewById(R.id.title_text));
            if (titleTextView != null) {
                titleTextView.setText(title);
            }

            TextView trackTextView = ((TextView) findViewById(R.id.track_text));
            if (trackIndex != -1 && playlist != null) {
                // The position shown is 1-based: trackIndex 0 in a playlist of 5 formats x_of_y
                // with 1 and 5.
                String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                if (trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = ((TextView) findViewById(R.id.date_text));
            if (dateText != null && dateText.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionTextView = ((TextView) findViewById(R.id.description_text));
            if (descriptionTextView != null) {
                // A null description shows the no_description text. An empty one is shown as is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionTextView.setText(description);
            }

            TextView artistHeadingTextView = ((TextView) findViewById(R.id.artist_heading));
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTextView = ((TextView) findViewById(R.id.artist_text));

            String artists = item.artist;
            // An empty artist hides the heading, the divider line and the text together, so no
            // empty artist section appears.
            if (artists.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artists);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // The status comes from the cache state. The download bar stays only while this file
            // is downloading, since the download receiver keeps it updated then.
            refreshStatus(item.uri);
            // Hide the progress bar if a download isn't in progress
            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            // duration is in seconds, while the seek bar counts milliseconds: 1800 seconds gives a
            // maximum of 1800000. A duration of 0 leaves the previous range and total time in
            // place.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                // The seek bar works in milliseconds
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            // Resets to 0:00 first. restoreProgress then moves the bar to the saved position if
            // one above 0 exists, so the previous episode's position is not carried over.
            resetProgress();
            restoreProgress(item.uri);
            updateGotoTrackItem();
            updateMenuItems();
            // Called last, so the live playback state overrides the stored values set above when
            // the service is on this track.
            syncWithService();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast" + " (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
        }
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist and its current
     * track differs from the shown one. The menu is invalidated only when the visibility actually
     * changes, which avoids rebuilding it on every call.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlayingThisPlaylist()) {
                        if (!isCurrentTrack()) {
                            newVisible = true;
                        }
                    }
                }
            }
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles a new request to an existing instance. The intent is stored so that getIntent
     * returns it later. The playlist is replaced only if the manager has one, and a TRACK_INDEX
     * extra other than -1 is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast40153_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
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
     * Handles the toolbar and overflow actions. Download, cancel and delete mirror the context
     * menu. Share builds a text message. Rewind and stop act on the service only while it holds
     * this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                int track;

                // Jumps to the playlist's current index. -1 means no track is current, and a toast
                // says so instead.
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                    if (track != -1) {
                        showTrack(track);
                    }
                    else {
                        Toast.makeText(Podcast40153_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Podcast40153_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case R.id.share:
                // Falls back to the activity title when there is no playlist. With a playlist but
                // no item at trackIndex, the text stays empty.
                String shareTitle =  getTitle().toString();
                if (playlist != null) {
                    shareTitle = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareTitle = audioItem.title;

                        String artist =  audioItem.artist;
                        String album =  audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri" and keeps only the parts that
                        // are present. For example, title T, artist A and album B with no date
                        // give "T (A, B) " followed by the episode URI.
                        if (hasArtist || hasAlbum || hasDate) {
                            shareTitle += " (";

                            if (hasArtist) {
                                shareTitle += artist;
                                if (hasAlbum) {
                                    shareTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        // The date is formatted as a date only, with abbreviated
                                        // names. A date that cannot be parsed is left out.
                                        shareTitle += ", " + DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                shareTitle += album;
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    shareTitle += DateUtils.formatDateTime(this, publishDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }

                        shareTitle += " ";
                        shareTitle += audioItem.uri;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sent as plain text through the system share chooser, wrapped in the listening_to
                // string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same rewind steps as the context item: the service and the stored position go to
                // 0, and the seek bar resets only for the shown track.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isActiveTrack()) {
                            // Reset the progress bar
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes the visibility of the go-to-track, download, cancel and delete items each time
     * the menu is prepared. Download needs a remote episode, not yet downloaded, whose cache state
     * allows it. Cancel needs it to be queued or downloading. Delete needs a downloaded copy.
     * Without downloads enabled, a cache service, a playlist or an item, all three download items
     * are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: with the service on this playlist at track 2 while track 4 is shown,
                // the item is visible. At track 4, or at -1, it is hidden.
                gotoTrackItem.setVisible(isPlayingThisPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                boolean isRemote = item.isRemote() && !cacheService.isDownloaded(filename);

                if (downloadItem != null) {
                    downloadItem.setVisible(isRemote && canDownload(filename));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(filename));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this back, and onStart then shows it, so rotation keeps the same episode.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the base activity signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Set in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Copies the service's position into the seek bar and current time while the service is
     * playing or paused on the shown track of this playlist. It posts itself again every 1000 ms
     * while playing. When playback pauses or stops, or the seek bar or the service is gone, the
     * chain ends until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // Get current position from audioService
                        boolean isPlayingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        // currentTrackIndex is the service's own index, so the bar only follows
                        // the service when it plays the shown episode.
                        boolean currentTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;

                        if (currentTrack) {
                            int currentPosition = audioService.getPosition();
                            // Positions of 0 or below show 0:00.
                            if (currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                            }
                            else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Loads the playlist if none is held and shows the saved or requested track. It then reads the
     * preferred play mode, binds the audio and cache services, registers the three broadcast
     * receivers and prepares the seek bar. Each step is guarded, so it runs once per start even if
     * a binding from an earlier call is still pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast40153_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex kept from saved state or from an earlier start wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a preference change takes effect on return to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // playerBindPending blocks a second bind while the first connection has not arrived. The
        // bind intent carries ACTION_START with the podcast player type.
        if (!audioConnected) {
            if (!playerBindPending) {
                playerBindPending = true;
                Intent intent = new Intent(ACTION_START, null, getApplicationContext(), AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, PODCAST_PLAYER_TYPE);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound, and being started lets it keep running
        // after onStop unbinds. When it is already bound, the cache files are set and loaded
        // again, as the connection callback would do.
        if (!cacheBound) {
            if (!cacheBindPending) {
                cacheBindPending = true;
                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else {
            if (cacheService != null) {
                cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                cacheService.loadCacheFileIfNotMarked(DATA_CACHE_FILENAME);
            }
        }

        // Each receiver is created only when none is registered, so repeated starts do not
        // register twice. onStop unregisters them and sets them back to null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            // Downloader broadcasts share FROM_URI with the cache broadcasts, so both receivers
            // compare it with getCurrentFile.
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

        // Before the audio service connects, this only looks up the seek bar. The connection
        // callback calls setupSeekBar again once the service is known.
        setupSeekBar();
    }

    /**
     * startService delivers the play intent's action and extras. If there is no connection yet,
     * the same intent is used to bind, and onServiceConnected then sets up the seek bar. Otherwise
     * the seek bar is refreshed right away.
     */
    private void startAndBindAudio(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioConnected) {
            playerBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Undoes onStart: both services are unbound and their references and flags cleared, the three
     * receivers are unregistered, and the cached status and seek bar views are dropped. The pairs
     * must stay balanced, because unbindService rejects a connection that is not bound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before cacheService is set to null below, so the cache can still be saved through
        // the bound instance.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioConnected || playerBindPending) {
            // Unbinding also cancels a bind that is still pending, so a late connection does not
            // arrive after stop.
            unbindService(audioConnection);
            audioConnected = false;
            playerBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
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
        // Force a reload of statusView on next use
        statusView = null;
        // ditto seekBar
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer when the current-time view was found, so no tick runs after the
        // activity is gone.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Syncs the seek bar with playback. When the service is prepared on the shown track, the range
     * and position come from the service in milliseconds, and the updater starts if it is playing.
     * Otherwise the position stored in the cache for the episode is shown. A listener then
     * forwards user drags, and the play/pause buttons are set. Without a connected audio service,
     * only the lookup happens.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlayingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean currentTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;
                if (audioService.isPrepared() && currentTrack) {
                    // Get max and current position from audioService
                    seekBar.setMax(audioService.getDuration());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime > 0) {
                        setTotalTime(TimeFormatter.formatMillis(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start the progress bar updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // The service is not on this track, so the best value is the position the
                    // cache stored for this episode.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && audioItem != null) {
                        int progress = cacheService.getProgress(audioItem.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                // Add a listener to update audioService when the user moves the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here. The service is sought only when it plays the
                        // shown track, but the time label and the stored position for the shown
                        // episode update in every case, so a later play starts from the dragged
                        // point.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isServicePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                                boolean isServiceTrack = isServicePlaylist && audioService.currentTrackIndex == trackIndex;
                                if (isServiceTrack) {
                                    // Send position changed request to audioService
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (cacheService != null) {
                                    // Save a new seek position for this item
                                    cacheService.setProgress(getCurrentFile(), progress);
                                }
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
                // The pause button shows only when the service is playing the shown track, not
                // merely some track.
                updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu outside menu preparation. Here
     * cancel shows only while DOWNLOADING, rather than also while QUEUED. The menu is invalidated
     * once, and only if some item changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // A downloaded copy makes the episode count as local, which hides both download and
            // cancel.
            boolean isRemote = item != null && item.isRemote() && !cacheService.isDownloaded(filename);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isRemote && canDownload(filename);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isRemote && isDownloading(filename);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = cacheService.isDownloaded(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else {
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
     * True unless the cache service is missing or the file is already QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. NONE, STREAMING, PAUSED, CANCELLED and ERROR allow a download.
     */
    private boolean canDownload(String fromUri) {
        boolean result = true;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING ||
                    state == CacheItem.CacheState.DOWNLOADED ||
                    state == CacheItem.CacheState.PLAYING) {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * True only for DOWNLOADING; QUEUED gives false here.
     */
    private boolean isDownloading(String fromUri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for QUEUED or DOWNLOADING, the two states in which a download can still be cancelled.
     * Without a cache service it gives false.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Pauses only when the service is on the shown track of this playlist. The cache state is set
     * to PAUSED first, so status and menu checks read PAUSED, and then ACTION_PAUSE goes to the
     * service.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = isPlayingThisPlaylist && audioService.currentTrackIndex == trackIndex;
                if (currentTrack) {
                    if (cacheService != null) {
                        cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                    }
                    Intent serviceIntent = new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * True when the service holds this playlist and its current track index equals the shown one.
     * It is false whenever the service or the playlist is missing, which lets callers test it
     * before touching audioService.
     */
    private boolean isActiveTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty name never matches, so an empty getCurrentFile result cannot match a missing
     * broadcast extra.
     */
    private boolean isCurrentFile(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            result = filename.equals(getCurrentFile());
        }
        return result;
    }

    /**
     * NONE when no cache service is bound, so callers can compare with DOWNLOADING without a null
     * check.
     */
    private CacheItem.CacheState getCacheState(String filename) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getState(filename);
        }
        return result;
    }

    /**
     * The slider position in milliseconds, or 0 when there is no seek bar, so playback then starts
     * from the beginning.
     */
    private int getSeekPosition() {
        int result = 0;

        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Sets the bar and the label to zero; the label is set even when the seek bar is missing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows free text, unlike showStatus, which shows a cache state's description.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a cache service; cacheConnection calls it again once the service
     * connects.
     */
    private void refreshStatus(String filename) {
        if (cacheService != null) {
            showStatus(cacheService.getState(filename));
        }
    }

    /**
     * Pulls the service's playback state and applies it much as AudioServiceReceiver applies a
     * STATE_CHANGED broadcast, so the screen is right after showTrack without waiting for a
     * broadcast. When the service is on another track, only the buttons switch back to play and
     * blinking stops. Unlike the receiver, Stopped here also restores the stored position after
     * the reset.
     */
    private void syncWithService() {
        if (audioService != null) {
            final boolean ourTrack = isActiveTrack();
            boolean isPlaying = audioService.isPlaying() && ourTrack;
            updatePlayPauseButtons(isPlaying);
            if (!ourTrack) {
                stopBlinking();
                return;
            }

            AudioService.PlaybackState currentState = audioService.getPlaybackState();
            if (currentState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();

                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                // For example, a downloaded file being played shows DOWNLOADED, while a file the
                // cache knows nothing about shows PLAYING.
                state = resolveCacheState(getCurrentFile(), state);
                showStatus(state);
            }
            else if (currentState == AudioService.PlaybackState.Paused) {
                startBlinking();

                showStatus(CacheItem.CacheState.PAUSED);
            }
            else if (currentState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlinking();

                CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                state = resolveCacheState(getCurrentFile(), state);
                showStatus(state);
            }
            else if (currentState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isRemote = audioItem.isRemote();
                        boolean fileDownloaded = false;
                        if (cacheService != null) {
                            fileDownloaded = cacheService.isDownloaded(audioItem.uri);
                        }
                        if (isRemote && !fileDownloaded) {
                            // Buffering is shown only for a remote episode with no downloaded
                            // copy, since a cached file needs no network wait.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looked up lazily; the reference is not cleared in onStop.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the seek bar to the position stored for filename. A position of 0, or no stored
     * position, leaves the bar as it is, so callers reset first when they want 0:00.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int progressPosition = cacheService.getProgress(filename);
            if (progressPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(progressPosition);
                setCurrentTime(TimeFormatter.formatMillis(progressPosition));
            }
        }
    }

    /**
     * URI of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex. Every receiver compares broadcast URIs with this, to ignore other episodes.
     */
    private String getCurrentFile() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Drives BlinkTimerTick while paused; startBlinking and stopBlinking are its only callers.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Podcast40153_Episode.BlinkTimerTick());
    private TextView currentTimeView;
    /**
     * Visibility the next tick applies. It flips after each tick, so the view alternates.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView totalTimeView;

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when the current-time view has been found, and the view is then
     * left visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // Leave the "current time" text view visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Player type sent with every play and bind intent. It is compared with the type in
     * STATE_CHANGED broadcasts and with the service's getPlayerType, to tell this player's
     * playback apart from others.
     */
    private static final int PODCAST_PLAYER_TYPE              = 2;

    /**
     * Intent actions for AudioService: ACTION_START is used for binding, and the others are sent
     * with startService.
     */
    private static final String ACTION_START                  = "com.mivorio.dev5592.app130677.audio.action.START";
    private static final String ACTION_STOP                   = "com.mivorio.dev5592.app130677.audio.action.STOP";
    private static final String ACTION_PLAY                   = "com.mivorio.dev5592.app130677.audio.action.PLAY";
    private static final String ACTION_PAUSE                  = "com.mivorio.dev5592.app130677.audio.action.PAUSE";

    /**
     * Extra keys for the play intents and for reading the player broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX             = "com.mivorio.dev5592.app130677.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO                 = "com.mivorio.dev5592.app130677.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE             = "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE                   = "com.mivorio.dev5592.app130677.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM            = "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE                    = "com.mivorio.dev5592.app130677.extra.FILE";
    private static final String EXTRA_SEEK_POSITION           = "com.mivorio.dev5592.app130677.extra.SEEK_POSITION";

    /**
     * Player broadcast actions registered in onStart and handled by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED       = "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED    = "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED       = "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR               = "com.mivorio.dev5592.app130677.broadcast.ERROR";

    private TextView statusView;
    /**
     * Background colour from onToolbarSwatchReady, applied to the controls and header layouts.
     */
    private int toolbarColor;

    /**
     * Prefers the cache's state for the file, and falls back to defaultState only when the cache
     * reports NONE or is unavailable.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getState(filename);
        }
        if (result == CacheItem.CacheState.NONE) {
            result = defaultState;
        }
        return result;
    }

    /**
     * Posted 4500 ms after a deletion to replace the deleted message with the live state. That is
     * PLAYING or PAUSED from the service, and otherwise the cache's state for the shown file. The
     * menu items are refreshed as well.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (audioService.isPlaying()) {
                    showStatus(CacheItem.CacheState.PLAYING);
                }
                else if (audioService.isPaused()) {
                    showStatus(CacheItem.CacheState.PAUSED);
                }
                else {
                    if (cacheService != null) {
                        showStatus(cacheService.getState(getCurrentFile()));
                    }
                }
            }
            else {
                if (cacheService != null) {
                    showStatus(cacheService.getState(getCurrentFile()));
                }
            }
            updateMenuItems();
        }
    };

    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;

    /**
     * Reacts to downloader broadcasts for the shown episode only. PROGRESS updates the status text
     * and the progress bar. CANCELLED and ERROR hide the bar and show the outcome. Each branch
     * refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                        long totalFileSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                        // With a known size, the text shows bytes received out of the total.
                        // ProgressBar takes ints, so both longs go through the same
                        // toProgressUnits call before use. The bar hides once progress reaches the
                        // maximum, so equal values give GONE.
                        if (totalFileSize > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, totalBytes,
                                    totalFileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int intProgress = TimeFormatter.toProgressUnits(totalBytes);
                            int intFileSize = TimeFormatter.toProgressUnits(totalFileSize);

                            // Update item's progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intFileSize);
                                downloadProgress.setProgress(intProgress);
                                downloadProgress.setVisibility((intProgress < intFileSize) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // An unknown total size, 0, shows only the byte count and leaves the
                            // bar untouched.
                            setStatusMessage(TimeFormatter.formatBytes(context, totalBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty error message from the downloader is shown inside the
                        // error_message text. Otherwise the generic ERROR description is shown.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * On connect, takes the service from the binder and reconciles playlists. If this activity has
     * a playlist, it is given to a service holding none or an empty one. If the service already
     * holds the same playlist, the service's instance is adopted so indices and state are shared.
     * A different playlist replaces the service's only when that one is not preparing, playing or
     * paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService; cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            // A binder whose reference gives no service leaves the activity unconnected.
            if (audioService == null) {
                return;
            }
            // Set before setupSeekBar, which reads the service right away.
            audioConnected = true;
            // Set up the seek bar
            setupSeekBar();
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                    }
                    else {
                        if (!(p.playbackState == AudioService.PlaybackState.Preparing ||
                                p.playbackState == AudioService.PlaybackState.Playing ||
                                p.playbackState == AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                        }
                    }
                }
                // Menu visibility depends on the service, so the menu is rebuilt now that the
                // service is known.
                supportInvalidateOptionsMenu();

                // If the shown track is the paused current track, blink the current time view
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            // Comparing the items as well ensures the paused item really is the
                            // shown one, not just an equal index.
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else {
                Playlist p = audioService.getPlaylist();
                // No playlist was given to this activity: adopt the audio service's
                // playlist if it has items, belongs to this player type and names
                // this activity.
                if (p != null) {
                    if (p.size() > 0) {
                        if (audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
                            boolean resolved = false;
                            String activityName = Podcast40153_Episode.this.getClass().getName();
                            // The service's playlist is adopted when its activityClassName equals
                            // this class name exactly, or when this class name contains its
                            // ownerName.
                            if (activityName.equals(p.activityClassName)) {
                                resolved = true;
                            }
                            else {
                                if (activityName.contains(p.ownerName)) {
                                    resolved = true;
                                }
                            }
                            if (resolved) {
                                playlist = p;
                                // show the track
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by the system when the connection is lost unexpectedly. onStop clears the
            // same fields itself after unbinding.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, points the cache service at its two cache files and shows the cache status of
     * the shown episode. It restores the stored position unless the audio service is on this very
     * track, whose live position setupSeekBar shows instead. Finally it refreshes the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            // Set even if the reference is null, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                cacheService.loadCacheFileIfNotMarked(DATA_CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshStatus(audioItem.uri);
                        boolean canRestoreProgress = true;
                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(p)) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    canRestoreProgress = false;
                                }
                            }
                        }
                        if (canRestoreProgress) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Set on a working audio connection and cleared on disconnect or in onStop; it decides whether
     * startAndBindAudio binds again.
     */
    private boolean audioConnected;
    /**
     * Set while an audio bind is outstanding; onStop checks it so a pending bind is also released.
     */
    private boolean playerBindPending;

    /**
     * Handles cache broadcasts for the shown episode, matched by FROM_URI, or by FILE for
     * STATUS_CHANGE. LOADED is matched by cache file name instead. Each branch updates the status
     * line or the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        // When the download finishes while the service plays or pauses this track,
                        // the live position is saved together with DOWNLOADED, for example 42000
                        // ms into the episode. Otherwise only the state changes, and the stored
                        // position is kept.
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // -1 means the audio service is not playing or paused on this track.
                            // Only the state is set then, and the stored progress is kept.
                            int progress = -1;
                            if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message is temporary: stopRunnable replaces it, and a toast
                        // confirms the deletion.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Restore the regular status text after a delay
                            handler.postDelayed(stopRunnable, 4500);
                        }

                        Toast.makeText(Podcast40153_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (status != null) {
                            // status must be the exact name of a CacheState constant, as valueOf
                            // requires.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            showStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (file != null && (file.equals(AUDIO_CACHE_FILENAME) ||
                        file.equals(Podcast40153_Episode.DATA_CACHE_FILENAME))) {
                    // Menu items depend on cache contents, so they are refreshed once either cache
                    // file finishes loading.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Only the menu changes here; download progress text comes from the
                        // downloader's PROGRESS broadcast.
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts. STATE_CHANGED is applied only when it comes from this player type
     * and concerns the playlist's current item while that item is shown. Any other state change
     * resets the seek bar and shows the play button. POSITION_CHANGED moves the seek bar and
     * stores the position. TRACK_CHANGED follows the service to a new track of this playlist.
     * ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

             if (BROADCAST_STATE_CHANGED.equals(action)) {
                 String stateName = intent.getStringExtra(EXTRA_STATE);
                 // A missing player type reads as 0, which never equals the podcast type, so such
                 // broadcasts fall to the reset branch.
                 int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                 AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                 if (playerType == PODCAST_PLAYER_TYPE && playlist != null && item != null &&
                         playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                     // It's ours
                     AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                     // Update play/pause buttons
                     updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                     // Handle state changes
                     if (state == AudioService.PlaybackState.Playing) {
                         setupSeekBar();
                         stopBlinking();

                         // Update status text
                         CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                         cacheState = resolveCacheState(getCurrentFile(), cacheState);
                         showStatus(cacheState);
                     }
                     else if (state == AudioService.PlaybackState.Paused) {
                         startBlinking();

                         // Update status text
                         showStatus(CacheItem.CacheState.PAUSED);
                     }
                     else if (state == AudioService.PlaybackState.Stopped) {
                         // Unlike syncWithService, Stopped here only resets to 0:00, without
                         // restoring the stored position.
                         resetProgress();
                         stopBlinking();

                         // Update status text
                         CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
                         cacheState = resolveCacheState(getCurrentFile(), cacheState);
                         showStatus(cacheState);
                     }
                     else if (state == AudioService.PlaybackState.Preparing) {
                         stopBlinking();

                         if (playlist != null) {
                             AudioItem audioItem = playlist.getItem(trackIndex);
                             if (audioItem != null) {
                                 boolean isRemote = audioItem.isRemote();
                                 boolean fileDownloaded = false;
                                 if (cacheService != null) {
                                     fileDownloaded = cacheService.isDownloaded(audioItem.uri);
                                 }
                                 if (isRemote && !fileDownloaded) {
                                     setStatusMessage(getString(R.string.buffering));
                                 }
                             }
                         }
                     }

                     // Only a transition to Playing can change which track is current, so the
                     // go-to-track item is checked only then.
                     if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                         updateGotoTrackItem();
                     }
                 }
                 else {
                     // A state change for another player, track or item still clears this screen's
                     // progress and buttons, since the shown episode is then not the one playing.
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                 // Matched by EXTRA_FILE, so position updates for another episode leave this
                 // screen alone.
                 String fromUri = intent.getStringExtra(EXTRA_FILE);
                 if (isCurrentFile(fromUri)) {
                     // A missing position reads as 0, which moves the bar to the start.
                     int currentPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                     if (getSeekBar() != null) {
                         seekBar.setProgress(currentPosition);
                         setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                     }

                     if (cacheService != null) {
                         // Save a new seek position for the current file
                         cacheService.setProgress(fromUri, currentPosition);
                     }
                 }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Nothing to update
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Switches the screen only when the service reports a different track and holds
                // this playlist; a missing extra gives -1.
                int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (track != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(track);
                }
            }
            else if (BROADCAST_ERROR.equals(action)) {
                 // The error status is shown only while connected to the service, whichever track
                 // the error concerns.
                 if (audioService != null) {
                     showStatus(CacheItem.CacheState.ERROR);
                 }
            }
        }
    }
}
