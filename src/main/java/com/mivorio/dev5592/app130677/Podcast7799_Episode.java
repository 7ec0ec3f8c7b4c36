/*
 * Activity screen for one podcast episode from the shared playlist, with play, pause, download and
 * seek controls. onStart loads the playlist, shows the episode, binds a playback service and a
 * cache service and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so service references are usable only in between and are null until the connection
 * callbacks run. The displayed episode is trackIndex, and most checks compare this playlist and
 * index with the playback service's to tell whether the service is on this episode. User actions
 * either call a bound service or start it with an action intent, and broadcasts drive the seek
 * bar, status text and menu visibility.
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

public class Podcast7799_Episode extends MivorioActivity {

    /**
     * Index of this activity's category as found by AppUtils.getActivityIndex. -1 means not yet
     * resolved, and onCreate looks it up once. showTrack uses it to build the analytics category
     * name.
     */
    int categoryIndex = -1;
    /**
     * Static switch shared by every instance. While true, the context menu and
     * onPrepareOptionsMenu may offer download items. When false, onPrepareOptionsMenu hides
     * download, cancel and delete.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared across all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
    /**
     * Read only by onCreateOptionsMenu. True pins the share item to the toolbar with an icon, and
     * false removes it from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Index of the episode on screen within playlist. It is -1 until showTrack accepts an index or
     * onCreate restores one from saved state. It is saved under "Track" and compared with the
     * playback service's currentTrackIndex throughout.
     */
    private int trackIndex = -1;
    /**
     * Set from the toolbar swatch and painted onto the controls bar and the episode header.
     */
    private int toolbarColor;

    /**
     * Mode used by the play button and the context play item. onStart replaces it with the stored
     * preference each time, while the stream context item always passes STREAM instead.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * audioServiceBinding is raised when bindService is called, and audioServiceConnected when the
     * callback delivers a live service. onStop unbinds if either is set, so a bind still in flight
     * is released too.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    /**
     * Live only between onServiceConnected and onStop or disconnection. Callers guard it with a
     * null check or with isPlaylistActive or isCurrentPlaying, which include one.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Same pairing as the audio flags, for AudioCacheService. cacheServiceBound is set as soon as
     * the callback runs, even if the binder's reference turns out to be empty.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ServiceConnection cacheServiceConnection;
    /**
     * Phase of the time-label blink. Each blinkTimer tick applies it and then flips it.
     */
    private boolean timeVisible;
    /**
     * Uses the looper of the thread that constructs the activity. Only the delayed status refresh
     * after a file deletion posts to it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown by this screen. When it matches the playback service's playlist it may be
     * swapped for the service's own instance, so both refer to one object.
     */
    private Playlist playlist;

    /**
     * Kept after onCreateOptionsMenu so visibility can be changed outside onPrepareOptionsMenu.
     * They are null before the menu exists, which every updater checks.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references looked up lazily on first use. onStop clears statusText and seekBar so they
     * are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Colour applied to the control icons and labels. applyColorTint overwrites it.
     */
    private int tintColor = 0xDFFFFFFF;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7799_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares views and the two ServiceConnection objects but binds nothing. onStart does the
        // binding, loads the playlist and shows the track, so the track restore below mainly
        // records a saved index for onStart.
        super.onCreate(savedInstanceState);

        // onStart registers the receivers with this in-process manager, so only broadcasts sent
        // through LocalBroadcastManager reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7799_activity_title);

        // Inflate the playback controls, hide the stub if that fails
        ViewStub controlStubView = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the episode controls layout. With View.NO_ID the inflated root
        // keeps the id from that layout, and the stub is hidden if inflation returns nothing.
        if (null != controlStubView) {
            controlStubView.setLayoutResource(R.layout.episode_controls);
            controlStubView.setInflatedId(View.NO_ID);
            View controlsView = controlStubView.inflate();
            if (null == controlsView) {
                controlStubView.setVisibility(View.GONE);
            }
        }

        // Lookups are lazy, matching the pattern in updatePlayPauseViews, so a view already found
        // is not searched for again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the shared buttons area opens the
            // episode context menu built in onCreateContextMenu.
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

        // Create service connection
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceReference. If its referent is
                // already gone, the callback returns without marking the connection live.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();

                if (audioService == null) {
                    return;
                }

                audioServiceConnected = true;
                // The seek bar can show live duration and position only once the service is known,
                // so it is set up again here after the attempt in onStart.
                setupSeekBar();

                // Reconciles playlists. If the service has none or an empty one, this playlist is
                // handed over with player type 2. If both are the same playlist, this screen
                // adopts the service's instance. A different playlist replaces the service's only
                // when that one is not Preparing, Playing or Paused, so active playback from
                // elsewhere is left alone.
                if (playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                        } else {
                            if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing
                                    && audioPlaylist.playbackState != AudioService.PlaybackState.Playing
                                    && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto, download and delete items depend on the service, so the options
                    // menu is rebuilt now that it is bound.
                    supportInvalidateOptionsMenu();

                    // If the current track is paused, blink the time
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        // Blinking starts only when the playlist's current index is the displayed
                        // track and the service's current item is the same audio item. Returning
                        // to a paused episode therefore shows its time blinking.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null
                                && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                } else {
                    // With no playlist yet, the service's playlist is adopted only if it is
                    // non-empty and was set with player type 2. It must also name this activity
                    // class, either exactly or through its ownerName appearing in the class name.
                    // The service's current track is then shown.
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null
                            && audioPlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {

                        // Restore the previous playlist if it was playing one from Podcast
                        String currentActivityName = getClass().getName();
                        if (currentActivityName.equals(audioPlaylist.activityClassName)
                                || currentActivityName.contains(audioPlaylist.ownerName)) {

                            playlist = audioPlaylist;

                            // Show the track
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioServiceConnected = false;
                // Cleared so all later code treats the service as unbound until the next bind.
                audioService = null;
            }
        };

        // Create cacheService service connection
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs after the cache service connects, which normally follows onStart's
                // showTrack. The cache-dependent parts of the display that were skipped then are
                // filled in here.
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;

                if (cacheService != null) {
                    // Same pair of cache files that onStart uses for an already bound service. A
                    // LOADED broadcast for either name refreshes the menu items.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadCacheFileIfNotMarked("Podcast7799_cache.dat");

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            refreshCacheStatus(currentItem.uri);

                            // Saved progress is applied only when the playback service is not
                            // already on this playlist and track. In that case setupSeekBar shows
                            // the live position instead.
                            boolean restored = false;
                            if (audioService != null) {
                                Playlist audioPlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(audioPlaylist) && audioService.currentTrackIndex == trackIndex) {
                                    restored = true;
                                }
                            }

                            if (!restored) {
                                restoreProgress(currentItem.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

        // Resolved once per instance from the fixed class name string. The index feeds the
        // analytics category in showTrack.
        if (categoryIndex == -1) {
            categoryIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast7799");
        }

        // Restore the current track
        int trackIndex = -1;
        // This local shadows the field. The field is updated only when saved state is present, and
        // onStart then shows that track once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            this.trackIndex = trackIndex;

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Check if we have a playlist already
        if (playlist != null && trackIndex == -1) {
            // When a playlist is present and no saved index was found, the intent's TRACK_INDEX
            // extra picks the track. The playlist is re-read from the playlist manager before the
            // track is shown.
            Intent intent = getIntent();
            if (intent != null) {
                trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast7799_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load the ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorTint take the tint from the toolbar theme until a swatch arrives.
        applyColorTint(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
        // -1 marks no primary colour and leaves the bars unchanged. The tint is applied either
        // way, and in applyColorTint -1 again falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }

            LinearLayout bottomHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (bottomHeader != null) {
                bottomHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTint(tintColor);
    }


    private void applyColorTint(int tintColor) {
        // Example: a swatch tint of 0 is stored as given, while -1 is replaced by the colour
        // extracted from the toolbar_theme attribute. If that attribute resolves to 0, the
        // previous tint is kept.
        if (tintColor == -1) {
            int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0) {
                tintColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolBarTheme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN draws the tint only where the icon has pixels, recolouring the glyph while
            // keeping its shape.
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Options depend on both services and the playlist. Without the cache service or a
        // playlist only the header title appears. Items use ids 11 to 19, which
        // onContextItemSelected dispatches on, and addMenuItemIfMissing keeps each id to one
        // entry.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote episodes that are not yet downloaded get download, cancel and stream choices.
            // Local files, assets and downloaded episodes take the play branch below.
            if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
                // Example: a remote episode in state QUEUED fails canDownload, so items 11 and 12
                // are skipped. It passes isQueuedOrDownloading, so cancel (13) is added. QUEUED is
                // not in the excluded list below, so stream (14) is offered too.
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming only while the file isn't already streaming, downloading or playing
                CacheItem.CacheState streamState = cacheService.getState(getCurrentUri());
                boolean streamEnabled = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING
                        && streamState != CacheItem.CacheState.PAUSED;

                if (streamEnabled) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentPlaying checks that the service is bound first, so isPlaying is reached
                // only with a live service on this playlist and track.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isCurrentPlaying is false, so play is always offered
                // here.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind depends only on the seek bar being past zero, whether or not the service is
            // on this track.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any downloaded file, independently of the branches above.
            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        // Checks by id, so a repeated call leaves only one entry per id.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same container that onCreate uses.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer toggles the time label once the screen
        // is going away.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 14: // stream
                // Streaming is forced here regardless of the preferred playbackMode.
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast7799");
                return true;

            case 12: // download
                // A bound cache service takes the request directly. Otherwise the service is
                // started with a DOWNLOAD action intent that carries the URI and AUTOPLAY false,
                // mirroring the false argument.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    // If the cache service isn't connected, start it and ask it
                    // to download the file
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11: // download and play
                // Download-and-play prepares a PendingIntent that plays this track and hands it to
                // the cache service along with the download. Nothing happens without a playlist or
                // an item at trackIndex.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code gives this PendingIntent its own identity. The
                        // system treats PendingIntents with the same request code and filter-equal
                        // intents as one.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast7799.buildPlayPendingIntent(Podcast7799_Episode.this, playlist, trackIndex, currentItem.title, requestCode);

                        if (cacheService != null) {
                            // Download the file and ask to be notified when it's done
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            // If the cacheService service isn't connected, start it and ask it
                            // to download the file
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast7799");
                    }
                }

                return true;

            case 13: // cancel download
                // Cancelling needs the bound service. There is no start-intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 19: // delete downloaded file
                // Deleting uses the bound service, or starts it with a DELETE action intent for
                // the displayed URI.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case 15: // play
                // Plays in the user's preferred mode, the same as the play button.
                playWithMode(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast7799");
                return true;

            case 16: // pause
                // Pausing applies only when the service is on this playlist and track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track. The STOP intent reaches the service through startService.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // Rewinds whatever track the service is on within this playlist. It records 0 as
                // saved progress for the playlist's current item, which can differ from the
                // displayed one. The on-screen bar is reset only when the displayed track is the
                // one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // getSeekBar looks the view up on demand and returns null if the layout has
                    // none.
                    if (getSeekBar() == null) {
                        return true;
                    }

                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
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

        // Only trackIndex is saved. onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters here. The track is shown before the services are bound, so its
        // cache-dependent parts are filled in later by the cache connection callback. bindService
        // delivers its connection asynchronously, so setupSeekBar at the end returns early until
        // onServiceConnected runs it again.
        super.onStart();

        // Load the playlist
        if (playlist == null) {
            playlist = Podcast7799_PlaylistManager.getCurrentPlaylist();
        }

        // Show the loaded track
        if (playlist != null) {
            int requestedTrack = -1;
            // A track index already held, from saved state or an earlier showTrack, wins over the
            // intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                requestedTrack = trackIndex;
                showTrack(requestedTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        // Re-read on each start, so a change made in the preferences screen opened from the
        // options menu applies after returning.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the Audio service
        if (!audioServiceConnected && !audioServiceBinding) {
            // The flag stops a second bind while one is pending. The START action carries player
            // type 2, and BIND_AUTO_CREATE creates the service if it is not running.
            audioServiceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, and BIND_IMPORTANT raises its importance for this client. An already bound
            // service just reloads the two cache files.
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast7799_cache.dat");
            }
        }

        if (audioReceiver == null) {
            // Each receiver is created and registered only when absent, so a repeated onStart
            // without an onStop does not register it twice. onStop unregisters and clears all
            // three.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Covers the cache service events this screen reacts to. STATUS_CHANGE carries the new
            // state by name.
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

        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while cacheService can still be non-null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding also covers a bind still pending. The fields are cleared by hand because
        // onServiceDisconnected is not called when the client itself unbinds.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are looked up again on next use. A null seekBar also ends the
        // progressUpdater loop, which returns early without rescheduling.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References to the four toggled items are kept so updateMenuItems and updateGotoTrackItem
        // can change visibility later. onPrepareOptionsMenu recomputes them whenever the menu is
        // invalidated.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get references to menu options
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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
        // The share and preferences cases build an intent and break to the shared startActivity
        // call at the end. Every other handled case returns directly.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's own current index, which may differ from the displayed
                // episode. A toast reports a missing playlist or a -1 index.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        showTrack(currentTrackIndex);
                    }
                }
                return true;

            case R.id.stop:
                // Same stop and rewind behaviour as context items 17 and 18.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() == null) {
                        return true;
                    }

                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.share:
                // Without a playlist the text falls back to the activity title. With a playlist
                // but no item at trackIndex, it becomes empty.
                String trackTitle = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackTitle = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String rawDate = audioItem.date;
                        Date pubDate;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = rawDate != null && rawDate.length() > 0;

                        // Example: title Ep 5 with artist X and album Y gives "Ep 5 (X, Y) "
                        // followed by the episode URI. A date is appended only if DateParser can
                        // parse it, so an episode whose only detail is an unparseable date gets
                        // empty parentheses.
                        if (haveArtist || haveAlbum || haveDate) {
                            trackTitle += " (";

                            if (haveArtist) {
                                trackTitle += artist;
                                if (haveAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (haveDate) {
                                    pubDate = DateParser.parse(rawDate);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                trackTitle += album;
                                if (haveDate) {
                                    pubDate = DateParser.parse(rawDate);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                pubDate = DateParser.parse(rawDate);
                                if (pubDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                    title = trackTitle;
                }

                // A plain-text ACTION_SEND lets sharing apps receive the sentence built from
                // R.string.listening_to and the title.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    // If the cache service isn't connected, start it and ask it
                    // to download the file
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed from scratch each time the menu is shown or invalidated. Goto
        // current track appears only when the service holds this playlist, the playlist has a
        // current track, and that track is not the displayed one. Example: displayed 2 with
        // current 5 shows it, while current 2 or -1 hides it.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            }
        }

        // Download needs a remote, undownloaded item that canDownload allows. Cancel needs a
        // remote, undownloaded item that is queued or downloading. Delete needs a downloaded file.
        // Without downloadEnabled, the cache service or a playlist, all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean showDownload = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast7799");
        }
    }

    /**
     * Created during construction, before onCreate attaches it to the play button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void playWithMode(PlayerType playerType) {
        // Starts playback of the displayed track, chosen by item kind. Local files and assets play
        // at once. A remote non-live item plays from the cache if downloaded, streams when
        // playerType is STREAM, and otherwise requests a download with true as second argument.
        // Live streams match none of these branches and get only the playlist hand-off. A missing
        // playlist or invalid index does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service receives this playlist and player type 2 before the PLAY intent, so the
            // TRACK_INDEX extra indexes into the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            // The seek bar holds either restored saved progress or the user's drag, in
            // milliseconds. It becomes the SEEK_TO start and is saved to the cache so it outlasts
            // this screen.
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
            if (cacheService != null) {
                cacheService.setProgress(currentItem.uri, position);
            }
            // The status label is set at once rather than waiting for the service's STATE_CHANGED
            // broadcast.
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
        } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
            // Remote items need the cache service to know whether a downloaded copy exists.
            // Without it a toast is shown and nothing plays.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isDownloaded(currentItem.uri)) {
                Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                int position = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                cacheService.setProgress(currentItem.uri, position);

                CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                // The label reads STREAMING instead when the service's current item is this URI
                // and it is streaming.
                if (audioService != null
                        && isCurrentUri(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                }

                showCacheStatus(cacheState);
                startAudioService(playIntent);
            } else { // Not in cacheService
                // This tests the playerType argument, not the playbackMode field, so the stream
                // context item can force streaming.
                if (playerType == PlayerType.STREAM) {
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                    cacheService.setProgress(currentItem.uri, position);

                    CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                    // Conversely, the label reads PLAYING if the service is already playing this
                    // URI from a local file.
                    if (audioService != null
                            && isCurrentUri(audioService.getCurrentItem().uri)
                            && audioService.isPlayingLocalFile()) {
                        cacheState = CacheItem.CacheState.PLAYING;
                    }
                    showCacheStatus(cacheState);
                    startAudioService(playIntent);
                } else if (canDownload(currentItem.uri)) {
                    String uri = currentItem.uri;
                    // A null or empty URI ends here without any message.
                    if (uri == null || uri.length() <= 0) {
                        return;
                    }

                    // Downloads need external storage. The seek position is saved first, and a
                    // false result from download is reported with a toast.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // Save the position, then start the download
                        cacheService.setProgress(currentItem.uri, getSeekPosition());
                        boolean result = cacheService.download(uri, true);
                        if (!result) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startAudioService(Intent playIntent) {
        // startService delivers the PLAY intent and keeps the service running on its own, outside
        // this screen's binding. When not yet connected, the same intent is used to bind. When
        // connected, the seek bar is refreshed right away.
        startService(playIntent);

        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void showTrack(int requestedTrack) {
        // Refreshes every part of the screen for one playlist index. An index without an item
        // leaves trackIndex and the screen unchanged. Otherwise trackIndex changes before anything
        // else, because the helpers called later read it through getCurrentUri and
        // isCurrentPlaying.
        if (playlist == null) {
            return;
        }

        String title, description, rawDate;
        AudioItem audioItem = playlist.getItem(requestedTrack);
        if (audioItem == null) {
            return;
        }

        // Save track index
        trackIndex = requestedTrack;

        title = audioItem.title;
        description = audioItem.description;

        rawDate = "";
        // Dates become a relative span in abbreviated form, with 60000 ms, one minute, as the
        // smallest unit. Unparseable text is shown as it is, and no date hides the label.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date pubDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (pubDate != null) {
                rawDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                rawDate = audioItem.date;
            }
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            int numberOfTracks = playlist.size();
            int currentTrack = trackIndex + 1;
            String trackText = getString(R.string.x_of_y, currentTrack, numberOfTracks);
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (rawDate == null || rawDate.length() <= 0) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView != null) {
                textView.setText(rawDate);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text. An empty one is shown as empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        boolean hasArtist;

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = (View) findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // Heading, divider and artist text are shown or hidden together.
        hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
        if (hasArtist) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
                String artist = audioItem.artist;
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // With no cache service both calls fall back. refreshCacheStatus does nothing, and
        // getCacheStatus returns NONE, which hides the download progress bar.
        refreshCacheStatus(audioItem.uri);

        CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Update duration if we have successfully loaded the track
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // restoreProgress applies only a positive saved position, so the previous episode's
        // position is cleared first.
        resetProgress();
        restoreProgress(audioItem.uri);

        // The goto item, menus and play/pause views all depend on the new trackIndex, so they are
        // refreshed last.
        updateGotoTrackItem();

        // Update the menu items
        updateMenuItems();

        // Update Play/Pause button states
        updatePlaybackState();

        getActivityTitleForAnalytics();

        // The analytics category uses the activity name found through categoryIndex.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryIndex) + ")", "Show Track", title);
    }

    private SeekBar getSeekBar() {
        // Returns the cached view or looks it up. It is null only if the layout has no seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setupSeekBar() {
        // Always looks the seek bar up again and needs the playback service; without the service
        // nothing changes, not even the listener. When the service is prepared on this track, the
        // bar shows live duration and position in milliseconds. Otherwise it shows the cache's
        // saved progress or 0, and keeps the maximum set by showTrack.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isCurrentPlaylist = false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isCurrentPlaylist = true;
        }

        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String positionText = "0:00";
            if (position > 0) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.formatMillis(position);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTime(positionText);
            int duration = audioService.getDuration();
            String durationText = "0:00";
            if (duration > 0) {
                durationText = TimeFormatter.formatMillis(duration);
            }

            setTotalTime(durationText);

            // If playing, start the seekbar updater
            if (audioService.isPlaying()) {
                // While playing, progressUpdater is posted to the seek bar's queue to run in one
                // second, and it then reschedules itself.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.uri);

                String positionText = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    positionText = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(positionText);
            } else {
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the previous one on each call. Only user drags with a bound
        // service act. The service seeks only if it is on this track, while the time label and the
        // cache's saved progress follow the drag either way. A later play therefore starts from
        // the dragged spot through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentPlaylist = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentPlaylist = true;
                    }
                    if (isCurrentPlaylist
                            && audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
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

        // Pause is shown only when the service is playing this exact track.
        updatePlayPauseViews(audioService.isPlaying() && isCurrentTrack);
    }

    private void pausePlayback() {
        // Pausing is limited to the service being on this playlist and track. The cache entry is
        // marked PAUSED, and then a PAUSE action intent is started.
        if (audioService == null) {
            return;
        }

        boolean isCurrentPlaylist = false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isCurrentPlaylist = true;
        }

        if (isCurrentPlaylist
                && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void updatePlaybackState() {
        // Syncs the controls with the service's playback state when showTrack changes episode. For
        // another track the buttons show play and blinking stops. Playing refreshes the seek bar,
        // Paused blinks the time, and Stopped resets to the saved position. Preparing shows
        // buffering only for a remote episode without a downloaded copy. Preparing and any
        // unlisted state leave the status label untouched.
        if (audioService == null) {
            return;
        }

        // Update Play/Pause button states
        boolean ourTrack = isCurrentPlaying();
        updatePlayPauseViews(audioService.isPlaying() && ourTrack);
        if (!ourTrack) {
            stopTimeBlink();
            return;
        }

        CacheItem.CacheState cacheState;
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();

            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            // resetProgress zeroes the bar first, and then a positive saved position, if any,
            // replaces the zero.
            restoreProgress(getCurrentUri());
            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    boolean cached = false;
                    if (cacheService != null) {
                        cached = cacheService.isDownloaded(currentItem.uri);
                    }
                    if (!cached) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }

        showCacheStatus(cacheState);
    }

    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState fallback) {
        // Example: with the cache service unbound, getCacheStatus returns NONE and the fallback,
        // such as PLAYING, is used. A cache state of DOWNLOADED is returned as it is, even while
        // playing.
        CacheItem.CacheState state = getCacheStatus(path);
        return state == CacheItem.CacheState.NONE ? fallback : state;
    }

    private void showCacheStatus(CacheItem.CacheState cacheState) {
        // STOPPED and READY blank the label, and every other state shows its own description. The
        // view is looked up lazily because onStop clears the reference.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                statusText.setText(cacheState.getDescription(this));
            } else {
                statusText.setText("");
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

    private void updatePlayPauseViews(boolean isPlaying) {
        // The play and pause buttons swap visibility, and the shared buttons area gets the
        // matching listener. While playing, a tap there pauses; otherwise it plays in the
        // preferred mode.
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void resetProgress() {
        // Zeroes both the bar and the time label. restoreProgress can then put a saved position
        // back.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private int getSeekPosition() {
        // Milliseconds from the seek bar, or 0 when the layout has none.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setTotalTime(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private boolean isCurrentUri(String uri) {
        // Null or empty never matches. When no item is displayed, getCurrentUri returns an empty
        // string, and no broadcast URI can match it.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private String getCurrentUri() {
        // Returns an empty string rather than null when there is no playlist or item, and cache
        // calls then receive that empty string.
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, on any track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentPlaying() {
        // Stricter than isPlaylistActive: the service must also be on the displayed track. It says
        // nothing about whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Runs on the UI thread through View.postDelayed. When the service is playing or paused on
     * this track, it copies the position to the bar and label. It reschedules itself every second
     * only while playing, so pausing, stopping, unbinding or onStop clearing seekBar each end the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isCurrentPlaylist = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrentPlaylist = true;
                }
                if (isCurrentPlaylist
                        && audioService.currentTrackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Schedule the next update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopTimeBlink() {
        // Leaves the time label visible after stopping. It does nothing before the label has been
        // looked up.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }


    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so successive ticks alternate the label
     * between visible and invisible. INVISIBLE keeps the label's space, so the layout does not
     * shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void restoreProgress(String fromUri) {
        // Applies only a positive saved position, and needs both the cache service and the seek
        // bar; otherwise the display is left as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(fromUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void updateGotoTrackItem() {
        // Shown when the service is bound, a track is displayed, the service holds this playlist
        // and the playlist's current index differs from trackIndex. The menu is invalidated only
        // on an actual change, avoiding a rebuild on every call.
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (!isCurrentTrack()) {
                        newVisibility = true;
                    }
                }
            }

            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index, not the service's currentTrackIndex that
        // isCurrentPlaying compares.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void updateMenuItems() {
        // Download shows for a remote, undownloaded item that canDownload allows. Cancel shows for
        // a remote, undownloaded item in DOWNLOADING, and delete for any downloaded file. Without
        // the cache service or a playlist, all three are hidden. The menu is invalidated only if
        // some visibility actually changed.
        boolean showInvalidate = false;

        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showDownload = false;
            if (currentItem != null && currentItem.isRemote()) {
                showDownload = !cacheService.isDownloaded(currentUri);
            }

            // Show download if we have a remote audio file that isn't already downloaded and is not currently downloading
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = showDownload && canDownload(currentUri);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    showInvalidate = true;
                }
            }

            // Show cancel download if downloading
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = showDownload && isDownloading(currentUri);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    showInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = cacheService.isDownloaded(getCurrentUri());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    showInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    showInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    showInvalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    showInvalidate = true;
                }
            }
        }

        if (showInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as in onStart, see the new extras. A
        // playlist from the manager replaces the current one only if it is present, and a
        // TRACK_INDEX of -1 keeps the displayed track.
        if (intent != null) {
            setIntent(intent);

            Playlist tempPlaylist = Podcast7799_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
                playlist = tempPlaylist;
            }

            int row = intent.getIntExtra("TRACK_INDEX", -1);
            if (row != -1) {
                showTrack(row);
            }
        }
    }

    private boolean canDownload(String uri) {
        // False while the cache service is unbound. Otherwise any state except QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING allows a download; NONE, CANCELLED and PAUSED all
        // return true.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);
        return !(state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.DOWNLOADED
                || state == CacheItem.CacheState.PLAYING);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isDownloading(String fromUri) {
        // Only DOWNLOADING counts, so a queued download returns false here.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        // Also counts QUEUED, so a download that has not started yet can still be cancelled.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private CacheItem.CacheState getCacheStatus(String fromUri) {
        // Returns NONE for every URI while the cache service is unbound.
        return cacheService != null ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    private void refreshCacheStatus(String fromUri) {
        // Shows the cache's state for the URI. It does nothing while the cache service is unbound.
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(fromUri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Handler class for intents sent by the Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts. STATE_CHANGED acts only when it is for player type 2 and
         * this screen has a playlist whose current index is the displayed track. The broadcast's
         * CURRENT_ITEM must also be isSameAs that playlist's current item. Any other STATE_CHANGED
         * shows this episode as not playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int streamType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem pCurrentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                CacheItem.CacheState cacheState;
                if (streamType == 2
                                && playlist != null
                                && pCurrentItem != null
                                && playlist.getCurrentIndex() == trackIndex
                                && pCurrentItem.isSameAs(playlist.getCurrentItem())) {
                    // STATE must be the name of an AudioService.PlaybackState constant.
                    // Enum.valueOf throws for any other name and for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);

                    updatePlayPauseViews(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();

                        stopTimeBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean cached = false;
                                if (cacheService != null) {
                                    cached = cacheService.isDownloaded(currentItem.uri);
                                }
                                if (!cached) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }

                    showCacheStatus(cacheState);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // The goto current track item is re-evaluated when playback of this track
                        // starts.
                        updateGotoTrackItem();
                    }
                } else {
                    // The service is on another track or playlist. The controls show play, the
                    // time label stops blinking and the bar returns to zero.
                    resetProgress();
                    updatePlayPauseViews(false);
                    stopTimeBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE is compared with the displayed URI. The position, in milliseconds, updates
                // the bar and label and is stored as this episode's saved progress.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentUri(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // Update the seek bar
                        seekBar.setProgress(position);

                        // Show the current time
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track only when the service holds this
                // playlist and the index differs from the displayed one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Show the error status
                if (audioService != null) {
                    // The error status is shown only while the service is bound.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handler class for intents sent by the FileDownloader service
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every handled action first requires a non-empty FROM_URI equal to the displayed
         * episode's URI, so events for other files are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = null;

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore progress if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                // With a known total, the status shows bytes of total, and the progress bar uses
                // toProgressUnits for both values and hides once progress reaches the total. With
                // a total of 0 only the byte count is shown, and the bar is left as it is.
                if (totalBytes > 0) {
                    showStatusText(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                    int progressValue = TimeFormatter.toProgressUnits(progress);
                    int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalValue);
                        downloadProgress.setProgress(progressValue);
                        downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                    }
                } else {
                    showStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }

                // Download state affects which menu items show, so they are rechecked on every
                // progress event.
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                showCacheStatus(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                // A non-empty ERROR_MESSAGE is shown through the error_message string. Otherwise
                // the generic ERROR status text is used.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }

                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Handler class for intents sent by the AudioCache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles cache service events. LOADED refreshes the menus only for the two cache file
         * names this screen loads. The other actions need a non-empty FROM_URI, or FILE for
         * STATUS_CHANGE, that matches the displayed episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7799_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Only update for the currently displayed file
                if (fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                // Hide the download progress and update menu items to reflect new state
                hideDownloadProgress();
                updateMenuItems();

                // The DOWNLOADED label is shown even when an ALREADY_IN_CACHE broadcast led to
                // this branch.
                showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                // Save the position and status in the cache
                if (fromUri != null && cacheService != null && playlist != null) {
                    // -1 means the service is not on this track. In that case only the status is
                    // stored.
                    int pos = -1;
                    if (isCurrentPlaying()) {
                        pos = audioService.getPosition();
                    }

                    if (pos != -1) {
                        // Stores the live position together with the new state in one call.
                        cacheService.setProgressAndState(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                // The deleted message stays for 4500 ms. After that the label is rebuilt from the
                // service's playing or paused state, or failing that from the cache state, and the
                // menus are refreshed.
                showStatusText(context.getString(R.string.status_deleted));

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    showCacheStatus(CacheItem.CacheState.PAUSED);
                                } else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentUri()));
                                    }
                                }
                            } else {
                                if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentUri()));
                                }
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }

                Toast.makeText(Podcast7799_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }

                updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignore if it isn't for the currently displayed file
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }

                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                if (stateName != null) {
                    // STATUS must be the name of a CacheItem.CacheState constant, and valueOf
                    // throws for anything else. A missing STATUS is skipped.
                    CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                    showCacheStatus(state);
                    updateMenuItems();
                }
            }
        }
    }
}
