/*
 * Shows one episode of a podcast playlist and controls its playback and offline download. onStart
 * binds AudioService for playback and AudioCacheService for downloads and saved positions, and
 * onStop unbinds both. Through LocalBroadcastManager it receives player, downloader and cache
 * broadcasts and acts only on those whose URI or track matches the track at trackIndex. showTrack
 * fills the header views, restores the saved seek position and then syncs the buttons, status text
 * and seek bar with the service. playWithMode chooses between playing a local or cached file,
 * streaming, and downloading before playing. The playlist, trackIndex and both nullable service
 * references are shared by all of these paths, so each handler checks them before use.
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

public class Podcast12449_Episode extends MivorioActivity {
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. It stops onStart
     * from binding twice, and it lets onStop unbind a connection that is still pending.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Becomes true only once onServiceConnected has received a non-null service.
     * launchAudioService uses it to decide between binding and just refreshing the seek bar.
     */
    private boolean audioServiceBound;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Plays the same role for the cache connection that audioBindRequested plays for the audio
     * connection: it covers the time between bindService and onServiceConnected.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown on this screen. When the service already holds an equal playlist, this
     * field is replaced by the service's own instance, so getCurrentIndex read here follows the
     * service's position.
     */
    private Playlist playlist;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * A value of -1 means it has not been looked up yet. onCreate resolves it once, and showTrack
     * uses it to build the analytics category name.
     */
    int episodeId = -1;
    /**
     * A value of -1 means no track is shown. Only showTrack assigns it, and only for an index the
     * playlist resolves to an item. getCurrentUri and every cache lookup on this screen are keyed
     * through it.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * This field is static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * This field is static and starts as true. It gates the download entries in both the context
     * menu and onPrepareOptionsMenu; updateMenuItems does not consult it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Starts as STREAM and is overwritten from preferences on every onStart. The play button
     * passes it to playWithMode; context item 14 bypasses it and always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that replaces the "deleted" message after a cached file is
     * removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the tint used for the controls and text. It keeps this initial value until
     * applyToolbarColor resolves a color from the theme or from the toolbar swatch.
     */
    private int textColor = -536870913;
    /**
     * Decides whether the next blink tick shows or hides the current-time text.
     */
    private boolean blinkState;
    private int toolbarColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * On connection, the screen's playlist is reconciled with whatever the service is already
     * holding. If this screen has no playlist of its own, it adopts the service's playlist when
     * that playlist belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If get() returns null, the method
            // exits without marking the service as bound, and audioService stays null.
            Podcast12449_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast12449_Episode.this.audioService == null) {
                return;
            }
            Podcast12449_Episode.this.audioServiceBound = true;
            // The seek bar can only read the duration and position once the service reference
            // exists, so it is set up here rather than waiting for the next onStart.
            Podcast12449_Episode.this.setupSeekBar();
            if (Podcast12449_Episode.this.playlist != null) {
                Playlist currentPlaylist = Podcast12449_Episode.this.audioService.getPlaylist();
                // An empty or absent playlist on the service means nothing is queued. The screen's
                // playlist is handed over with player type 2, the same type that onStart binds
                // with and that the receiver filters on.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Podcast12449_Episode.this.audioService.setPlaylist(Podcast12449_Episode.this.playlist);
                    Podcast12449_Episode.this.audioService.playerType = 2;
                } else if (Podcast12449_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
                    Podcast12449_Episode.this.playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    Podcast12449_Episode.this.audioService.setPlaylist(Podcast12449_Episode.this.playlist);
                    Podcast12449_Episode.this.audioService.playerType = 2;
                }
                Podcast12449_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the track this screen shows, the current-time text
                // starts blinking. The playlist index and the service's current item must both
                // match before blinking starts.
                if (Podcast12449_Episode.this.audioService != null && Podcast12449_Episode.this.playlist.getCurrentIndex() == Podcast12449_Episode.this.trackIndex && Podcast12449_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast12449_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast12449_Episode.this.audioService.getCurrentItem())) {
                        Podcast12449_Episode.this.startBlinking();
                        return;
                    }
                    return;
                }
                return;
            }
            // Without a playlist of its own, the screen takes over the service's playlist if it is
            // non-empty, was started with player type 2, and names this activity's class or has an
            // owner name contained in the class name. It then shows the playlist's current track.
            Playlist currentPlaylist = Podcast12449_Episode.this.audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.size() > 0 && Podcast12449_Episode.this.audioService.getPlayerType() == 2) {
                String thisClassName = Podcast12449_Episode.this.getClass().getName();
                if (thisClassName.equals(currentPlaylist.activityClassName) || thisClassName.contains(currentPlaylist.ownerName)) {
                    Podcast12449_Episode.this.playlist = currentPlaylist;
                    Podcast12449_Episode.this.showTrack(Podcast12449_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The reference is dropped, but audioBindRequested stays set, so onStop still calls
            // unbindService for this connection.
            Podcast12449_Episode.this.audioServiceBound = false;
            Podcast12449_Episode.this.audioService = null;
        }
    };
    private boolean cacheBound;
    /**
     * Points the cache service at this podcast's files. It then refreshes the status, the saved
     * position and the menu items for the track that is shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast12449_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set before the null check, so onStop unbinds even when the binder
            // yielded no service.
            Podcast12449_Episode.this.cacheBound = true;
            if (Podcast12449_Episode.this.audioCacheService != null) {
                // The same two calls run in onStart when the cache is already bound. Together they
                // select the shared cache file and request this podcast's own cache file.
                Podcast12449_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast12449_Episode.this.audioCacheService.loadCacheFileIfNotMarked("Podcast12449_cache.dat");
                if (Podcast12449_Episode.this.playlist != null) {
                    AudioItem item = Podcast12449_Episode.this.playlist.getItem(Podcast12449_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast12449_Episode.this.updateCacheStatus(item.uri);
                        boolean filesIsSame = false;
                        // The saved position is restored only when the service is not on this
                        // track. When it is, setupSeekBar and progressUpdater read the live
                        // position from the service instead.
                        if (Podcast12449_Episode.this.audioService != null && Podcast12449_Episode.this.playlist.isSamePlaylist(Podcast12449_Episode.this.audioService.getPlaylist()) && Podcast12449_Episode.this.audioService.currentTrackIndex == Podcast12449_Episode.this.trackIndex) {
                            filesIsSame = true;
                        }
                        if (!filesIsSame) {
                            Podcast12449_Episode.this.restoreSeekPosition(item.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which is only
                    // known once the cache service is available, so the menu is refreshed here.
                    Podcast12449_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast12449_Episode.this.cacheBound = false;
            Podcast12449_Episode.this.audioCacheService = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the view when blinkState is true and hides it when false, then flips
            // the flag, so consecutive runs alternate between visible and invisible.
            if (Podcast12449_Episode.this.currentTimeText != null) {
                Podcast12449_Episode.this.currentTimeText.setVisibility(Podcast12449_Episode.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Podcast12449_Episode.this.blinkState = !Podcast12449_Episode.this.blinkState;
            }
        }
    });
    /**
     * Redraws the seek bar and current time from the service's position. It re-posts itself every
     * 1000 ms on the seek bar only while the service is playing; when paused it draws once and
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast12449_Episode.this.seekBar != null && Podcast12449_Episode.this.audioService != null && (Podcast12449_Episode.this.audioService.isPlaying() || Podcast12449_Episode.this.audioService.isPaused())) {
                boolean filesIsSame = false;
                // The bar is only moved when the service is on the same playlist and at the same
                // index as this screen. Otherwise the bar would show another track's position.
                if (Podcast12449_Episode.this.playlist != null && Podcast12449_Episode.this.playlist.isSamePlaylist(Podcast12449_Episode.this.audioService.getPlaylist()) && Podcast12449_Episode.this.audioService.currentTrackIndex == Podcast12449_Episode.this.trackIndex) {
                    filesIsSame = true;
                }
                if (filesIsSame) {
                    int seekPosition = Podcast12449_Episode.this.audioService.getPosition();
                    // A position of zero or below is shown as 0:00 rather than being formatted.
                    if (seekPosition > 0) {
                        Podcast12449_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast12449_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        Podcast12449_Episode.this.seekBar.setProgress(0);
                        Podcast12449_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                // Rescheduling stops as soon as playback is no longer in the Playing state. A
                // later setupSeekBar call restarts the loop when playback resumes.
                if (Podcast12449_Episode.this.audioService.isPlaying()) {
                    Podcast12449_Episode.this.seekBar.postDelayed(Podcast12449_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up lazily. onStop clears the seekBar field, so the first call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's state for the URI, unless that state is NONE or the service is
     * unbound, in which case it returns the fallback. For example, DOWNLOADED with fallback
     * PLAYING returns DOWNLOADED, while NONE with fallback PLAYING returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getState(uri);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        return state != CacheItem.CacheState.NONE ? state : fallbackState;
    }

    private void applyToolbarColor(int textColor) {
        // A value of -1 means no color was supplied, so the color is taken from the toolbar theme
        // attribute. If that attribute does not resolve, its id is 0, and the previously stored
        // textColor is used unchanged.
        if (textColor == -1) {
            int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (index != 0) {
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, index));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with textColor, so the
            // play and pause icons match the text.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.textColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.textColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.textColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.textColor);
        }
    }

    /**
     * Starts playback using the mode from preferences, then records a play event for analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast12449_Episode.this.playWithMode(Podcast12449_Episode.this.playMode);
            Podcast12449_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12449");
        }
    }

    /**
     * pausePlayback sends the pause only when the service is on this screen's track, so tapping
     * pause for another track does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast12449_Episode.this.pausePlayback();
        }
    }

    /**
     * Handles player broadcasts. State changes for this track update the controls, position
     * changes move the bar and are saved to the cache, and track changes make the screen follow
     * the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                boolean sameItem = false;
                // The state applies to this screen only if the player type is 2, the playlist's
                // current index equals trackIndex, and the broadcast item equals the playlist's
                // current item. For example, a Playing broadcast for index 3 while index 5 is
                // shown fails the index check.
                if (playerType == 2 && Podcast12449_Episode.this.playlist != null && currentItem != null && Podcast12449_Episode.this.playlist.getCurrentIndex() == Podcast12449_Episode.this.trackIndex && currentItem.isSameAs(Podcast12449_Episode.this.playlist.getCurrentItem())) {
                    sameItem = true;
                }
                if (sameItem) {
                    // The state extra must be the exact name of a PlaybackState constant, because
                    // valueOf throws for null or for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                    Podcast12449_Episode.this.updatePlaybackState(state);
                    if (state == AudioService.PlaybackState.Playing) {
                        // Once playback has started, the playlist's current index may differ from
                        // the last time the goto item was shown, so its visibility is
                        // recalculated.
                        Podcast12449_Episode.this.updateGotoTrackItem();
                    }
                    return;
                }
                // A broadcast about another item or player type is shown as idle here: the bar at
                // 0:00, the play button visible and no blinking.
                Podcast12449_Episode.this.resetSeekBar();
                Podcast12449_Episode.this.updatePlayPauseButtons(false);
                Podcast12449_Episode.this.stopBlinking();
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Only positions for the shown URI are applied. The same position is also written
                // to the cache, so a later visit can restore it through restoreSeekPosition.
                if (Podcast12449_Episode.this.isCurrentItem(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (Podcast12449_Episode.this.getSeekBar() != null) {
                        Podcast12449_Episode.this.seekBar.setProgress(position);
                        Podcast12449_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (Podcast12449_Episode.this.audioCacheService != null) {
                        Podcast12449_Episode.this.audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen.
            } else {
                if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    // When the service moves to another index of this screen's active playlist,
                    // the screen shows that track. A missing extra gives -1, and showTrack ignores
                    // -1 because getItem finds no item for it.
                    int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                    if (index != Podcast12449_Episode.this.trackIndex && Podcast12449_Episode.this.isPlaylistActive()) {
                        Podcast12449_Episode.this.showTrack(index);
                        return;
                    }
                    return;
                }
                // Playback errors are only shown while the service is bound. The ERROR description
                // is written into the status text.
                if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action) && Podcast12449_Episode.this.audioService != null) {
                    Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects FileDownloader progress, cancellation and errors for the shown track in the status
     * text, the download progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                    // A known total gives an "x of y" message and a determinate bar; an unknown
                    // total of 0 gives only the downloaded byte count. Both counts pass through
                    // the same conversion, so max and progress stay in the same units. The bar
                    // hides once progress reaches the total.
                    if (max > 0) {
                        Podcast12449_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int totalInt = TimeFormatter.toProgressUnits(max);
                        if (Podcast12449_Episode.this.downloadProgress == null) {
                            Podcast12449_Episode.this.downloadProgress = (ProgressBar) Podcast12449_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast12449_Episode.this.downloadProgress != null) {
                            Podcast12449_Episode.this.downloadProgress.setMax(totalInt);
                            Podcast12449_Episode.this.downloadProgress.setProgress(progressInt);
                            Podcast12449_Episode.this.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast12449_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A download in progress changes which of the download, cancel and delete
                    // items apply, so the menu is refreshed on every progress tick.
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast12449_Episode.this.hideDownloadProgress();
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is inserted into the error format.
                    // Without one, the generic ERROR description is shown.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Podcast12449_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast12449_Episode.this.hideDownloadProgress();
                    Podcast12449_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Each action, except LOADED, is applied only when its
     * URI equals the shown track's URI, and each one ends by refreshing the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String filename;
            String fileState;
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two cache files that this screen selects when the cache
                // service connects.
                if (loadedFileName != null && (loadedFileName.equals("audio_cache.dat") || loadedFileName.equals("Podcast12449_cache.dat"))) {
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    Podcast12449_Episode.this.hideDownloadProgress();
                    Podcast12449_Episode.this.updateMenuItems();
                    Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // The download is stored together with the player's current position so that
                    // playback can resume there. When the player is not on this track, the
                    // position stays -1 and only the state is stored.
                    if (Podcast12449_Episode.this.audioCacheService != null && Podcast12449_Episode.this.playlist != null) {
                        int seekPosition = -1;
                        // isPlayingCurrentTrack returns true only when audioService is non-null,
                        // so getPosition can be called here.
                        if (Podcast12449_Episode.this.isPlayingCurrentTrack()) {
                            seekPosition = Podcast12449_Episode.this.audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            Podcast12449_Episode.this.audioCacheService.setProgressAndState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            Podcast12449_Episode.this.audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    // "Deleted" is shown first. After 4500 ms it is replaced by PLAYING or PAUSED
                    // from the service, or by the cache state when the service is neither playing
                    // nor paused or is unbound. The runnable reads the fields at that time, so it
                    // reflects any changes made during the delay.
                    Podcast12449_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast12449_Episode.this.uiHandler != null) {
                        // Replace the "deleted" message with the real status after a short delay.
                        Podcast12449_Episode.this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast12449_Episode.this.audioService != null) {
                                    if (Podcast12449_Episode.this.audioService.isPlaying()) {
                                        Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast12449_Episode.this.audioService.isPaused()) {
                                        Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast12449_Episode.this.audioCacheService != null) {
                                        Podcast12449_Episode.this.showCacheStatus(Podcast12449_Episode.this.audioCacheService.getState(Podcast12449_Episode.this.getCurrentUri()));
                                    }
                                } else if (Podcast12449_Episode.this.audioCacheService != null) {
                                    Podcast12449_Episode.this.showCacheStatus(Podcast12449_Episode.this.audioCacheService.getState(Podcast12449_Episode.this.getCurrentUri()));
                                }
                                Podcast12449_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast12449_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast12449_Episode.this.getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Podcast12449_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast12449_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action) && (filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE")) != null && filename.length() > 0 && filename.equals(Podcast12449_Episode.this.getCurrentUri()) && (fileState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS")) != null) {
                Podcast12449_Episode.this.showCacheStatus(CacheItem.CacheState.valueOf(fileState));
                Podcast12449_Episode.this.updateMenuItems();
            }
        }
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases 11, 14 and 15 break out of the
     * switch to record a play event; case 11 only does so once a download has been started, and
     * every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, so each notification opens its own track.
                        int notifyId = RequestCodes.next();
                        PendingIntent contentIntent = Podcast12449.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, notifyId);
                        // With the cache bound, the download is requested directly. Otherwise an
                        // intent with the same URI, autoplay flag and pending intent starts the
                        // service, so the request is not lost while binding is still pending.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentUri(), false, true, contentIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", contentIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    // Case 12 downloads without autoplay, through the bound service if available
                    // or through a DOWNLOAD intent otherwise.
                    this.audioCacheService.download(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Item 14 always streams, whatever play mode is set in preferences.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(this.playMode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    // STOP goes to the service only when it holds this screen's playlist, so
                    // another playlist's playback is left alone.
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees that audioService is non-null. The saved
                    // position is reset for the playlist's current item, which can be a different
                    // track from the one shown. The bar is reset only when the service is on the
                    // shown track.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12449");
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist already set, for example by onNewIntent or onServiceConnected, is kept.
        // Otherwise the one the manager holds is taken.
        if (this.playlist == null) {
            this.playlist = Podcast12449_PlaylistManager.getCurrentPlaylist();
        }
        int trackIndex = -1;
        if (this.playlist != null) {
            // A trackIndex kept from an earlier start or from saved state wins over the intent's
            // TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                // The extra defaults to -1, so a missing extra shows nothing.
                if (intent != null && (trackIndex = intent.getIntExtra("TRACK_INDEX", trackIndex)) != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
        // needed. Both flags guard against binding twice.
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT asks the system to rank the bound service's importance
            // alongside this activity's.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadCacheFileIfNotMarked("Podcast12449_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so start and stop stay paired. localBroadcastManager comes from
        // onCreate, which always runs before onStart.
        if (this.audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Runs even before the service connects. In that case setupSeekBar only refreshes its view
        // reference; it runs again from onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the reference is still held, before the unbinding below clears
        // it.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        // Unbinding is done when either flag is set, so a bind that never completed is also
        // released. Both flags are then cleared, so the next onStart binds again.
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Starting the service lets playback continue after this screen unbinds. If the service is not
     * bound yet, binding is requested and setupSeekBar runs from onServiceConnected; otherwise it
     * runs immediately.
     */
    private void launchAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        if (!this.audioServiceBound) {
            this.audioBindRequested = true;
            bindService(audioServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Returns false when the cache is unbound or the URI is queued, downloading, downloaded or
     * playing. Any other state, such as NONE, allows a download.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.audioCacheService.getState(uri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) ? false : true;
    }

    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        // Counts only the DOWNLOADING state; a queued file returns false.
        return this.audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used where a queued download should also be cancellable, in the context menu and in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.audioCacheService.getState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isPlayingCurrentTrack() {
        // Returns true whenever the service holds an equal playlist at this screen's trackIndex,
        // whatever its playback state, so callers check isPlaying or isPaused separately.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.currentTrackIndex != this.trackIndex) ? false : true;
    }

    private boolean isPlaylistActive() {
        // Checks only that the service holds an equal playlist, not which track it is on.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    private boolean isCurrentTrack() {
        // Uses only the playlist's own current index and does not ask the service.
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            // The goto item is visible only when the service is bound, a track is shown, the
            // service holds this playlist, and the playlist's current index is not the shown
            // track. The menu is invalidated only when visibility actually changes.
            boolean newState = (this.audioService == null || this.trackIndex == -1 || !isPlaylistActive() || isCurrentTrack()) ? false : true;
            if (visible != newState) {
                this.gotoTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Without a cache service or playlist, all three cache items are hidden, and the menu is
        // rebuilt only if one of them was visible.
        if (this.audioCacheService == null || this.playlist == null) {
            boolean changed = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                changed = true;
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                changed = true;
                this.deleteItem.setVisible(false);
            }
            if (changed) {
                supportInvalidateOptionsMenu();
                return;
            }
            return;
        }
        boolean downloadStateChanged = false;
        String currentUri = getCurrentUri();
        AudioItem item = this.playlist.getItem(this.trackIndex);
        boolean allowDownload = false;
        // Downloading applies only to a remote item that is not already downloaded. For example, a
        // local file never shows download or cancel.
        if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentUri)) {
            allowDownload = true;
        }
        if (this.downloadItem != null) {
            boolean oldVisibleState = this.downloadItem.isVisible();
            boolean newVisibleState = allowDownload && canDownload(currentUri);
            if (oldVisibleState != newVisibleState) {
                downloadStateChanged = true;
                this.downloadItem.setVisible(newVisibleState);
            }
        }
        if (this.cancelDownloadItem != null) {
            boolean oldVisibleState = this.cancelDownloadItem.isVisible();
            // Unlike onPrepareOptionsMenu, the cancel item here appears only while DOWNLOADING,
            // not while QUEUED, and downloadsEnabled is not consulted.
            boolean newVisibleState = allowDownload && isDownloading(currentUri);
            if (oldVisibleState != newVisibleState) {
                downloadStateChanged = true;
                this.cancelDownloadItem.setVisible(newVisibleState);
            }
        }
        if (this.deleteItem != null) {
            boolean oldVisibleState = this.deleteItem.isVisible();
            boolean newVisibleState = this.audioCacheService.isDownloaded(getCurrentUri());
            if (oldVisibleState != newVisibleState) {
                downloadStateChanged = true;
                this.deleteItem.setVisible(newVisibleState);
            }
        }
        if (downloadStateChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Adds the item only if its id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemText) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemText);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // This branch covers tracks that can be played at once: a missing item, a
                // non-remote item, or a file already downloaded. The other branch offers download,
                // cancel and stream.
                if (item == null || !item.isRemote() || this.audioCacheService.isDownloaded(getCurrentUri())) {
                    // With the service null, isPlayingCurrentTrack returns false, so the condition
                    // short-circuits and Play is added without touching audioService.
                    if (this.audioService == null) {
                        if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play appears unless the service is playing this track, in which case
                        // Pause appears instead. Stop is offered while the track is playing or
                        // paused.
                        if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download-and-play and plain download are offered together, only when
                    // downloads are enabled and canDownload allows it.
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(getCurrentUri());
                        boolean canBePlayed = false;
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused.
                        if (!(state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)) {
                            canBePlayed = true;
                        }
                        if (canBePlayed) {
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }
                    }
                    if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind appears only when the bar is past zero. seekBar is read directly here,
                // and after onStop it stays null until it is looked up again, in which case rewind
                // is not offered.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered in both branches whenever a downloaded copy exists.
                if (this.audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
     * require a non-empty URI before comparing, so broadcasts never match an empty one.
     */
    private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Gives 0 when the bar view is absent. playWithMode passes this value as SEEK_TO, so playback
     * starts where the bar shows.
     */
    private int getSeekBarProgress() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its own
            // description.
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusText.setText(cacheState.getDescription(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    private void updateCacheStatus(String currentFile) {
        if (this.audioCacheService != null) {
            showCacheStatus(this.audioCacheService.getState(currentFile));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusMessage(String format) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(format);
        }
    }

    /**
     * Only positive saved positions are applied. With 0 or less, the bar keeps whatever it showed
     * before, which is why callers reset it first.
     */
    private void restoreSeekPosition(String currentFile) {
        if (this.audioCacheService != null) {
            int position = this.audioCacheService.getProgress(currentFile);
            if (position > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap on the buttons layout is routed to whichever
     * action matches the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = findViewById(R.id.buttons);
        }
        if (this.buttonsLayout != null) {
            this.buttonsLayout.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reacts to a broadcast state for this track. While Playing, the status shows the cache state
     * when one exists and falls back to PLAYING. For example, a STREAMING cache state stays
     * STREAMING.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            // Setting up the seek bar also restarts progressUpdater, which stops re-posting itself
            // when playback leaves the Playing state.
            setupSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // On Stopped, the bar returns to 0:00 without restoring a saved position.
            // syncWithService restores it in the same situation.
            resetSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                // "Buffering" is shown only for a remote item without a downloaded copy; local and
                // cached files skip the message.
                if (currentItem != null && currentItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Reads the service's current state directly instead of waiting for a broadcast; showTrack
     * calls it after changing tracks. If the service is on another track, this screen shows the
     * play button and no blinking.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(this.audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState state = this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                // The bar is reset first and the saved position applied second, so a track with no
                // saved position shows 0:00.
                restoreSeekPosition(getCurrentUri());
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null && currentItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void setupSeekBar() {
        // The view is looked up again on every call. When the service is prepared and on this
        // track, the bar's max and position come from the service and progressUpdater starts while
        // playing. Otherwise the bar shows the position saved in the cache.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean filesIsSame = false;
            if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                filesIsSame = true;
            }
            String durationText = null;
            if (this.audioService.isPrepared() && filesIsSame) {
                // The bar's max is the service's duration. Its progress uses the same units as
                // getPosition, which is formatted with formatMillis.
                this.seekBar.setMax(this.audioService.getDuration());
                int seekPosition = this.audioService.getPosition();
                if (seekPosition > 0) {
                    this.seekBar.setProgress(seekPosition);
                    durationText = TimeFormatter.formatMillis(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    durationText = "0:00";
                }
                setCurrentTimeText(durationText);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                // With no cache service or no item, the bar goes to 0 but the time text is left as
                // it is.
                if (this.audioCacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int seekPosition = this.audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        this.seekBar.setProgress(seekPosition);
                        durationText = TimeFormatter.formatMillis(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        durationText = "0:00";
                    }
                    setCurrentTimeText(durationText);
                }
            }
            // A new listener replaces the old one on each call. Only user drags act: the service
            // seeks only when it is on this track, and the position is always stored in the cache.
            // Dragging while stopped therefore sets where the next play starts.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast12449_Episode.this.audioService != null) {
                        boolean sameTrack = false;
                        if (Podcast12449_Episode.this.playlist != null && Podcast12449_Episode.this.playlist.isSamePlaylist(Podcast12449_Episode.this.audioService.getPlaylist()) && Podcast12449_Episode.this.audioService.currentTrackIndex == Podcast12449_Episode.this.trackIndex) {
                            sameTrack = true;
                        }
                        if (sameTrack) {
                            Podcast12449_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast12449_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (Podcast12449_Episode.this.audioCacheService != null) {
                            Podcast12449_Episode.this.audioCacheService.setProgress(Podcast12449_Episode.this.getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = false;
            if (this.audioService.isPlaying() && filesIsSame) {
                isPlaying = true;
            }
            // The pause button is shown only when the service is playing and is on this track.
            updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enabled;
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean isPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int playlistIndex = this.playlist.getCurrentIndex();
                if (!isPlaylistActive || playlistIndex == -1 || playlistIndex == this.trackIndex) {
                    enabled = false;
                } else {
                    enabled = true;
                }
                this.gotoTrackItem.setVisible(enabled);
            }
        }
        // The cache items need downloads to be enabled, a bound cache service and a playlist;
        // otherwise all three are hidden. Here cancel also covers queued downloads.
        if (downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentUri = getCurrentUri();
            boolean allowDownload = false;
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentUri)) {
                allowDownload = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(allowDownload && canDownload(currentUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(allowDownload && isQueuedOrDownloading(currentUri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Does the same as context item 18: seek to 0, clear the saved position of the playlist's
        // current item, and reset the bar only if the service is on the shown track.
        if (id == R.id.rewind) {
            if (isPlaylistActive()) {
                this.audioService.seekTo(0);
                if (!(this.audioCacheService == null || this.playlist == null)) {
                    AudioItem curItem = this.playlist.getCurrentItem();
                    if (curItem != null) {
                        this.audioCacheService.setProgress(curItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        } else if (id == R.id.stop) {
            if (isPlaylistActive()) {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        } else if (id == R.id.goto_current_track) {
            if (this.playlist != null) {
                // Jumps to the playlist's current track. An index of -1 means nothing is current,
                // and a toast reports it instead.
                int index = this.playlist.getCurrentIndex();
                if (index != -1) {
                    showTrack(index);
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.download) {
            if (this.audioCacheService != null) {
                this.audioCacheService.download(getCurrentUri(), false);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
        } else if (id == R.id.cancel_download) {
            if (this.audioCacheService != null) {
                this.audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
        } else if (id == R.id.delete) {
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(getCurrentUri());
            } else {
                Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                startService(deleteIntent);
            }
            return true;
        } else if (id != R.id.preferences) {
            if (id != R.id.share) {
                return super.onOptionsItemSelected(item);
            }
            // Builds "title (artist, album, date) uri" from whichever parts are non-empty, with ",
            // " only between present parts. For example, title "Ep 5", artist "A" and no album
            // gives "Ep 5 (A, <formatted date>) <uri>". Dates that DateParser cannot parse are
            // left out.
            String text = "";
            CharSequence title = getTitle();
            String messageText = title.toString();
            if (this.playlist != null) {
                AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                if (shareItem != null) {
                    String itemTitle = shareItem.title;
                    String note = shareItem.artist;
                    String album = shareItem.album;
                    String date = shareItem.date;
                    boolean hasNote = note != null && note.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;
                    if (hasNote || hasAlbum || hasDate) {
                        itemTitle = itemTitle + " (";
                        if (hasNote) {
                            itemTitle = itemTitle + note;
                            if (hasAlbum) {
                                itemTitle = itemTitle + ", " + album;
                            }
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            itemTitle = itemTitle + album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                                itemTitle = itemTitle + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        itemTitle = itemTitle + ")";
                    }
                    text = itemTitle + " " + shareItem.uri;
                }
                // With a playlist, the message is the built text, which stays empty if trackIndex
                // has no item. Without a playlist, the message is the screen title.
                messageText = text;
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            // The message is inserted into the listening_to string resource and sent as plain text
            // through the system share chooser.
            shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{messageText}));
            startActivity(shareIntent);
            return true;
        } else {
            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(settingsActivity);
            return true;
        }
    }

    /**
     * Plays the shown track when the index is valid. Local files and assets play at once. Remote
     * files play from the cache if downloaded, stream in STREAM mode, and in any other mode
     * download first. Every path stores the bar position in the cache as the start point.
     */
    private void playWithMode(PlayerType mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service is given this playlist and marked active before the PLAY intent is
                // sent, so TRACK_INDEX refers to this playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // Local files and assets skip every cache check and go straight to the PLAY intent
                // in the else branch.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isDownloaded(item.uri)) {
                                // Already in the cache: play the downloaded file.
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                // The bar's position becomes both SEEK_TO and the saved progress,
                                // so playback resumes where the bar shows.
                                int seekPosition = getSeekBarProgress();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                                this.audioCacheService.setProgress(item.uri, seekPosition);
                                // The status shows STREAMING if the service is already streaming
                                // this same item, and PLAYING otherwise.
                                showCacheStatus(this.audioService != null && isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                launchAudioService(intent);
                                return;
                            }
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekBarProgress();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                                this.audioCacheService.setProgress(item.uri, seekPosition);
                                // The status shows PLAYING if the service is already playing this
                                // item from a local file, and STREAMING otherwise.
                                showCacheStatus(this.audioService != null && isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                launchAudioService(intent);
                                return;
                            }
                            // Otherwise download first and play once the download has finished.
                            if (canDownload(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The position is saved and the download requested only with
                                    // external storage available; otherwise a toast explains. A
                                    // false return from download produces its own toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        this.audioCacheService.setProgress(item.uri, getSeekBarProgress());
                                        if (!this.audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without the cache service, a remote non-live item can neither be
                            // checked nor downloaded, so a toast is shown and nothing plays.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekBarProgress();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    launchAudioService(intent);
                }
            }
        }
    }

    /**
     * Switches the screen to the item at index. Indexes the playlist cannot resolve are ignored
     * and leave trackIndex unchanged. After filling the header, the seek bar, menu items and
     * controls are brought in line with the cache and the service.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                this.trackIndex = index;
                String title = track.title;
                String desc = track.description;
                String date = "";
                if (track.date != null && track.date.length() > 0) {
                    Date d = DateParser.parse(track.date);
                    Date now = new Date();
                    if (d != null) {
                        // A parsable date is shown relative to now, such as "2 days ago", with a
                        // one-minute resolution. An unparsable one is shown as the raw string.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = track.date;
                    }
                }
                TextView title_text = (TextView) findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(title);
                }
                TextView track_text = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The position is shown 1-based. For example, trackIndex 2 in a 10-item
                    // playlist gives the arguments 3 and 10.
                    String trackStr = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (track_text != null) {
                        track_text.setText(trackStr);
                        track_text.setVisibility(View.VISIBLE);
                    }
                } else if (track_text != null) {
                    track_text.setVisibility(View.GONE);
                }
                TextView date_text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (date_text != null) {
                        date_text.setText(date);
                        date_text.setVisibility(View.VISIBLE);
                    }
                } else if (date_text != null) {
                    date_text.setVisibility(View.GONE);
                }
                TextView description_text = (TextView) findViewById(R.id.description_text);
                if (description_text != null) {
                    // A null description gets a placeholder; an empty string is shown as it is.
                    if (desc == null) {
                        desc = getString(R.string.no_description);
                    }
                    description_text.setText(desc);
                }
                TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artist_text = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether an artist name is present.
                if (track.artist != null && track.artist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(track.artist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(track.uri);
                // The download bar stays visible only while this track is downloading;
                // FileDownloaderReceiver updates it from there.
                if (getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Duration is in seconds, while bar positions are in the formatMillis units, hence
                // the factor of 1000. For example, 90 s gives a max of 90000. A duration of 0
                // leaves the previous max and total text.
                if (track.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(track.duration * 1000);
                    }
                }
                // The order matters. The bar is reset so a track without a saved position shows
                // 0:00, then the saved position is applied, and syncWithService runs last so a
                // service on this track overrides both.
                resetSeekBar();
                restoreSeekPosition(track.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.episodeId) + ")", "Show Track", title);
            }
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when the time view has been looked up. The view is left visible,
     * even if it was stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCurrentItem(String name) {
        // Null and empty names never match, so an empty current URI never counts as a match.
        return name != null && name.length() > 0 && name.equals(getCurrentUri());
    }

    /**
     * Returns NONE while the cache service is unbound, so showTrack hides the download bar in that
     * case.
     */
    private CacheItem.CacheState getCacheState(String name) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getState(name);
        }
        return CacheItem.CacheState.NONE;
    }

    private void resetSeekBar() {
        // Looks the bar up if needed, puts it at 0 and shows 0:00.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void pausePlayback() {
        // Pauses only when the service holds this playlist at the shown index. The cache is marked
        // PAUSED before the PAUSE intent is sent.
        if (this.audioService != null && this.playlist != null) {
            boolean selected = false;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                selected = true;
            }
            if (selected) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away, leaving the time text visible.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Track" and read back in onCreate, where onStart then shows it once the
        // playlist is loaded.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12449_activity_title);
        // The controls layout is inflated into the stub. Setting NO_ID keeps the inflated view's
        // own ids, so the lookups for play, pause and buttons below find it.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.episode_controls);
            view.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden, and the control lookups below
            // return null and are skipped.
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Each control gets its click listener and is registered for the long-press context
            // menu.
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = findViewById(R.id.buttons);
        }
        if (this.buttonsLayout != null) {
            registerForContextMenu(this.buttonsLayout);
        }
        if (this.episodeId == -1) {
            // Resolved once per instance; -1 means it has not been looked up yet.
            this.episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast12449");
        }
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (!(this.playlist == null || this.trackIndex == -1)) {
                showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast12449_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist restoredPlaylist = Podcast12449_PlaylistManager.getCurrentPlaylist();
            if (restoredPlaylist != null) {
                this.playlist = restoredPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem share = null;
        // When sharing is enabled, the share item is always shown as an action with the share
        // icon; otherwise it is removed from the menu.
        if (this.showShareOption) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryTextColor, int secondaryTextColor) {
        if (primaryTextColor != -1) {
            this.toolbarColor = primaryTextColor;
            // The controls area and the episode header both take the primary color as their
            // background.
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(secondaryTextColor);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12449_activity_title);
    }
}
