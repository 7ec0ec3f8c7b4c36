/*
 * Shows one episode of a podcast playlist and controls its playback, download caching and saved
 * seek position through two bound services: an audio player and an audio cache. The activity keeps
 * its own playlist and shown track index. Most UI updates compare these with the audio service's
 * playlist and current index, and controls act on the service only when both match. onStart loads
 * the playlist, shows the track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so every service access here
 * must allow for a null service. Service state arrives by pull on connection (setupSeekBar,
 * syncWithService) and by push through broadcasts for playback state, position, track changes,
 * cache status and download progress.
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
 * State lives in instance fields, so a recreated instance gets back only the track index, through
 * onSaveInstanceState and onCreate. The playlist is fetched again from the playlist manager in
 * onStart, and both service references arrive again through the connection callbacks.
 */
public class Podcast35811_Episode extends MivorioActivity {

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String ARG_CURRENT_TRACK = "Track";
    /**
     * Stays -1 until onCreate resolves it from the activity index lookup. showTrack passes it to
     * AppUtils.getAppName to build the analytics category.
     */
    int episodeId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means none is shown yet. showTrack assigns
     * it only after the playlist returned an item for the index; onCreate can also restore it from
     * saved state.
     */
    private int trackIndex = -1;

    /**
     * View references are looked up lazily by the helpers that use them. onStop clears seekBar and
     * statusView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView statusView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist this screen shows. Once the audio service connects it may become the very
     * object the service holds, when the two are the same playlist or when the service's playlist
     * is adopted.
     */
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    private MenuItem gotoCurrentTrackItem;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Static, so it is shared by every instance. It gates the download entries in the context menu
     * and all three cache items in onPrepareOptionsMenu.
     */
    private static boolean cacheEnabled = true;
    /**
     * Mode used by the play button and context item 15. onStart replaces it with the user's
     * preference. STREAM makes playTrack stream an uncached remote file; other values make it
     * queue a download instead.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play/pause icons and the header texts. It is replaced by applyToolbarColor,
     * which keeps the previous value when no theme colour can be resolved.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Static checker shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    /**
     * "Bound" is set by the connection callback. "Requested" is set as soon as bindService is
     * called, so onStart and startAudioService do not bind a second time while a connection is
     * pending. onStop resets both.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Single listener instances, so updatePlayPauseButtons can swap the button container's click
     * action between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * On connection, reconciles this screen's playlist with the service's and then refreshes the
     * seek bar, menu and blink state to match what the service is doing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service. If get() yields null, the flags stay
            // unset and nothing else happens, so later calls still see no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            // Runs before the playlists are reconciled, so it compares against this screen's
            // playlist as it was before any adoption below.
            setupSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // No playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen uses throughout: it is put as
                    // PLAYER_TYPE in every PLAY and START intent and tested on STATE_CHANGED
                    // broadcasts and when adopting a playlist. All of these uses must change
                    // together.
                    audioService.playerType = 2;

                } else if (playlist.isSamePlaylist(currentPlaylist)) {

                    // Same playlist
                    playlist = currentPlaylist;

                } else {

                    // Doesn't match current playlist in service; replace it only if the service is idle
                    AudioService.PlaybackState playbackState = currentPlaylist.playbackState;
                    // Stopped or any other non-active state counts as idle. While Preparing,
                    // Playing or Paused, the service keeps its own playlist until playTrack hands
                    // it this one on the next play.
                    if (playbackState != AudioService.PlaybackState.Preparing &&
                            playbackState != AudioService.PlaybackState.Playing &&
                            playbackState != AudioService.PlaybackState.Paused) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so the go-to-current and cache items reflect the
                // now-known service state.
                supportInvalidateOptionsMenu();

                // Blink the current time if this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // This screen has no playlist yet. It adopts the service's playlist only when that
                // playlist is non-empty, uses player type 2 and belongs to this class.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() <= 0) {
                    return;
                }

                // Adopt the service's playlist if it belongs to this activity
                int mode = audioService.getPlayerType();
                if (mode != 2) {
                    return;
                }

                // Matches when the playlist's activity class name is exactly this class's name, or
                // when its owner name is a substring of it. For example, an owner name equal to
                // this class name without the _Episode suffix also matches.
                String currentName = currentPlaylist.activityClassName;
                String baseName = currentPlaylist.ownerName;
                String classNameBase = Podcast35811_Episode.this.getClass().getName();
                if (!classNameBase.equals(currentName) &&
                        !classNameBase.contains(baseName)) {
                    return;
                }

                playlist = currentPlaylist;
                // Shows whichever track the service is on, which sets trackIndex and syncs buttons
                // and status.
                showTrack(playlist.getCurrentIndex());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the service connection is lost, not on
            // unbindService. onStop clears the same fields itself.
            audioServiceBound = false;
            audioService = null;
        }

    };

    /**
     * On connection, points the cache service at this podcast's cache files and fills in the cache
     * status and saved position that showTrack could not show while the service was missing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even when the reference is null, so onStop still unbinds the
            // connection.
            cacheServiceBound = true;

            if (cacheService != null) {
                // Selects the shared cache file, then passes this podcast's own cache file name to
                // loadCacheFileIfNotMarked. The LOADED receiver refreshes the menu when either
                // name is reported back. onStart repeats these two calls when the service is
                // already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast35811_cache.dat");

                // Cache service bound after track already loaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        refreshCacheStatus(audioItem.uri);

                        // The saved position is restored only when the audio service is not on
                        // this track, because setupSeekBar already showed the live position in
                        // that case.
                        boolean seekBarUpdated = false;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist) &&
                                    audioService.currentTrackIndex == trackIndex) {
                                seekBarUpdated = true;
                            }
                        }

                        if (!seekBarUpdated) {
                            restoreCachedProgress(audioItem.uri);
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
    
    /**
     * Each tick shows the time text when blinkVisible is true and hides it otherwise, then flips
     * the flag, so the text alternates on every tick. stopBlinking forces it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refresh loop for the seek bar. setupSeekBar starts it; it reposts itself every 1000 ms while
     * the service plays and ends on the first run where it returns early.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Returning without reposting ends the loop; it restarts only through setupSeekBar.
            if (seekBar == null || audioService == null) {
                return;
            }

            // Neither playing nor paused (for example stopped or preparing) also ends the loop.
            if (!audioService.isPlaying() &&
                    !audioService.isPaused()) {
                return;
            }

            boolean samePlaylistAndTrack = false;
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex) {
                    samePlaylistAndTrack = true;
                }
            }

            // The live position is applied only when the service is on this track; otherwise the
            // bar keeps whatever this screen last set.
            if (samePlaylistAndTrack) {
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormatter.formatMillis(currentPosition);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // When paused, the position above is written once and the loop ends. Only a playing
            // service gets the next run queued.
            if (!audioService.isPlaying()) {
                return;
            }

            seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Current phase of the blink; starts false and is flipped by every blinker tick.
     */
    private boolean blinkVisible;

    /**
     * Lazy lookup of the seek bar. Returns null if the layout has no such view, so callers check
     * before use.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Prefers the cache service's state for the file and falls back to the given state when there
     * is no service or the cache reports NONE. Example: while playing a file the cache marks
     * DOWNLOADED, the status shows DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String currentFile, CacheItem.CacheState defaultState) {

        // Prefer the cache's state for the file, falling back to the given state
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null)
            state = cacheService.getState(currentFile);
        if (state == CacheItem.CacheState.NONE)
            state = defaultState;
        return state;
    }


    /**
     * A swatch of -1 means "no colour given": the tint is read from the toolbar_theme attribute
     * instead. If that attribute does not resolve (id 0), tintColor keeps its previous value. Each
     * view is looked up again and skipped when it is absent.
     */
    private void applyToolbarColor(int swatch) {
        if (swatch == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatch = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResId));
                tintColor = swatch;
            }
        } else {
            tintColor = swatch;
        }

        // Tint playback buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the tint over the icon's opaque pixels only, keeping the icon's shape.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint other text
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

    }


    /**
     * Starts the service before binding, so it keeps running after this activity unbinds in
     * onStop. When it is already bound, onServiceConnected will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }


    /**
     * Adds the item only when no item with that id exists, so several branches of
     * onCreateContextMenu can ask for the same entry without duplicating it.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            return;
        }

        menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the enum's own description
     * text.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView == null) {
            return;
        }

        String statusText;
        if (state == CacheItem.CacheState.STOPPED ||
                state == CacheItem.CacheState.READY) {
            statusText = "";
        } else {
            statusText = state.getDescription(this).toString();
        }

        statusView.setText(statusText);
    }

    /**
     * Starts playback of the shown track, or queues its download, depending on where the file
     * lives and on the requested mode. Does nothing without a playlist or with an index the
     * playlist rejects.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands this playlist to the service and activates it before the item is read, so the
        // service switches playlists even if the item lookup below returns null.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Remote files that are not live streams go through the cache path. Assets and local files
        // are played directly. A live stream, or an item that is neither remote, local nor an
        // asset, falls through with no action.
        if (!audioItem.isLocalFile() &&
                !audioItem.isAsset()) {
            if (!audioItem.isLiveStream() &&
                    audioItem.isRemote()) {
                // Remote playback needs the cache service to decide between the cached copy and
                // the network, so without it the user only sees an error toast.
                if (cacheService == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (cacheService.isDownloaded(audioItem.uri)) {

                    // Already downloaded, play from cache
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);

                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // Playback starts from the bar's current position, and that position is also
                    // stored in the cache. Example: a bar at 30000 sends SEEK_TO 30000 and saves
                    // 30000 for this uri.
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

                    cacheService.setProgress(audioItem.uri, seekPosition);

                    // Shows STREAMING instead of PLAYING when the service is already on this same
                    // file and still streaming it.
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    if (audioService != null &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming()) {
                        state = CacheItem.CacheState.STREAMING;
                    }
                    showCacheStatus(state);

                    startAudioService(intent);

                } else if (playerType == PlayerType.STREAM) {

                    // Stream
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

                    cacheService.setProgress(audioItem.uri, seekPosition);

                    // The reverse of the cached case: shows PLAYING when the service is already
                    // playing this file from local storage.
                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                    if (audioService != null &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isPlayingLocalFile()) {
                        state = CacheItem.CacheState.PLAYING;
                    }
                    showCacheStatus(state);

                    startAudioService(intent);
                } else {
                    // Download mode. canDownload rejects files already queued, downloading,
                    // downloaded or playing, so repeated taps do not queue duplicates.
                    if (canDownload(audioItem.uri)) {

                        // Download to cache
                        String uri = audioItem.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {

                                cacheService.setProgress(audioItem.uri, getSeekProgress());

                                // This call passes true where the download-only menu paths pass
                                // false. A false return means the download was not queued, and
                                // only a toast reports it.
                                boolean queued = cacheService.download(uri, true);
                                if (!queued) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        } else if (audioItem.isAsset() ||
                audioItem.isLocalFile()) {

            // Play directly
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(),
                    AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);

            // A local or asset item can play without the cache service, so the position is saved
            // only when the cache service is bound.
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekPosition);
            }

            showCacheStatus(CacheItem.CacheState.PLAYING);

            startAudioService(intent);
        }
    }


    /**
     * Shows exactly one of the play and pause buttons. The surrounding container forwards clicks
     * to whichever action is currently visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

            // When button container or text is clicked, same function as active button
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
     * False with no cache service. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, STREAMING, PAUSED, CANCELLED and ERROR all allow a new download.
     */
    private boolean canDownload(String currentFile) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getState(currentFile);
        return !(cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING ||
                cacheState == CacheItem.CacheState.DOWNLOADED ||
                cacheState == CacheItem.CacheState.PLAYING);
    }

    /**
     * Makes the given index the shown track and fills every header view, the cache status,
     * duration and saved position. It then syncs buttons and menus with the services and logs an
     * analytics event. The call order below matters for the seek bar.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Assigned only after an item exists, so an index the playlist rejects leaves the previous
        // track on screen and trackIndex unchanged.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";

        // A parseable date is shown relative to now with minute granularity and abbreviated units.
        // An unparseable one is shown as the raw string; a null or empty one hides the date view
        // below.
        if (audioItem.date != null &&
                audioItem.date.length() > 0) {
            Date startDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (startDate != null) {
                date = DateUtils.getRelativeTimeSpanString(startDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }

        String trackTextText;
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 &&
                playlist != null) {

            // One-based position in the playlist: index 0 of a 12-item playlist passes 1 and 12 to
            // the x_of_y format.
            trackTextText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(trackTextText);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null &&
                date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description placeholder; an empty string is shown as
            // it is.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = audioItem.artist;
        // The artist heading, separator line and text are shown or hidden together, and only a
        // non-empty artist shows them.
        if (artist != null && artist.length() > 0) {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.GONE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Show cache status and progress for this track
        String currentFile = audioItem.uri;
        refreshCacheStatus(currentFile);


        // The download progress bar stays visible only while this file is downloading. With no
        // cache service the state is NONE, so the bar is hidden.
        if (getCacheStatus(currentFile) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is passed to formatSeconds, and the bar's range is scaled by 1000 to
        // match the positions later given to setProgress. Example: a duration of 90 gives a max of
        // 90000. A zero duration leaves the previous max and total text in place.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Reset first, so the previous track's position is cleared, then restore any position the
        // cache saved for this file. Restore changes the bar only when the saved value is above
        // zero.
        resetProgress();
        restoreCachedProgress(currentFile);

        updateGotoItemVisibility();

        updateMenuItems();

        syncWithService();

        // Track analytics
        getActivityTitleForAnalytics();
        // Category combines the app name found for episodeId, for example "Podcast (name)", with
        // the track title as the label.
        String trackName = AppUtils.getAppName(this, episodeId);
        String category = "Podcast (" + trackName + ")";
        Analytics.trackEvent(category, "Show Track", title);
    }

    /**
     * True when the audio service is bound and holds the same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for DOWNLOADING; a QUEUED file returns false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String currentFile) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getState(currentFile);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against this screen's playlist's own current index, not the service's current track
     * index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String currentFile) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getState(currentFile);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service is bound, holds the same playlist and is on the shown track, whether
     * it is playing, paused or stopped. Callers test isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null) {
            return false;
        }

        boolean playing = true;
        Playlist audioPlaylist = audioService.getPlaylist();

        if (playlist == null ||
                !playlist.isSamePlaylist(audioPlaylist)) {
            playing = false;
        } else if (audioService.currentTrackIndex != trackIndex) {
            playing = false;
        }

        return playing;
    }

    /**
     * Null or empty paths never match, so getCurrentFile's empty fallback cannot match a broadcast
     * with no file.
     */
    private boolean isCurrentFile(String currentFile) {
        return currentFile != null &&
                currentFile.length() > 0 &&
                currentFile.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is not bound, otherwise the cache's state for the file.
     */
    private CacheItem.CacheState getCacheStatus(String currentFile) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(currentFile);
        }

        return cacheState;
    }

    /**
     * Pauses only when the service holds this playlist and is on the shown track; otherwise it
     * returns without sending anything.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        boolean playing = true;
        Playlist audioPlaylist = audioService.getPlaylist();

        if (!playlist.isSamePlaylist(audioPlaylist)) {
            playing = false;
        } else if (audioService.currentTrackIndex != trackIndex) {
            playing = false;
        }

        if (!playing) {
            return;
        }

        // The cache entry is marked PAUSED before the PAUSE intent goes out, so the saved state is
        // already paused when the service's state broadcast arrives.
        if (cacheService != null) {
            String currentFile = getCurrentFile();
            cacheService.setState(currentFile, CacheItem.CacheState.PAUSED);
        }

        // Pause current track
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                getApplicationContext(),
                AudioService.class);
        startService(intent);
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }

        return seekPos;
    }

    private void setStatusText(String msg) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * Uri of the shown track, or an empty string when there is no playlist or item. Receivers
     * compare broadcast uris against it after rejecting empty ones.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * No-op without the cache service, so the status line keeps whatever it showed before.
     */
    private void refreshCacheStatus(String currentFile) {
        if (cacheService == null) {
            return;
        }

        CacheItem.CacheState state = cacheService.getState(currentFile);
        showCacheStatus(state);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing entry leaves the bar as it is,
     * which after resetProgress means zero.
     */
    private void restoreCachedProgress(String currentFile) {

        if (cacheService == null) {
            return;
        }

        // Restore saved seek position, if any
        int seekPos = cacheService.getProgress(currentFile);
        if (seekPos > 0 && getSeekBar() != null) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
        }
    }

    /**
     * The go-to-current item is shown only when the service is bound, a track is shown, the
     * service holds this playlist, and the playlist's current track is a different one. The menu
     * is invalidated only when the visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        boolean isVisible = gotoCurrentTrackItem.isVisible();
        boolean makeVisible = false;

        // Only show "Go To Current" option if a different track is playing
        if (audioService != null && trackIndex != -1) {

            if (isPlaylistActive() && !isCurrentTrack()) {

                makeVisible = true;
            }
        }

        // Invalidate menu options if Go To Current track item changes
        if (isVisible != makeVisible) {
            gotoCurrentTrackItem.setVisible(makeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Keeps the download, cancel and delete menu items in step with the cache state of the shown
     * file. It invalidates the options menu only when some visibility changed, which avoids a
     * rebuild on every progress broadcast.
     */
    private void updateMenuItems() {

        // Without the cache service or a playlist, all three cache items are hidden.
        if (cacheService == null ||
                playlist == null) {

            boolean invalidate = false;
            if (downloadItem != null &&
                    downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null &&
                    cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null &&
                    deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String currentFile = getCurrentFile();
        boolean invalidate = false;
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Cacheable means a remote item that is not yet downloaded. Download and cancel are
        // offered only for such items.
        boolean isCacheable = audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isDownloaded(currentFile);

        if (downloadItem != null) {

            boolean isVisible = downloadItem.isVisible();
            boolean makeVisible = isCacheable && canDownload(currentFile);

            if (isVisible != makeVisible) {
                downloadItem.setVisible(makeVisible);
                invalidate = true;
            }
        }

        if (cancelDownloadItem != null) {

            boolean isVisible = cancelDownloadItem.isVisible();
            // Cancel is shown here only while DOWNLOADING. onPrepareOptionsMenu also shows it
            // while QUEUED.
            boolean makeVisible = isCacheable && isDownloading(currentFile);

            if (isVisible != makeVisible) {
                cancelDownloadItem.setVisible(makeVisible);
                invalidate = true;
            }
        }

        if (deleteItem != null) {

            boolean isVisible = deleteItem.isVisible();
            // Delete depends only on the file being downloaded, not on the item being remote.
            boolean makeVisible = cacheService.isDownloaded(getCurrentFile());

            if (isVisible != makeVisible) {
                deleteItem.setVisible(makeVisible);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Pulls the service's state for the shown track into the buttons, blink, status and seek bar.
     * When the service is on another track, it shows play and stops blinking.
     */
    private void syncWithService() {

        if (audioService == null) {
            return;
        }

        if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        String currentFile;
        CacheItem.CacheState cacheState;
        CacheItem.CacheState state;

        // Playing refreshes the bar and loop. Paused blinks. Stopped returns the bar to the saved
        // position. Preparing shows buffering for uncached remote files. Any other state changes
        // only the buttons.
        if (playbackState == AudioService.PlaybackState.Playing) {

            setupSeekBar();
            stopBlinking();

            currentFile = getCurrentFile();
            cacheState = CacheItem.CacheState.PLAYING;
            state = resolveCacheStatus(currentFile, cacheState);
            showCacheStatus(state);

        } else if (playbackState == AudioService.PlaybackState.Paused) {

            startBlinking();

            showCacheStatus(CacheItem.CacheState.PAUSED);

        } else if (playbackState == AudioService.PlaybackState.Stopped) {

            // Reset then restore, so a stopped track shows its saved position rather than where
            // playback stopped.
            resetProgress();
            restoreCachedProgress(getCurrentFile());

            stopBlinking();

            currentFile = getCurrentFile();
            cacheState = CacheItem.CacheState.STOPPED;
            state = resolveCacheStatus(currentFile, cacheState);
            showCacheStatus(state);

        } else if (playbackState == AudioService.PlaybackState.Preparing) {

            stopBlinking();

            // Show buffering status
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    if (audioItem.isRemote()) {

                        // Do not show buffering status when playing from cache
                        if (cacheService == null ||
                                !cacheService.isDownloaded(audioItem.uri)) {

                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at zero and the time text at 0:00. Unlike getSeekBar, the looked-up bar is
     * cached in the field here too.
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
     * Reads the seek bar's range and position from the service when it is prepared on the shown
     * track, otherwise from the cache's saved position. It then installs the drag listener and
     * sets the play/pause buttons. Does nothing until both the view and the audio service exist.
     */
    private void setupSeekBar() {

        // Looked up on every call rather than through getSeekBar, so a bar replaced after onStop
        // is always the one configured.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean samePlaylistAndTrack = false;
        if (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            samePlaylistAndTrack = true;
        }

        if (audioService.isPrepared() && samePlaylistAndTrack) {

            // The range comes from the service's duration here, overriding the item-based max set
            // by showTrack.
            int totalTime = audioService.getDuration();
            seekBar.setMax(totalTime);

            int currentPosition = audioService.getPosition();
            String time = "0:00";
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                time = TimeFormatter.formatMillis(currentPosition);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTimeText(time);

            totalTime = audioService.getDuration();
            if (totalTime > 0) {
                time = TimeFormatter.formatMillis(totalTime);
            } else {
                time = "0:00";
            }

            setTotalTimeText(time);

            // Starts the refresh loop only while playing. Each call while playing queues another
            // loop run.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {

            // Otherwise show the seek position saved in the cache
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null) {
                int seekPos = cacheService.getProgress(audioItem.uri);
                if (seekPos > 0) {

                    seekBar.setProgress(seekPos);
                    String time = TimeFormatter.formatMillis(seekPos);
                    setCurrentTimeText(time);
                } else {

                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {

                seekBar.setProgress(0);
            }
        }

        // Replaces any earlier listener, so only one is active whatever the number of setupSeekBar
        // calls.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar0, int progress, boolean fromUser) {

                // Programmatic setProgress calls also fire this callback; the fromUser check keeps
                // them from seeking the service back to its own position.
                if (!fromUser || audioService == null) {
                    return;
                }

                boolean samePlaylistAndTrack = false;
                if (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex) {
                    samePlaylistAndTrack = true;
                }

                // Seeks the service only when it is on this track. Otherwise only the saved cache
                // position changes, and playTrack sends that as SEEK_TO on the next play.
                if (samePlaylistAndTrack) {
                    audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.formatMillis(progress));

                if (cacheService != null) {
                    cacheService.setProgress(getCurrentFile(), progress);
                }
            }
        });

        // The pause button is shown only when the service is playing this same track.
        boolean playing = true;
        if (!audioService.isPlaying() ||
                !samePlaylistAndTrack) {
            playing = false;
        }

        updatePlayPauseButtons(playing);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Requires the time view to have been found already (setCurrentTimeText caches it). It then
     * stops the timer and leaves the text visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35811_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
     * finish() is called before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Handles the audio context menu built in onCreateContextMenu. Ids 11 to 19 are
     * download-and-play, download, cancel, stream, play, pause, stop, rewind and delete, the same
     * ids added there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case 12:
                intent = null;
                if (cacheService != null) {

                    // Only download (don't autoplay after download)
                    cacheService.download(getCurrentFile(), false);
                } else {

                    // Without a bound cache service, the request goes as a DOWNLOAD intent, and
                    // startService creates the service if needed.
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            com.mivorio.dev5592.app130677.AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast35811");
                return true;
            case 11:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // A fresh request code for each download, so its play PendingIntent is not
                        // merged with one created earlier with the same code.
                        int notificationId = RequestCodes.next();
                        PendingIntent notificationIntent = Podcast35811.buildPendingPlayIntent(this,
                                playlist, trackIndex, audioItem.title, notificationId);

                        if (cacheService != null) {

                            // Autoplay after download
                            cacheService.startDownload(getCurrentFile(), false, true, notificationIntent);
                        } else {

                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    com.mivorio.dev5592.app130677.AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast35811");
                    }
                }

                return true;
            case 18:
                // Rewind applies when the service holds this playlist, even if it is on another
                // track. The cache resets the playlist's current item, and the bar is reset only
                // when that track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null &&
                            playlist != null) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null &&
                            isPlayingCurrentTrack()) {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case 15:
                // Item 15 follows the preferred play mode, while item 14 always streams.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast35811");
                return true;
            case 16:

                // pausePlayback repeats the same playlist and track check, so this guard only
                // skips a call that would do nothing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            case 17:

                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }

                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case 19:
                if (cacheService != null) {

                    cacheService.deleteCachedFile(getCurrentFile());
                } else {

                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(),
                            com.mivorio.dev5592.app130677.AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Inflates the episode controls, wires the play/pause buttons and their context menus, and
     * restores the track index. Showing the track and binding services are left to onStart, where
     * the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast35811_activity_title);

        // Inflate the episode controls into the stub
        View playerContainer = findViewById(R.id.music_controls);
        // setInflatedId(-1) keeps the id from the inflated layout itself. If inflation yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) playerContainer;
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Both buttons and their container open the audio context menu on long press, in addition
        // to their click actions.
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

        // Resolved once per instance; later onCreate calls on the same instance keep the found
        // value.
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35811");
        }

        if (savedInstanceState != null) {
            // The saved index is shown here only if a playlist is already set; otherwise onStart
            // shows it once it loads the playlist.
            trackIndex = savedInstanceState.getInt(ARG_CURRENT_TRACK);

            if (playlist != null &&
                    trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null &&
                trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                // This local shadows the field; showTrack sets the field only if the playlist has
                // an item at this index.
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35811_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // Bottom of content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme. onToolbarSwatchReady
        // may replace it later.
        applyToolbarColor(-1);
    }


    /**
     * Builds the audio context menu from the current cache and playback state. A remote file not
     * yet downloaded gets download, cancel, stream, pause and stop entries; other files get play,
     * pause and stop. Rewind and delete follow for any file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu gets only its header.
        if (cacheService == null ||
                playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isDownloaded(getCurrentFile())) {

            if (cacheEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu,
                        11,
                        R.string.audio_context_menu_download_and_play);

                addMenuItemIfMissing(menu,
                        12,
                        R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu,
                        13,
                        R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = true;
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
                addMenuItemIfMissing(menu,
                        14,
                        R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() &&
                    audioService.isPlaying()) {
                addMenuItemIfMissing(menu,
                        16,
                        R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu,
                        17,
                        R.string.audio_context_menu_stop);
            }

        } else {

            // With no service bound, isPlayingCurrentTrack is false, so the condition holds and
            // only play is offered; the isPlaying call is never reached.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() ||
                        !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu,
                            15,
                            R.string.audio_context_menu_play);
                }
            } else {

                if (!isPlayingCurrentTrack() ||
                        !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu,
                            15,
                            R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() &&
                        audioService.isPlaying()) {
                    addMenuItemIfMissing(menu,
                            16,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu,
                            17,
                            R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered whenever the bar shows a position above zero, even if the service is
        // on another track.
        if (seekBar != null &&
                seekBar.getProgress() > 0) {

            addMenuItemIfMissing(menu,
                    18,
                    R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any downloaded file; cacheService is non-null here because of the
        // early return above.
        if (cacheService.isDownloaded(getCurrentFile())) {
            addMenuItemIfMissing(menu,
                    19,
                    R.string.audio_context_menu_delete);
        }
    }


    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * onPrepareOptionsMenu toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // Share is pinned to the toolbar with its icon when enabled, or removed from the menu
        // otherwise.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * A new intent switches to the playlist manager's current playlist when it has one, and shows
     * the track from the extra. A missing extra (-1) keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast35811_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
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
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            // Same rewind logic as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null &&
                            playlist != null) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null &&
                            isPlayingCurrentTrack()) {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.delete:
                if (cacheService != null) {

                    cacheService.deleteCachedFile(getCurrentFile());
                } else {

                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(),
                            com.mivorio.dev5592.app130677.AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            case R.id.download:
                if (cacheService != null) {

                    // Only download (don't autoplay after download)
                    cacheService.download(getCurrentFile(), false);
                } else {

                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Jumps to the playlist's current track, or explains with a toast why it cannot: there
            // is no current track, or no playlist.
            case R.id.goto_current_track:
                String message = null;

                if (playlist != null) {

                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (playingTrackIndex != -1) {

                        showTrack(playingTrackIndex);
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Shares a text line built from the episode title, optional details and the file uri.
            // Example: title T, artist A, album B and no date give "T (A, B) " followed by the
            // uri, inside the listening_to string.
            case R.id.share:

                // Default to showing generic title
                String episodeTitle = getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        episodeTitle = audioItem.title;

                        // The variables named url and time hold the item's artist and album; the
                        // first present detail has no leading comma.
                        String url = audioItem.artist;
                        String time = audioItem.album;
                        String date = audioItem.date;

                        boolean hasUrl = url != null &&
                                url.length() > 0;

                        boolean hasTime = time != null &&
                                time.length() > 0;

                        boolean hasDate = date != null &&
                                date.length() > 0;

                        // Append extra details onto episode title, if available
                        if (hasUrl || hasTime || hasDate) {
                            episodeTitle += " (";

                            if (hasUrl) {
                                episodeTitle += url;

                                if (hasTime) {
                                    episodeTitle += ", " + time;
                                }

                                if (hasDate) {
                                    Date startDate = DateParser.parse(date);
                                    // An unparseable date is left out, but the parentheses opened
                                    // above are still closed, so artist and album still appear.
                                    if (startDate != null) {
                                        episodeTitle += ", ";
                                        episodeTitle += DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTime) {
                                episodeTitle += time;

                                if (hasDate) {
                                    Date startDate = DateParser.parse(date);
                                    if (startDate != null) {
                                        episodeTitle += ", ";
                                        episodeTitle += DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date startDate = DateParser.parse(date);
                                if (startDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle += ")";
                        }

                        episodeTitle += " ";
                        episodeTitle += audioItem.uri;
                    } else {
                        // With a playlist but no item at trackIndex, an empty title is shared.
                        // With no playlist, the activity title is shared without a uri.
                        episodeTitle = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(intent);

                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Recomputes item visibility on each menu preparation. Go-to-current is shown when the service
     * holds this playlist and the playlist's current track is set and differs from the shown one.
     * Cache items are hidden when caching is disabled or no cache service or playlist is present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null &&
                    audioService != null) {

                boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                boolean visible = sameAsCurrentPlaylist &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex;

                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (!cacheEnabled ||
                cacheService == null ||
                playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

            return super.onPrepareOptionsMenu(menu);
        }

        String currentFile = getCurrentFile();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isCacheable = audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isDownloaded(currentFile);

        if (downloadItem != null) {
            downloadItem.setVisible(isCacheable && canDownload(currentFile));
        }

        if (cancelDownloadItem != null) {
            // Unlike updateMenuItems, cancel here is also shown while the download is only queued.
            cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(currentFile));
        }

        if (deleteItem != null) {
            deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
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
     * Only the track index survives recreation; onCreate reads it back with the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CURRENT_TRACK, trackIndex);
    }


    /**
     * Loads the playlist if needed, shows the saved or requested track, and reads the play mode
     * preference. It then binds both services and registers the three broadcast receivers that
     * onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast35811_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            // A track already chosen, for example restored in onCreate, takes precedence over the
            // intent's TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        // Make sure title, etc. matches track
                        showTrack(index);
                    }
                }
            }
        }

        // Get preferred play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!audioServiceBound &&
                !audioBindRequested) {
            // The audio service is only bound here, with BIND_AUTO_CREATE, and not started. It is
            // started by startAudioService when playback is requested.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(),
                    AudioService.class);

            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to audio cache service
        if (!cacheServiceBound &&
                !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // The cache service is started as well as bound, so it outlives this activity's
            // binding. BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else {

            if (cacheServiceBound &&
                    cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast35811_cache.dat");
            }
        }

        // Register to receive stream state, progress and track change messages from the audio service
        if (audioReceiver == null) {

            // Each receiver is registered only when its field is null, and onStop nulls it after
            // unregistering, so a receiver is never registered twice.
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

        // Register for download progress messages
        if (downloadReceiver == null) {

            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        // Register for cache progress messages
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
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Returns at once if the audio service is not connected yet; onServiceConnected calls it
        // again on connection.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache to save before the service reference is cleared below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds when a bind was merely requested too, so a connection still pending at stop is
        // released and not delivered later.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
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

        // Cleared so getSeekBar, setupSeekBar and setStatusText look the views up again after
        // restart.
        statusView = null;
        seekBar = null;
    }


    /**
     * A background colour of -1 leaves the controls and header backgrounds unchanged. The text
     * colour is passed on, so -1 there makes applyToolbarColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache service broadcasts about the shown file by updating the status line,
     * progress bar, saved state and menu items. Broadcasts for other files are ignored, except
     * LOADED, which is matched on cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {

                String currentCacheFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (currentCacheFilename != null) {
                    if (currentCacheFilename.equals("audio_cache.dat") ||
                            currentCacheFilename.equals("Podcast35811_cache.dat")) {

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    if (cacheService != null &&
                            playlist != null &&
                            uri != null) {

                        // If the service is on this track, its current position is stored with
                        // DOWNLOADED so playback from the cache can resume there. Otherwise -1
                        // stores the state alone and keeps any saved position.
                        int seekPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getPosition();
                        }

                        if (seekPosition != -1) {
                            cacheService.setProgressAndState(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    // The deleted message stays for 4500 ms, then the status returns to the
                    // service's playing or paused state, or to the cache's state for the file, and
                    // the menu is refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        CacheItem.CacheState state = cacheService.getState(getCurrentFile());
                                        showCacheStatus(state);
                                    }
                                } else if (cacheService != null) {
                                    CacheItem.CacheState state = cacheService.getState(getCurrentFile());
                                    showCacheStatus(state);
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast toast = Toast.makeText(Podcast35811_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    // The cancelled status is shown and the menu refreshed; unlike the
                    // downloader's cancel broadcast, the progress bar is left as it is.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null &&
                            errorMessage.length() > 0) {

                        // A non-empty error text from the service is shown wrapped in
                        // error_message; otherwise the generic ERROR description is shown.
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file under the FILE extra, not FROM_URI as the others
                // do.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {

                        // STATUS must be the exact name of a CacheState constant, since valueOf
                        // accepts no other string.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts. State changes for the shown track update buttons, blink,
     * status and bar, while state changes for any other track reset the controls. Position updates
     * are saved to the cache, and track changes follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int audioMode = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // A state change applies to this screen only with player type 2, a playlist, an
                // item in the broadcast, and the playlist's current track being the shown one and
                // the same item as the broadcast's.
                boolean sameMode = audioMode == 2;
                boolean sameCurrentPlaylist = sameMode &&
                        playlist != null &&
                        currentItem != null;
                if (sameCurrentPlaylist) {
                    // Is this the service's current track?
                    if (playlist.getCurrentIndex() == trackIndex &&
                            currentItem.isSameAs(playlist.getCurrentItem())) {
                        sameCurrentPlaylist = true;
                    } else {
                        sameCurrentPlaylist = false;
                    }
                }

                if (sameMode &&
                        sameCurrentPlaylist) {

                    // Change of playback state (Preparing, Playing, Paused, Stopped, etc.)
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Preparing) {

                        stopBlinking();

                        // Show buffering status
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {

                                if (audioItem.isRemote()) {

                                    // Do not show buffering status when playing from cache
                                    if (cacheService == null ||
                                            !cacheService.isDownloaded(audioItem.uri)) {

                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    } else if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Paused ||
                            playbackState == AudioService.PlaybackState.Stopped) {

                        String currentFile;
                        CacheItem.CacheState cacheState;
                        CacheItem.CacheState status;

                        if (playbackState == AudioService.PlaybackState.Playing) {

                            setupSeekBar();
                            stopBlinking();

                            currentFile = getCurrentFile();
                            cacheState = CacheItem.CacheState.PLAYING;
                            status = resolveCacheStatus(currentFile, cacheState);
                        } else if (playbackState == AudioService.PlaybackState.Paused) {

                            startBlinking();
                            status = CacheItem.CacheState.PAUSED;
                        } else {

                            resetProgress();

                            stopBlinking();

                            currentFile = getCurrentFile();
                            cacheState = CacheItem.CacheState.STOPPED;
                            status = resolveCacheStatus(currentFile, cacheState);
                        }

                        showCacheStatus(status);
                    }

                    // When playback starts, the go-to-current item may need to appear or
                    // disappear.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {

                        updateGotoItemVisibility();
                    }
                } else {

                    // A state change for another track or player type resets the bar to zero and
                    // shows the play button here.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Only positions for the shown file are applied. Each one is also saved to the
                // cache, so the bar can be restored after leaving the screen.
                if (isCurrentFile(path)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {

                        seekBar.setProgress(seekPos);

                        String time = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(time);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(path, seekPos);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Now-playing text is not shown here

            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when the index differs and the service
                // holds this playlist; a -1 index is rejected by showTrack's item check.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast35811_Episode.this.trackIndex && isPlaylistActive()) {

                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Any audio service error shows the ERROR status while the service is bound,
                // whatever track it concerns.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }

        private PauseClickListener() {
        }
    }

    /**
     * Plays in the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast35811");
        }

        private PlayClickListener() {
        }
    }

    /**
     * Shows download byte progress, cancellation and errors for the shown file, and refreshes the
     * menu items after each of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String progress = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS";
            String cancelled = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED";
            String error = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR";

            String action = intent.getAction();
            if (progress.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar shows the
                    // fraction. Without one, only the bytes received so far are shown and the bar
                    // is left as it is.
                    if (totalBytes > 0) {

                        // Display human-readable text, e.g. 67.3MB of x.xGB
                        String progressMessage;
                        progressMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressMessage);

                        int currentProgress = TimeFormatter.toProgressUnits(progressBytes);
                        int currentMax = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(currentMax);
                            downloadProgress.setProgress(currentProgress);
                            // The bar stays visible while progress is below the max and hides once
                            // they are equal. Example: 5 of 10 units shows it, 10 of 10 hides it.
                            downloadProgress.setVisibility(currentProgress < currentMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressMessage;
                        progressMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressMessage);
                    }

                    updateMenuItems();
                }
            } else if (cancelled.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if (error.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null &&
                            errorMessage.length() > 0) {

                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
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
