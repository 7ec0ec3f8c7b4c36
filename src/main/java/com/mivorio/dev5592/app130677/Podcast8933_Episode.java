/*
 * Shows one episode from a playlist and lets the user play, pause, stop, rewind, seek, stream,
 * download, cancel a download or delete a downloaded file. The activity binds to AudioService for
 * playback and to AudioCacheService for downloads and for each URI's cache state and saved
 * position. It also listens on the local broadcast manager for playback, position, track, download
 * and cache events. trackIndex picks the shown item, and most handlers compare it with the
 * service's playlist and currentTrackIndex so that events about other tracks leave the screen
 * alone. Bindings and receivers are set up in onStart and released in onStop, so either service
 * field can be null and most calls check it first.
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

/**
 * The base activity's hooks overridden near the end of the class supply the layout, analytics
 * names, toolbar behaviour and parent navigation for this screen.
 */
public class Podcast8933_Episode extends MivorioActivity {

    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete entries, and the context menu leaves out its two download entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Index of the parent activity, looked up once in onCreate. showTrack uses it to build the
     * analytics category name for each shown track.
     */
    int parentIndex = -1;

    /**
     * The playlist this screen browses. It is null until onStart or onNewIntent fetches it from
     * Podcast8933_PlaylistManager. It can be replaced by the service's own instance when both hold
     * the same playlist, or when the service's playlist belongs to this screen.
     */
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. Only showTrack changes it,
     * and only for an index that names an existing item. It is saved under "Track" across
     * recreation.
     */
    private int trackIndex = -1;
    /**
     * Chooses in onCreateOptionsMenu whether the share entry is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * Shared by all instances. It answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Toolbar background from the last swatch. onToolbarSwatchReady applies it to the controls and
     * the header.
     */
    private int toolbarColor;
    /**
     * Tint for play and pause icons and the time, status, track and date texts. This value holds
     * until setTintColor reads a color from the toolbar theme or a swatch supplies one.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect, so every use needs a
     * null check.
     */
    private AudioService audioService;
    /**
     * True once the audio connection delivered a service. audioBinding is true from the moment
     * bindService is called. Together they keep onStart from binding twice while a bind is
     * pending, and onStop unbinds when either is set.
     */
    private boolean audioServiceConnected;
    private boolean audioBinding;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A non-null value means it is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;

    // File Downloader
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Cache service reference, non-null only while bound. The helper predicates below return NONE
     * or false when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio flags. cacheServiceBinding is set before bindService and
     * cacheServiceBound once connected. onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Receives cache events for the shown URI, registered and released with the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Controls
    private SeekBar seekBar;
    /**
     * View references found lazily by id and reused. statusText is nulled in onStop, so the next
     * lookup finds the view again.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Preferred play mode passed to playTrack by the play button and the context Play entry.
     * onStart replaces the STREAM default with the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Blinks the current-time text while playback is starting, running or stopped. stopBlink is
     * called when paused or when another track plays.
     */
    private BlinkTimer blinker;
    /**
     * Visibility the next blink tick applies. It flips after every tick, so the text alternates
     * between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and every update method checks for that.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Download progress bar, found lazily. It is shown only while FileDownloader progress arrives
     * for the shown URI.
     */
    private ProgressBar downloadProgress;

    /**
     * All three receivers register here, so they only see broadcasts sent inside this app process
     * through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The runnable tolerates timeCurrentText being null, because the blinker may tick before
        // setCurrentTime first looks the view up.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (timeCurrentText != null) {
                    timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible =  !blinkVisible;
                }
            }
        });

        setToolbarTitle(R.string.Podcast8933_activity_title);

        // Inflates the episode controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the surrounding buttons area are registered for a context menu, so a
        // long press opens the menu built in onCreateContextMenu. The click listeners are already
        // non-null here because field initializers run before onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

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

        // Looked up only once per instance. It stays -1 if getActivityIndex finds nothing, and
        // that value is then passed on to getActivityName.
        if (parentIndex == -1) {
            parentIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast8933");
        }

        // Restore state if saved
        if (savedInstanceState != null) {
            // The restored index is shown later by onStart, because playlist is only loaded there.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // no track restored: take the track index from the launching intent
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8933_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads the banner and routes the volume keys to the music stream. Passing -1 to
        // setTintColor makes it take the color from the toolbar theme.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTintColor(-1);
    }

    /**
     * Writes the current-time text if the layout has that view. It does nothing otherwise.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own localized
     * description, for example DOWNLOADING shows the cache state's text instead of an empty line.
     */
    private void setStatusState (CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, byte counts or error messages, bypassing the CacheState
     * descriptions.
     */
    private void showStatus (String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Hides the download bar. showTrack calls it unless the new item is downloading, so a bar from
     * a previous track does not stay on screen.
     */
    private void hideDownloadProgress () {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no explicit color, so the color comes from the toolbar_theme attribute. If that
     * attribute does not resolve (resId 0), the previous tintColor is kept. SRC_IN replaces the
     * icon colors with the tint while keeping each icon's alpha, and the five texts get the same
     * color.
     */
    private void setTintColor(int color) {
        if (color == -1) {
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.extractColor (ThemeUtils.resolveTheme(this, resId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * Mirrors the audio service's state for the shown track into the buttons, blink, seek bar and
     * status line. It does nothing while the service is unbound. AudioServiceReceiver repeats this
     * state-to-UI mapping for broadcasts, but it does not restore the saved position on Stopped.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            String statusText;
            // The service is on another playlist or another track, so the play button is shown,
            // blinking stops and the status is left as the cache last set it.
            if (!isPlayingCurrentTrack()) {
                updatePlayButtons(false);
                stopBlink();
                return;
            }
            updatePlayButtons(isPlaying);

            PlaybackState state = audioService.getPlaybackState();

            CacheState cacheState;

            // The cache state wins over the fallback. If the cache reports DOWNLOADED while the
            // track plays, DOWNLOADED is shown; only NONE or an unbound cache service shows
            // PLAYING.
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
                setStatusState(cacheState);
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                cacheState = CacheState.PAUSED;
                setStatusState(cacheState);
            } else if (state == PlaybackState.Stopped) {
                // Resets the bar to zero and then restores the position saved in the cache, so a
                // stopped track shows where it will resume.
                resetProgress();
                restoreProgress(getCurrentUri());
                startBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
                setStatusState(cacheState);
            } else if (state == PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)) {
                            statusText = getString(R.string.buffering);
                            showStatus(statusText);
                        }
                    }
                }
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
     * Loads the playlist and shows a track, reads the play mode, binds both services, registers
     * the receivers and refreshes the seek bar. showTrack runs before either service is connected,
     * so its cache-dependent steps do nothing here. cacheServiceConnection repeats them once the
     * cache service arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast8933_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored index takes priority. Otherwise the launching intent's TRACK_INDEX is
            // used, and -1 or a missing extra shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen takes effect when the
        // user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting the service; BIND_AUTO_CREATE creates it for as long as this
        // binding lasts. The player type extra 2 is the same value this screen writes into
        // audioService.playerType and checks in broadcasts.
        if (! audioServiceConnected && ! audioBinding) {
            audioBinding = true;
            final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                                            getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while this screen is bound.
        if (! cacheServiceBound && ! cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                                        getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                                                        Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked ("Podcast8933_cache.dat");
            }
        }

        // Each filter lists exactly the actions the matching receiver's onReceive branches on. A
        // receiver is created and registered only when its field is null, so repeated starts
        // without a stop do not register it twice.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");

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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // This only has an effect when the audio service is already connected. Otherwise
        // audioServiceConnection calls updateSeekBar when the service arrives.
        updateSeekBar();
    }

    /**
     * Adds an item only if its id is not already in the menu, so the same id is never listed
     * twice. Ids 11 to 19 are local to this screen and are matched in onContextItemSelected.
     */
    private static void addMenuItem (ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    /**
     * Beyond the header, the menu gets entries only when both the cache service and a playlist are
     * available. Remote items that are not downloaded get download, cancel and stream choices.
     * Local or downloaded items get play, pause and stop. Rewind and delete are added in both
     * cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);

            // Download entries need showDownloadOptions and a cache state that allows a new
            // download. Cancel appears for QUEUED or DOWNLOADING.
            if (item != null && item.isRemote() && ! audioCacheService.isDownloaded(getCurrentUri())) {
                if (showDownloadOptions && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String currentUri = getCurrentUri();
                boolean canPlay = true;

                if (audioCacheService != null) {
                    final CacheState state = audioCacheService.getState(currentUri);
                    // Stream is withheld while the URI is already streaming, downloading,
                    // downloaded, playing or paused. It stays offered for NONE, CANCELLED, ERROR
                    // and other states.
                    if (state == CacheState.STREAMING ||
                        state == CacheState.DOWNLOADING ||
                        state == CacheState.DOWNLOADED ||
                        state == CacheState.PLAYING ||
                        state == CacheState.PAUSED) {
                        canPlay = false;
                    }
                }

                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is checked first and is true only with a non-null
                // audioService, so the isPlaying and isPaused calls after it are protected by
                // short-circuit evaluation.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else  {
                    // Play is offered unless this exact track is playing. Pause appears only while
                    // it plays, and stop appears while it plays or is paused.
                    if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs the seek bar to have been looked up already and to show a position
            // above zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the long-press menu ids built in onCreateContextMenu and returns true for each of
     * them. Unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Download and play. With the cache service bound, startDownload gets the URI and a
            // pending intent built by Podcast8933.createPendingIntent for this playlist and track.
            // Without it, the same request is sent as a DOWNLOAD action with the URI, AUTOPLAY
            // true and that pending intent as extras.
            case 11:
                final Playlist thisPlaylist = playlist;

                if (thisPlaylist != null) {
                    final AudioItem audioItem = thisPlaylist.getItem(trackIndex);

                    if (audioItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast8933.createPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload (getCurrentUri(), false, true,
                                                            pendingIntent);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast8933");
                    }
                }
                return true;

            // Download only. It uses the bound service directly, or sends a DOWNLOAD action with
            // AUTOPLAY false when the service is not bound.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel works only while the cache service is bound. There is no intent fallback for
            // it.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Stream forces STREAM regardless of the saved play mode, while Play (15) uses the
            // preferred playerType.
            case 14:
                {
                    playTrack(PlayerType.STREAM);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast8933");
                }
                return true;

            case 15:
                {
                    playTrack(playerType);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast8933");
                }
                return true;

            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stop is sent as a STOP action, and only when the service holds this playlist,
            // whichever of its tracks it is on.
            case 17:
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                                                        getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;

            // Rewind seeks the service to zero and stores 0 for the playlist's current item. The
            // seek bar is reset only when the shown track is the one the service is on.
            case 18:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Deletes the cached file through the bound service, or sends a DELETE action with the
            // URI when the service is not bound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile (getCurrentUri());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Starts playback of the shown item or a download for it. Local files and assets always play.
     * Remote, non-live items play from the cache when downloaded, stream when the mode is STREAM,
     * and otherwise start a download. Live streams, and items that are neither local, asset nor
     * remote, match no branch and start nothing.
     */
    private void playTrack (PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent, so that
                // TRACK_INDEX in the intent indexes this playlist.
                audioService.setPlaylist (playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                                getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    // The seek bar value in milliseconds becomes SEEK_TO and is also saved in the
                    // cache. A bar at 90000 starts playback 90 seconds in, and restoreProgress
                    // shows the same spot later.
                    final int seekTo = getSeekPosition();

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    setStatusState(CacheState.PLAYING);

                    startAudioService(intent);
                } else if (! item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        final boolean downloaded = audioCacheService.isDownloaded(item.uri);

                        if (downloaded) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                            final int seekTo = getSeekPosition();

                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);

                            // Status shows STREAMING when the service is already on this item and
                            // streaming it, otherwise PLAYING.
                            final boolean streaming = audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming();

                            setStatusState(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService(intent);
                        } else {
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                                final int seekTo = getSeekPosition();

                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);

                                // The inverse choice: PLAYING when the service is already on this
                                // item and playing a local file, otherwise STREAMING.
                                final boolean canSeek = audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();

                                setStatusState(canSeek ? CacheState.PLAYING : CacheState.STREAMING);
                                startAudioService(intent);
                            } else {
                                // Download mode. The download starts only if the cache state
                                // allows one, the URI is non-empty and external storage is
                                // available. The current seek position is saved first so playback
                                // can begin there, and each failure shows a toast.
                                if (canDownload(item.uri)) {
                                    final String filename = item.uri;

                                    if (filename != null && filename.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.download(filename, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the cache service, remote items can neither be checked for a
                        // cached copy nor downloaded, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starting the service lets it run beyond this screen's binding. Binding is added when not yet
     * connected, so audioService becomes available. When already connected, the seek bar is
     * refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (! audioServiceConnected) {
            audioBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * True whenever the service holds the same playlist, whichever track it is on.
     * isPlayingCurrentTrack also requires the track to match.
     */
    private boolean isServicePlayingPlaylist () {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast8933");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances, so updatePlayButtons can swap which one the buttons area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Pauses only when the service is on this playlist and this track. PAUSED is recorded in the
     * cache before the PAUSE action is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }

            final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap on the surrounding buttons area performs the
     * visible action: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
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
     * Blinking starts only once the time text has been looked up, and each start makes the text
     * visible first.
     */
    private void startBlink () {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Lazy lookup. Callers then read the seekBar field directly after a non-null return.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the bar and the time text to zero. restoreProgress can then fill in a saved position,
     * since it skips positions of 0.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call and needs a connected service. When the service is
     * prepared and on this track, the bar's max is the service duration and the bar shows the live
     * position. Otherwise it shows the cache's saved position for the item, or 0.
     */
    private void updateSeekBar () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        final AudioService thisService = audioService;
        AudioItem item = null;

        if (seekBar != null && thisService != null) {
            final boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(thisService.getPlaylist()));
            final boolean isInPlaylist = samePlaylist && (thisService.currentTrackIndex == trackIndex);

            if (thisService.isPrepared() && isInPlaylist) {
                seekBar.setMax(thisService.getDuration());
                int progress = thisService.getPosition();
                String time;

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTime(time);

                progress = thisService.getDuration();
                if (progress > 0) {
                    time = TimeFormatter.formatMillis(progress);
                } else {
                    time = "0:00";
                }

                setTotalTime(time);

                // While the service plays, progressUpdater is posted to run in 1000 ms and keeps
                // the bar moving.
                if (thisService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    String time;
                    final int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only if it is on this track, but it always updates the
            // time text and saves the position in the cache. Dragging on a track that is not
            // playing therefore sets where playTrack will start it, through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }
            );

            // Shows the pause button only when the service is playing this very track.
            updatePlayButtons(thisService.isPlaying() && isInPlaylist);
        }
    }

    /**
     * Runs every 1000 ms while the service plays. It moves the bar only when the service is on the
     * shown track and reschedules itself only while playing, so pausing ends the chain.
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    final AudioService thisService = audioService;
                    final boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(thisService.getPlaylist()));
                    final boolean isInPlaylist = samePlaylist && (thisService.currentTrackIndex == trackIndex);
                    String time;
                    int progress;

                    if (isInPlaylist) {
                        progress = thisService.getPosition();

                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            time = TimeFormatter.formatMillis(progress);
                        } else {
                            seekBar.setProgress(0);
                            time = "0:00";
                        }

                        setCurrentTime(time);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the bar's position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition () {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shows the cache's state for the URI. It does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            final CacheState state =  audioCacheService.getState(uri);
            setStatusState(state);
        }
    }

    /**
     * Runs when the audio bind completes. It stores the service, refreshes the seek bar and
     * reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();

            // A null reference returns before the connected flag is set, so audioBinding stays
            // true and onStart does not bind again.
            if (audioService == null) {
               return;
            }

            audioServiceConnected = true;
            updateSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist. If both hold the same playlist, the
                // service's instance is adopted, so current index and state are shared. A
                // different playlist is replaced only when it is not preparing, playing or paused,
                // so active playback from elsewhere keeps going.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    final PlaybackState state = servicePlaylist.playbackState;

                    if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Asks for onPrepareOptionsMenu to run again, now that audioService is set and the
                // goto entry can be judged.
                supportInvalidateOptionsMenu();

                // The service is paused on the shown item, so the time text stops blinking.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist when its
                // player type is 2. The playlist's activityClassName must equal this class name,
                // or its ownerName must occur within it. The playlist's current track is then
                // shown.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String name = getClass().getName();

                        if (name.equals(servicePlaylist.activityClassName) ||
                                name.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service process goes away. Clearing the reference makes the null checks
        // elsewhere skip service calls.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache bind completes. It selects the cache files, then redoes the
     * cache-dependent steps that showTrack could not do before the service arrived: status, saved
     * position and menu entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked ("Podcast8933_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    boolean matchFound = false;

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        if (audioService != null) {
                            matchFound = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         audioService.currentTrackIndex == trackIndex;
                        }

                        // The saved position is restored only when the audio service is not on
                        // this track, because then updateSeekBar's live position is the one to
                        // show.
                        if (! matchFound) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Only positive positions are applied, so 0 or an unknown URI leaves the bar as it is.
     * showTrack resets the bar first so that an older track's position does not remain.
     */
    private void restoreProgress (String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Asks the cache service to save before the reference is dropped. Unbinding happens whenever a
     * bind is connected or pending. The cache service keeps running because it was also started.
     * Receivers are unregistered, and seekBar and statusText are cleared so they are looked up
     * again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceConnected || audioBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBinding = false;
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

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Stops the blink timer, so its runnable no longer changes the time text after the screen is
     * gone.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Keeps references to the items whose visibility changes later. The share entry is either
     * pinned to the toolbar with its icon or removed, depending on showShareMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShareMenu) {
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

    /**
     * Recomputes visibility each time the menu is prepared. Goto appears when the service holds
     * this playlist, a current index exists and it differs from the shown one. For example, with
     * current index 3 and shown index 5 it is visible, and tapping it shows track 3.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();

                gotoCurrentMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Download needs a remote item that is not downloaded and a state allowing it. Cancel
        // needs QUEUED or DOWNLOADING, and delete needs a downloaded file. All three are hidden
        // when download options are off, the cache is unbound or there is no playlist.
        if (showDownloadOptions && audioCacheService != null && playlist != null) {
            final String currentUri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean allowDownload = item != null && item.isRemote() && ! audioCacheService.isDownloaded(currentUri);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(allowDownload && canDownload(currentUri));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(allowDownload && isQueuedOrDownloading(currentUri));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rewind, download, delete, cancel, stop and goto return directly. Share and preferences leave
     * the switch with an intent, which is started at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile (getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload (getCurrentUri());
                }
                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                                                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Goto shows the playlist's current track. When there is no current index or no
            // playlist, it shows the matching toast instead and still returns true.
            case R.id.goto_current_track:
                int msg = 0;

                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        msg = R.string.no_current_track;
                    }
                } else {
                    msg = R.string.error_no_playlist;
                }

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;

            // Builds "title (artist, album, date) uri", with only the parts present. For example,
            // artist A and a parseable date give "title (A, formatted date) uri". A date that does
            // not parse is dropped, while the parentheses stay. Without a playlist, the activity
            // title is used, and the result is wrapped in the listening_to string.
            case R.id.share:
                String textToSend = "";
                String playlistTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        Date d;

                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";

                            if (hasArtist) {
                                text += artist;

                                if (hasAlbum) {
                                    text += ", " + album;
                                }

                                if (hasDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;

                                if (hasDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            text += ")";
                        }

                        text += " ";
                        text += audioItem.uri;
                        textToSend = text;
                    }

                    playlistTitle = textToSend;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playlistTitle));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Goto is wanted when the service holds this playlist, a track is shown and it is not the
     * playlist's current one. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoMenuItem () {
        if (gotoCurrentMenuItem != null) {
            boolean isVisible = gotoCurrentMenuItem.isVisible();
            boolean wantVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && ! isCurrentTrack();

            if (isVisible != wantVisible) {
                gotoCurrentMenuItem.setVisible(wantVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when nothing is shown. isCurrentItem treats
     * the empty string as matching nothing.
     */
    private String getCurrentUri () {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Recomputes the download, cancel and delete entries and invalidates the menu only if any of
     * them changed. Here cancel shows only for DOWNLOADING. The invalidate makes
     * onPrepareOptionsMenu run again with its own rules, which also count QUEUED.
     */
    private void updateMenuItems () {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean allowDownload = item != null && item.isRemote() && ! audioCacheService.isDownloaded(uri);

            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean wantVisible = allowDownload && canDownload(uri);

                if (visible != wantVisible) {
                    downloadMenuItem.setVisible(wantVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean wantVisible = allowDownload && isDownloading(uri);

                if (visible != wantVisible) {
                    cancelDownloadMenuItem.setVisible(wantVisible);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean wantVisible = audioCacheService.isDownloaded(getCurrentUri());

                if (visible != wantVisible) {
                    deleteMenuItem.setVisible(wantVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the item at index and makes it the current one on screen. An index with no item
     * changes nothing, and trackIndex keeps its value. After filling the texts, it resets and
     * restores the position, updates the menus, syncs playback state and logs an analytics event.
     */
    private void showTrack (int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String text = item.title;
                String descriptionText = item.description;
                String date = "";

                // Dates become a relative span with minute resolution (60 * 1000 ms), abbreviated.
                // A date that DateParser cannot parse is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(text);
                }

                view = (TextView) findViewById(R.id.track_text);

                String trackNumberText;

                // The track line is one-based. Index 0 in a playlist of 12 passes 1 and 12 to the
                // x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (view != null) {
                        view.setText(trackNumberText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    if (descriptionText == null) {
                        descriptionText = getString(R.string.no_description);
                    }
                    view.setText(descriptionText);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artist = (TextView)findViewById(R.id.artist_text);
                String artistName = item.artist;

                // The artist heading, its rule line and the name are shown or hidden together.
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(artistName);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The download bar stays only while the cache reports DOWNLOADING. With the cache
                // service unbound, the state is NONE and the bar is hidden.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the bar works in milliseconds. A 1800-second episode
                // sets the max to 1800000. A duration of 0 leaves the total time and max
                // untouched.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                resetProgress();
                restoreProgress(item.uri);

                updateGotoMenuItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, parentIndex) + ")", "Show Track", text);
            }
        }
    }

    /**
     * setIntent makes a later onStart read the new TRACK_INDEX. The playlist is replaced only when
     * the manager returns one, and -1 shows nothing new.
     */
    @Override
    public void onNewIntent (Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist thisPlaylist = Podcast8933_PlaylistManager.getCurrentPlaylist();
            if (thisPlaylist != null) {
                playlist = thisPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * -1 is saved when no track is shown, and onCreate restores whatever value is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Updates the screen from the audio service's broadcasts: state changes, position ticks, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                final Playlist thisPlaylist = playlist;

                // A state change is applied only when it comes from player type 2, the playlist's
                // current index is the shown track and the broadcast item matches the playlist's
                // current item. Any other state change resets the bar, shows the play button and
                // starts blinking.
                if (playerType == 2 && thisPlaylist != null && item != null
                        && thisPlaylist.getCurrentIndex() == trackIndex
                        && item.isSameAs(thisPlaylist.getCurrentItem())) {
                    final PlaybackState playbackState = PlaybackState.valueOf(state);
                    CacheState cacheState;

                    updatePlayButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlink();
                        cacheState = CacheState.PAUSED;
                        setStatusState(cacheState);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
                        setStatusState(cacheState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || ! audioCacheService.isDownloaded(currentItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a change to Playing reconsiders the goto menu entry.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                // Position ticks for the shown item move the bar and are saved to the cache, so
                // the position survives after the service moves on.
                if (isCurrentItem(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown on this screen
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track when the service holds this
                // playlist.
                final int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

                if (index != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the audio service.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * A null or empty URI never counts as current, so the empty result of getCurrentUri cannot
     * match an empty extra.
     */
    private boolean isCurrentItem(String uri) {
        if (uri != null && uri.length() > 0) {
            return uri.equals(getCurrentUri());
        }

        return false;
    }

    /**
     * Reacts to FileDownloader progress, cancel and error broadcasts, but only for the shown URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows progress against the total, and the
                        // bar uses the units from toProgressUnits. The bar hides once progress
                        // reaches the total. With the total unknown (0), only the downloaded byte
                        // count is shown.
                        if (totalBytes > 0) {
                            String text = TimeFormatter.formatProgress (context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

                            showStatus(text);

                            final int progress = TimeFormatter.toProgressUnits(progressBytes);
                            final int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            final String text = TimeFormatter.formatBytes (context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            showStatus(text);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                       setStatusState(CacheState.CANCELLED);
                       hideDownloadProgress();
                       updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                        // A non-empty error message is shown in the error_message string.
                        // Otherwise the generic ERROR description is used.
                        if (message != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, each branch acts only for the shown
     * URI and refreshes the menu entries afterwards.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED refreshes the menus only for the two cache files this screen selects in
            // onStart and on connect.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast8933_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A completed download and an already cached file are handled the same way. The
                // bar is hidden, the menus are refreshed, and DOWNLOADED is shown and stored for
                // the URI.
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheState.DOWNLOADED);
                        // -1 marks "no position known". With the audio service on this track, its
                        // current position is stored with the DOWNLOADED state. Otherwise only the
                        // state is stored.
                        int progress = -1;

                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getPosition();
                        }

                        // The DOWNLOADED state is stored only while both the cache service and a
                        // playlist are present.
                        if (audioCacheService != null && playlist != null) {
                            if (progress != -1) {
                                audioCacheService.setProgressAndState(uri, progress, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(uri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // The "deleted" status stays for 4500 ms. The posted runnable then reads
                        // audioService and audioCacheService as they are when it runs, not when it
                        // was posted. It shows PLAYING, PAUSED or the cache's state, and refreshes
                        // the menus.
                        showStatus(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (audioService != null) {
                                                            if (audioService.isPlaying()) {
                                                                setStatusState(CacheState.PLAYING);
                                                            } else if (audioService.isPaused()) {
                                                                setStatusState(CacheState.PAUSED);
                                                            } else if (audioCacheService != null) {
                                                                setStatusState (audioCacheService.getState(getCurrentUri()));
                                                            }
                                                        } else if (audioCacheService != null) {
                                                            setStatusState (audioCacheService.getState(getCurrentUri()));
                                                        }
                                                        updateMenuItems();
                                                    }
                                                }, 4500);
                        }

                        Toast.makeText(Podcast8933_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusState(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        final String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                        if (message  != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                // This branch reads the URI from the FILE extra, unlike the other branches, which
                // use FROM_URI. The status string is turned into a CacheState by name.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        final String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (state != null) {
                            CacheState cacheState = CacheState.valueOf(state);

                            setStatusState (cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the playlist's own current index is the shown track, without asking the audio
     * service.
     */
    private boolean isCurrentTrack () {
        if (playlist != null) {
            return (playlist.getCurrentIndex () == trackIndex);
        }

        return false;
    }

    /**
     * True when the service is on this playlist and track, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentTrack () {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheState getCacheState (String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        }

        return CacheState.NONE;
    }

    /**
     * Prefers the cache's state and uses the fallback only for NONE or an unbound service. For
     * example, DOWNLOADED stays DOWNLOADED, while NONE with fallback PLAYING gives PLAYING.
     */
    private CacheState resolveCacheState (String uri, CacheState fallback) {
        CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheState.NONE;

        if (state != CacheState.NONE) {
            return state;
        }

        return fallback;
    }

    /**
     * Only DOWNLOADING counts here. QUEUED does not, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading (String uri) {
        if (audioCacheService != null) {
            final CacheState state = audioCacheService.getState(uri);
            return state == CacheState.DOWNLOADING;
        }

        return false;
    }

    private boolean isQueuedOrDownloading (String uri) {
        if (audioCacheService != null) {
            final CacheState state = audioCacheService.getState(uri);
            return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        }

        return false;
    }

    /**
     * A download is allowed in any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * NONE included. It is never allowed while the cache service is unbound.
     */
    private boolean canDownload (String uri) {
        if (audioCacheService != null) {
            final CacheState state = audioCacheService.getState(uri);
            return state != CacheState.QUEUED &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING;
        }

        return false;
    }

    /**
     * Category name used for this screen's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
     * Always the screen's title string. The Play handlers call it before tracking their events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8933_activity_title);
    }

    /**
     * Class names of the activities the base class may treat as this screen's parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reloads the banner into the same layout that onCreate used when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * -1 for bg leaves the saved toolbarColor and the backgrounds unchanged. fg goes to
     * setTintColor, where -1 again means taking the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setTintColor (fg);
    }

    /**
     * Layout resource for this screen. It must hold the music_controls stub and the views found by
     * id in this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
