/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart picks the playlist and track and binds the playback
 * service and the audio cache service. It also registers three local broadcast receivers, and
 * onStop saves the cache and undoes all of this. showTrack fills the views for trackIndex, and
 * playback state reaches the screen both by asking the bound service (updateSeekBar,
 * syncPlaybackState) and through broadcasts. Most playback updates apply only when the service
 * holds the same playlist and its current index equals trackIndex. Seek positions are stored per
 * URI in the cache service, so the episode can resume from where it was left.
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

public class Podcast_1625866274_06fb857991_Episode extends MivorioActivity {
    /**
     * Shared by every instance of this screen; its only use is the reachability check in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it from the activity list; showTrack puts it into the
     * analytics category name.
     */
    int podcastId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Nothing in this class assigns it after the initializer, so onCreateOptionsMenu keeps and
     * styles the share item rather than removing it.
     */
    private boolean showShareOption = true;
    private int toolbarColor;

    /**
     * Static switch that gates the download entries in both the context menu and the options menu;
     * when false, neither menu offers Download.
     */
    private static boolean downloadEnabled = true;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * True once the cache service connection has delivered a binder; onStop uses it with
     * cacheBindRequested to decide whether an unbind is owed.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * while the bind is still pending does not bind again.
     */
    private boolean cacheBindRequested;

    private MenuItem downloadItem;
    private ProgressBar downloadProgress;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same role as cacheBindRequested for the playback service; startAudioService also sets it
     * when it performs the bind itself.
     */
    private boolean audioBindRequested;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Either the list published by the playlist manager or, when the service already holds the
     * same list, the service's own instance, so its current index follows the service.
     */
    private Playlist playlist;

    private MenuItem cancelDownloadItem;
    /**
     * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
     * text.
     */
    private boolean blinkVisible;

    /**
     * Stays -1 until showTrack accepts an index; it is saved under "Track" and compared with the
     * service's currentTrackIndex throughout.
     */
    private int trackIndex = -1;
    private TextView statusText;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private TextView timeTotal;
    /**
     * True only between a successful onServiceConnected with a live service reference and either a
     * disconnect or onStop.
     */
    private boolean serviceBound;

    /**
     * Starts as STREAM and is replaced on every onStart by the user's default play mode, so a
     * preference change takes effect when the screen returns.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Posts the delayed status restore after a cached file is deleted; it runs on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for controls and text, kept until applyControlColor replaces it with a theme or swatch
     * colour.
     */
    private int controlColor = -536870913;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one can navigate up to, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks the bar up lazily because onStop clears the field, so the first use after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * NONE counts as no information, so the fallback wins. With no cache service, or with the
     * cache reporting NONE, a call with PLAYING yields PLAYING. A cache state such as DOWNLOADED
     * is returned unchanged, so the status line shows the cache state ahead of the playback
     * default.
     */
    private CacheItem.CacheState getCacheStatusOrDefault(String file, CacheItem.CacheState defaultCacheState) {
        CacheItem.CacheState state = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getState(file);

        if (state == CacheItem.CacheState.NONE)
            state = defaultCacheState;

        return state;
    }

    /**
     * One shared instance, so updatePlayPauseButtons can swap the buttons view's listener between
     * play and pause by reference.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Starts playback in the user's default mode, the same path as context entry 15, then records
     * a Play analytics event.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Podcast_1625866274_06fb857991_Episode.this.playTrack(streamMode);
            Podcast_1625866274_06fb857991_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625866274_06fb857991");
        }

    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Pauses only when the service is on this track; pausePlayback checks that itself.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Podcast_1625866274_06fb857991_Episode.this.pausePlayback();
        }

    }

    /**
     * An argument of -1 means no explicit colour, so the toolbar theme attribute is resolved
     * instead. If that attribute cannot be resolved (id 0), the previous controlColor stays in
     * use. SRC_IN keeps each icon's shape and alpha but replaces its colour, and each view is
     * skipped when the layout lacks it.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                controlColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resID));
            }
        } else {
            controlColor = color;
        }

        ImageView playBtn = (ImageView)Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView) Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }

        TextView statusText = (TextView) Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(controlColor);
        }

        TextView totalTimeText = (TextView) Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(controlColor);
        }

        TextView trackText = (TextView) Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }

        TextView dateText = (TextView) Podcast_1625866274_06fb857991_Episode.this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(controlColor);
        }
    }

    /**
     * startService delivers the intent's action to the service on every call, while binding
     * happens once. When already bound, no onServiceConnected will follow, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!this.serviceBound) {
            this.audioBindRequested = true;
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Reconciles the service's playlist with this screen's playlist each time the binding is
     * established.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder rawBinder) {
            // The binder carries a reference to the service. If it no longer yields one, the
            // connection is ignored and serviceBound stays false.
            ServiceBinder rawServiceBinder = (ServiceBinder)rawBinder;
            audioService = (AudioService)rawServiceBinder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;

            updateSeekBar();

            // With a local playlist there are three outcomes. An empty service takes this list.
            // The same list makes this screen adopt the service's instance, so current indexes
            // agree. A different list replaces the service's only when the service is not
            // preparing, playing or paused. For example, while another podcast's list is Playing,
            // nothing changes, and isCurrentTrackPlaying stays false for this screen.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                           serviceList.playbackState != AudioService.PlaybackState.Playing &&
                           serviceList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track entry depends on the service's playlist, so the options
                // menu is rebuilt now that it is known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, the time text starts
                // blinking as it would after a Paused broadcast.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                // Without a local playlist, this screen adopts the service's list only when it
                // uses player type 2 and was created for this screen. That means its activity
                // class name matches exactly, or this class name contains the list's owner name.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {

                        // Check if the playlist corresponds to this class:
                        String className = Podcast_1625866274_06fb857991_Episode.this.getClass().getName();
                        if (className.equals(serviceList.activityClassName) ||
                            className.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }

                    }
                }
             }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Sets cacheBound before checking the reference, so onStop still unbinds even when the service
     * reference could not be obtained.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder rawServiceBinder = (ServiceBinder)rawBinder;
            audioCacheService = (AudioCacheService)rawServiceBinder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService == null)
                return;

            // After the service is connected, load the default cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Loads the podcast-specific cache file as well, after making the shared file current;
            // the service decides whether it is already loaded.
            audioCacheService.loadCacheFileIfNotMarked("Podcast_1625866274_06fb857991_cache.dat");

            if (playlist == null)
                return;

            // With no valid track yet, only the menu refresh at the end runs.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                updateCacheStatus(item.uri);

                // If the service is not yet running with this track, restore its seek position:
                boolean restore = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(serviceList) && audioService.currentTrackIndex == trackIndex)
                        restore = true;
                }
                // The stored position is applied only when the service is not already on this
                // track, because updateSeekBar has already shown the live position in that case.
                if (!restore)
                    restoreSeekProgress(item.uri);
            }

            // Download, cancel and delete visibility all depend on cache state, which is only now
            // available.
            updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Leaves the time text visible, so stopping in the middle of a hidden phase does not leave it
     * blank.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick alternates the visibility of the current-time text; the timer decides when ticks
     * happen.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Polls the service once a second. It reposts itself on the seek bar only while the service is
     * playing, so pausing, stopping or unbinding ends the loop on the next tick. The bar is moved
     * only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                return;

            boolean restore = false;
            if (playlist != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList) && audioService.currentTrackIndex == trackIndex)
                    restore = true;
            }

            if (restore) {
                int position = audioService.getPosition();
                // A zero or negative position shows "0:00" rather than a formatted time.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Minimal we can do here is to get the local broadcast manager:
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1625866274_06fb857991_activity_title);

        // --- Begin audio control buttons ---

        ViewStub buttons = (ViewStub)findViewById(R.id.music_controls);
        if (buttons != null)
        {
            buttons.setLayoutResource(R.layout.episode_controls);
            buttons.setInflatedId(ViewStub.NO_ID);
            View buttonsView = buttons.inflate();
            if (buttonsView == null)
                buttons.setVisibility(View.GONE);
        }

        // Each control is registered for a context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        this.playButton = (ImageButton)findViewById(R.id.play);

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        this.buttonsView = findViewById(R.id.buttons);
        if (this.buttonsView != null)
            this.registerForContextMenu(this.buttonsView);
        // --- End audio control buttons ---

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991");
        }

        // getInt returns 0 when "Track" is absent, so a bundle without it selects the first track.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // Falls back to the TRACK_INDEX extra when no track was restored. An index of -1 or out of
        // range leaves trackIndex unchanged, because showTrack rejects it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1625866274_06fb857991_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads the banner into the content ad area; onDelayedAdLoad loads it again later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyControlColor take the colour from the toolbar theme until a swatch
        // arrives.
        applyControlColor(-1);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base activity, which decides when to call it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return  true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner once the base activity signals that delayed ad loading may proceed.
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //region Core Activity lifecycle
    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling views after the screen is gone.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, for example in onStart, see the new extras. The
        // shared playlist replaces the local one only when it exists, and -1 keeps the current
        // track.
        if (intent != null) {
            // Ensure the intent is completely set on new intent calls
            this.setIntent(intent);

            Playlist sharedPlaylist = Podcast_1625866274_06fb857991_PlaylistManager.getCurrentPlaylist();
            if (sharedPlaylist != null)
                this.playlist = sharedPlaylist;
            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1)
                showTrack(idx);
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
        // Saved so that onCreate can show the same episode after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters: playlist and track first, then the play-mode preference, the two service
        // binds, the receivers and a final seek-bar refresh. Anything that needs a service is
        // refreshed again by the connection callbacks.
        super.onStart();

        if (playlist == null)
            playlist = Podcast_1625866274_06fb857991_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A track already chosen on this instance takes precedence over the TRACK_INDEX extra.
            int index = this.trackIndex != -1 ? this.trackIndex : -1;
            if (index != -1) {
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only binds; BIND_AUTO_CREATE creates the service for the binding. Playback begins later
        // when startAudioService sends a PLAY intent.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When the binding is already in place, the cache files are simply reloaded.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast_1625866274_06fb857991_cache.dat");
        }

        // Each receiver is registered once per start. onStop unregisters it and clears the field,
        // which lets the next onStart register a fresh one.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();

            if (this.fileDownloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
        }

        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();

            if (this.audioCacheReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
        }

        // Seek bar and buttons reflect whatever service is already bound; a later connection
        // repeats this.
        updateSeekBar();
    }

    /**
     * Chooses between two sources. When the service is prepared and on this track, the maximum,
     * position, total time and play/pause buttons come from it, and the once-a-second updater
     * starts if it is playing. Otherwise the bar shows the position stored for this URI in the
     * cache service, and the maximum set by showTrack stays. For example, a live duration of
     * 180000 ms and position 45000 set max 180000 and progress 45000.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a service, neither the listener nor the buttons are touched; a later call after
        // binding installs them.
        if (seekBar == null || audioService == null)
            return;

        boolean restore = false;
        if (playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList) && audioService.currentTrackIndex == trackIndex)
                restore = true;
        }

        if (audioService.isPrepared() && restore) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Update the progress.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            AudioItem item = this.playlist != null ? this.playlist.getItem(trackIndex) : null;
            if (this.audioCacheService != null && item != null) {
                int position = this.audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Reacts only to user drags. It seeks the service only when the service is on this track,
        // but it stores the new position in the cache either way. A later play then starts there
        // through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null)
                {
                    boolean restore = false;
                    if (playlist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(serviceList) && audioService.currentTrackIndex == trackIndex)
                            restore = true;
                    }
                    if (restore) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is on this track and playing; for any other
        // list or track, the play button shows.
        boolean isPlaying = restore ? audioService.isPlaying() : false;
        updatePlayPauseButtons(isPlaying);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved first, while the cache service reference is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds only when a bind was requested, since unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (this.serviceBound || this.audioBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (this.cacheBound || this.cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // Cleared so the views are looked up again after the next start.
        this.statusText = null;
        this.seekBar = null;
    }
//endregion Core Activity lifecycle

//region AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // A state change counts only for player type 2 when the list's current index is
                // this track and the broadcast item is that same item. Any other state change
                // resets this screen to its idle look.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState, since valueOf throws
                    // for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            stopBlink();
                            setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                            break;
                        case Paused:
                            startBlink();
                            setStatusText(CacheItem.CacheState.PAUSED);
                            break;
                        case Stopped:
                            resetSeekBar();
                            stopBlink();
                            setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                            break;
                        case Preparing:
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()) {
                                    boolean cached = audioCacheService == null ? false : audioCacheService.isDownloaded(item.uri);
                                    if (!cached) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Playing can move the service to a different track than the one shown, so the
                    // goto entry is rechecked.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updateGotoCurrentTrackItem();
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Only positions for the shown file move the bar; each one is also stored as that
                // file's saved progress.
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this broadcast.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

                // Shadows the field. The screen follows the service to its new track only when the
                // service's playlist is this one and the index differs from the one shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1625866274_06fb857991_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Shown only while bound; the broadcast carries no file, so it is not matched to
                // the shown track.
                if (Podcast_1625866274_06fb857991_Episode.this.audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
//endregion AudioService

//region Cache Service

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (file != null &&
                    ( file.equals("audio_cache.dat") ||
                        file.equals("Podcast_1625866274_06fb857991_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // The downloaded state is shown first, then stored with the position.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks an audio service that is not on this track. Then only the status is saved, and
                        // the stored position is left as it was.
                        int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Shows the deleted message for 4500 ms. It then puts back a status derived
                    // from the current state: playing or paused from the service when bound,
                    // otherwise the cache state of the shown file.
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                updateMenuItems();
                            }
                        }, 4500);

                    Toast.makeText(Podcast_1625866274_06fb857991_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Reads the FILE extra rather than FROM_URI; the STATUS extra must name a
                // CacheState, or valueOf throws.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUrl())) {
                    String sstatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (sstatus != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(sstatus);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
//endregion Cache Service

    //region Service downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUrl())) {
                    long downloaded  = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                    // A known total gives a byte-count message and a progress bar in progress
                    // units. An unknown total, sent as 0, gives a downloaded-bytes message only,
                    // and the bar is left as it was.
                    if (totalSize > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloaded, totalSize,
                                                         context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(downloaded);
                        int total = TimeFormatter.toProgressUnits(totalSize);
                        showDownloadProgress(progress, total);
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, downloaded,
                                                         context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
//endregion Service downloader

    private void playTrack(PlayerType playerType) {
        if (this.playlist == null)
            return;

        if (!this.playlist.isValidIndex(trackIndex))
            return;

        // Hands this playlist to the service before any PLAY intent, so the TRACK_INDEX extra
        // refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        String url = item.uri;
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
            if (audioCacheService != null)
                audioCacheService.setProgress(url, seekPos);
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            // Remote items depend on cache state, so without the cache service only an error toast
            // is shown.
            if (audioCacheService == null) {
                Toast.makeText(Podcast_1625866274_06fb857991_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else {
                boolean cached = audioCacheService.isDownloaded(url);

                if (cached) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(url, seekPos);
                    // Shows STREAMING when the service's current item is this file and it is
                    // streaming; otherwise PLAYING.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(url, seekPos);
                    // The mirror case: PLAYING when the service is already playing this file from
                    // a local copy, otherwise STREAMING.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(intent);
                } else if (canDownload(url)) {
                   if (url == null || url.length() <= 0)
                       return;

                    if (StorageUtils.isExternalStorageAvailable()) {
                        int seekPos = getSeekPosition();
                        audioCacheService.setProgress(url, seekPos);
                        // The true flag is passed along for this play-triggered download; a false
                        // result means the cache service did not start it.
                        if (!audioCacheService.download(url, true))
                            Toast.makeText(Podcast_1625866274_06fb857991_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Podcast_1625866274_06fb857991_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause when both exist. The surrounding buttons view performs
     * the action of the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);

        if (this.buttonsView != null)
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (this.playButton != null) {
           this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    //region Utility
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 &&
               file.equals(getCurrentFileUrl());
    }

    /**
     * Disallows a new download while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
     * without a cache service. Every other state allows one, including NONE, STREAMING, PAUSED,
     * CANCELLED and ERROR.
     */
    private boolean canDownload(String url) {
        if (this.audioCacheService == null)
            return false;

        CacheItem.CacheState status = this.audioCacheService.getState(url);
        if (status == CacheItem.CacheState.QUEUED)
            return false;
        if (status == CacheItem.CacheState.DOWNLOADING)
            return false;
        if (status == CacheItem.CacheState.DOWNLOADED)
            return false;
        if (status == CacheItem.CacheState.PLAYING)
            return false;
        return true;
    }

    private boolean isDownloading(String url) {
        if (this.audioCacheService == null)
            return false;

        CacheItem.CacheState status = this.audioCacheService.getState(url);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The menus use this wider test for the cancel entry, while updateMenuItems uses
     * isDownloading, so a queued file gets its cancel entry only after the menu is prepared again.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (this.audioCacheService == null)
            return false;
        CacheItem.CacheState status = this.audioCacheService.getState(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private CacheItem.CacheState getCacheStatus(String url) {
        return this.audioCacheService != null ? audioCacheService.getState(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Compares the local list's current index only; it does not consult the service.
     */
    private boolean isOnCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist, whatever track it is on; isCurrentTrackPlaying
     * also requires the service's track to be the shown one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }
    //endregion Utility

    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem searchItem = menu.findItem(id);
        if (searchItem == null) {
            menu.add(Menu.NONE, /* groupId */
                    id, /* itemId */
                    Menu.NONE, /* order */
                    title/* item title */);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The ids handled here are the ones onCreateContextMenu adds; any other id goes to the
        // base class.
        switch (item.getItemId()) {
            case 14: // Stream
            {
                PlayerType playerType = PlayerType.STREAM;
                playTrack(playerType);

                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625866274_06fb857991");
                return true;
            }

            case 15: // Play
            {
                PlayerType playerType = streamMode;
                playTrack(playerType);

                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625866274_06fb857991");
                return true;
            }

            case 11: // Download and play
            {
                if (this.playlist == null)
                    return true;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;
                // A fresh request code keeps this pending intent from replacing one created for
                // another download. When unbound, the same URI, autoplay flag and pending intent
                // travel as extras of a DOWNLOAD intent.
                int eventId = RequestCodes.next();
                PendingIntent intent = Podcast_1625866274_06fb857991.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, eventId);
                if (this.audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true, intent);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
                    startService(cacheIntent);
                }

                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625866274_06fb857991");
                return true;
            }

            case 12: // Download
                if (this.audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case 13: // Cancel download
                if (this.audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 16: // Pause
                // Pause applies only when the service is on this track.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17: // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // Rewinds the service and clears the saved progress of the list's current item,
                // which is the one the service plays. The bar moves only when that item is the
                // shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && this.playlist != null) {
                        AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu each time it opens. Without the cache service or a playlist, only
     * the header appears. For a remote item that is not cached and has state NONE while nothing
     * plays, the entries are Download and play, Download and Stream, with no Play entry.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService == null || this.playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // Download options only apply to remote items that aren't cached yet.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
            if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play /* Download and play */);
                addMenuItem(menu, 12, R.string.audio_context_menu_download /* Download */);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download /* Cancel download */);
            }

            CacheItem.CacheState status = getCacheStatus(getCurrentFileUrl());
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean showStream = status != CacheItem.CacheState.STREAMING &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING &&
                    status != CacheItem.CacheState.PAUSED;

            if(showStream)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream /* Stream */);

            if(isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause /* Pause */);

            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop /* Stop */);

        } else {
            // With no service, isCurrentTrackPlaying is false, so Play is always added.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play /* Play */);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play /* Play */);
                if(isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause /* Pause */);
                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop /* Stop */);
            }
        }

        // Rewind depends on the bar's progress, which may come from a saved position even when
        // nothing plays.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind /* Rewind */);
        }

        // Delete is offered for any downloaded file, whether remote or not.
        boolean canDelete = audioCacheService.isDownloaded(getCurrentFileUrl());

        if (canDelete)
            addMenuItem(menu, 19, R.string.audio_context_menu_delete /* Delete */);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the entries that later code shows or hides, so their visibility can
        // change without a fresh inflation.
        MenuInflater optionsMenuInflater = getMenuInflater();

        optionsMenuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);

        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);

        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(optionsMenuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track shows only when the service holds this playlist and its current index
        // is set and differs from the shown track.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && audioService != null) {
                boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(active && current != -1 && current != trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String url = this.getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            // Download and cancel apply only to remote items that are not yet cached; delete
            // depends only on a cached copy existing.
            boolean showDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(url);

            if (this.downloadItem != null)
                this.downloadItem.setVisible(showDownload && canDownload(url));
            if (this.cancelDownloadItem != null)
                this.cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(url));
            if (this.deleteItem != null)
                this.deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
        } else {
            if (this.downloadItem != null)
                this.downloadItem.setVisible(false);
            if (this.cancelDownloadItem != null)
                this.cancelDownloadItem.setVisible(false);
            if (this.deleteItem != null)
                this.deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent newIntent = null;
        // Share and preferences only prepare an intent that is started after the switch; the other
        // handled entries act and return true.
        switch (item.getItemId()) {
            case R.id.share:
                String songName = "";
                // Falls back to the screen title. With a playlist but no item for the track, the
                // name becomes an empty string.
                String albumName = super.getTitle().toString();

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        songName = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri" from whichever parts exist. For
                        // example, a title, an artist and a parseable date with no album give
                        // "title (artist, date) uri". A date that does not parse adds nothing, and
                        // an item with no metadata gives "title uri".
                        if (hasArtist || hasAlbum || hasDate) {
                            songName += " (";

                            if (hasArtist) {
                                songName += artist;
                                if (hasAlbum) {
                                    songName += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        songName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                songName += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        songName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    songName += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL |
                                                                         DateUtils.FORMAT_SHOW_DATE);
                            }

                            songName += ")";
                        }
                        songName += " " + audioItem.uri;
                    }
                    albumName = songName;
                }

                newIntent = new Intent(android.content.Intent.ACTION_SEND);
                newIntent.setType("text/plain");

                newIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumName));
                break;

            case R.id.preferences:
                newIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    newIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(newIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && this.playlist != null) {
                        AudioItem current = this.playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            case R.id.goto_current_track:
                {
                    int msg = R.string.no_current_track;
                    if (this.playlist != null)
                    {
                        int index = this.playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            showTrack(index);
                            return true;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                return true;
        }

        // Only share and preferences reach this point with an intent; any unhandled id goes to the
        // base class.
        if(newIntent != null)
        {
            startActivity(newIntent);
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * intent is sent, so the stored state is already set when the service's broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean restore = false;
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList) && audioService.currentTrackIndex == trackIndex)
                restore = true;
            if (restore) {
                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

                Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1625866274_06fb857991_activity_title);
    }

    /**
     * Milliseconds on the bar, used as SEEK_TO; 0 when the bar is missing.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Only a positive stored position moves the bar, so a zero leaves whatever reset or live value
     * is already there.
     */
    private void restoreSeekProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null)
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Hides itself once complete: 50 of 100 stays visible, while 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int total) {
        if (this.downloadProgress == null)
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(total);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(url);
            setStatusText(status);
        }
    }

    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own description.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY ? "" : status.getDescription(this));
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotal == null)
            timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        // A swatch colour of -1 leaves both backgrounds unchanged. The control colour is passed on
        // as received, so -1 there falls back to the toolbar theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);

        }

        applyControlColor(controlColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether up-navigation is possible is decided by the shared checker with the "material"
        // key.
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Visibility is set and the menu invalidated only when the value changes, which avoids a
     * rebuild on every Playing broadcast.
     */
    private void updateGotoCurrentTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean isVisible = this.gotoCurrentTrackItem.isVisible();
            boolean visible = audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (isVisible != visible) {
                this.gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Collects all visibility changes first and invalidates the menu once at the end, and only
     * when at least one entry changed.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;
        if (this.audioCacheService == null || this.playlist == null)
        {
            if (this.downloadItem != null &&
                    this.downloadItem.isVisible()) {
                needsUpdate = true;
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null &&
                    this.cancelDownloadItem.isVisible()) {
                needsUpdate = true;
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null &&
                    this.deleteItem.isVisible()) {
                needsUpdate = true;
                this.deleteItem.setVisible(false);
            }
        } else {
            String url = this.getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            boolean showDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(url);

            if (this.downloadItem != null)
            {
                boolean isVisible = this.downloadItem.isVisible();
                boolean visible = showDownload && canDownload(url);
                if (isVisible != visible) {
                    needsUpdate = true;
                    this.downloadItem.setVisible(visible);
                }
            }
            if (this.cancelDownloadItem != null)
            {
                boolean isVisible = this.cancelDownloadItem.isVisible();
                boolean visible = showDownload && isDownloading(url);
                if (isVisible != visible) {
                    needsUpdate = true;
                    this.cancelDownloadItem.setVisible(visible);
                }
            }
            if (this.deleteItem != null)
            {
                boolean isVisible = this.deleteItem.isVisible();
                boolean visible = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (isVisible != visible) {
                    needsUpdate = true;
                    this.deleteItem.setVisible(visible);
                }
            }
        }

        if (needsUpdate)
            supportInvalidateOptionsMenu();
    }

    /**
     * An index with no item is ignored and trackIndex keeps its previous value; otherwise every
     * episode view is refilled for the new track.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist == null)
            return;

        AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String itemTitle = item.title;
        String itemDescription = item.description;

        String date = "";
        // A parseable date is shown relative to now, abbreviated to the minute. A date that does
        // not parse is shown as given, and an empty one hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView title = (TextView)findViewById(R.id.title_text);
        if (title != null) {
            title.setText(itemTitle);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
            // Shown one-based: index 0 in a list of 12 passes 1 and 12 to the "x of y" string.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (track != null)
            {
                track.setText(trackText);
                track.setVisibility(View.VISIBLE);
            }
        } else {
            if (track != null) {
                track.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView description = (TextView)findViewById(R.id.description_text);
        if (description != null) {
            if (itemDescription == null)
                itemDescription = getString(R.string.no_description);
            description.setText(itemDescription);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (item.artist != null && item.artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(item.artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        updateCacheStatus(item.uri);

        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is in seconds while the bar is in milliseconds, so 1800 seconds gives a maximum
        // of 1800000. A duration of zero leaves the previous maximum and total text.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // The bar is reset, then the saved position is applied. syncPlaybackState may then replace
        // it with the live one when the service is playing.
        resetSeekBar();
        restoreSeekProgress(item.uri);

        // Both depend on trackIndex, which has just changed.
        updateGotoCurrentTrackItem();
        updateMenuItems();

        syncPlaybackState();

        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", itemTitle);
    }

    /**
     * Pulls the service state for the shown track and applies it as a STATE_CHANGED broadcast
     * would. The one difference is that Stopped also reapplies the saved position. When the
     * service is on another track or list, only the buttons and the blink are reset.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean ourTrack = isCurrentTrackPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();

                setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                restoreSeekProgress(getCurrentFileUrl());
                stopBlink();

                setStatusText(getCacheStatusOrDefault(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean cached = audioCacheService == null ? false : audioCacheService.isDownloaded(item.uri);
                        if (!cached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00" but leaves the maximum and total time as they were.
     */
    private void resetSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
}
