/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, stream, download
 * or delete it. On each start, onStart takes the cached playlist from the playlist manager and
 * shows the track named by the saved index or the intent's TRACK_INDEX extra. It then binds the
 * audio and cache services and registers three local broadcast receivers; onStop releases all of
 * them again. The two ServiceConnection callbacks align this screen's playlist with the audio
 * service's, and the receivers keep the status text, seek bar, play/pause buttons and menus in
 * step with playback and downloads. Nearly every method reads the shared fields playlist,
 * trackIndex, audioService and cacheService, and each service field is null while unbound, so each
 * method checks for null first.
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
 * Activity for a single episode. The view fields below are looked up lazily with findViewById and
 * cached; onStop drops statusText and seekBar so they are looked up again after a restart, while
 * the button and container references stay cached for the activity's lifetime.
 */
public class Podcast_1617132364_80ee3b13f6_Episode extends MivorioActivity {

    /**
     * Attached to the pause button in onCreate, and swapped onto the buttons container by
     * updateControls while the shown track is playing. It relies on pausePlayback, which does
     * nothing unless the audio service is on this exact playlist and track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Attached to the play button in onCreate, and to the buttons container whenever playback of
     * the shown track is not running. It plays in playerMode, which onStart reloads from the
     * podcast preferences, so a plain tap follows the user's default mode while the context menu's
     * stream entry forces STREAM.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            play(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617132364_80ee3b13f6");
        }
    }

    /**
     * Starts at -1 to mean not looked up yet. onCreate replaces it with the value
     * AppUtils.getActivityIndex returns for the podcast list activity, and showTrack passes it to
     * AppUtils.getActivityName to name the analytics category.
     */
    int accentColor;
    /**
     * Set once in the static initializer. It gates the download entries in both the context menu
     * and onPrepareOptionsMenu.
     */
    private static boolean downloadAllowed;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound becomes true only once onServiceConnected gets a live service.
     * serviceBindRequested is set just before bindService is called, so onStart does not bind a
     * second time while a connection is still pending. onStop unbinds when either flag is set,
     * because a pending bind must also be released.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Cleared only in onStop. onServiceDisconnected leaves it set, so a lost connection is not
     * bound again, while the registered binding is still released at stop.
     */
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;
    private boolean showShareAction;
    /**
     * Toggled on every blink tick, so the current-time label alternates between visible and
     * invisible while paused playback is shown.
     */
    private boolean timeBlinkOn;
    private LocalBroadcastManager broadcastManager;
    /**
     * Colour used to tint the play/pause icons and the text views. applyColor replaces it with the
     * toolbar theme colour or a swatch text colour; if the theme cannot be resolved, the previous
     * value stays in place.
     */
    private int currentColor;
    /**
     * Swatch colour from onToolbarSwatchReady, applied to the controls and header backgrounds.
     */
    private int toolbarSwatch;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the audio service's
     * own instance, so both sides then read the current index and playback state from one object.
     */
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when no track has been shown. It is saved under
     * "Track" in onSaveInstanceState and compared with the audio service's currentTrackIndex to
     * decide whether playback events belong to this screen.
     */
    private int trackIndex;
    /**
     * These four references are captured in onCreateOptionsMenu and stay null until the options
     * menu exists, so updateGotoMenuItem, updateMenuItems and onPrepareOptionsMenu check each of
     * them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View buttonsView;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * STREAM until onStart reads the default play mode from the preferences. play() downloads
     * instead of streaming when this is anything other than STREAM.
     */
    private PlayerType playerMode;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The cache
     * receiver uses it to restore the status text 4.5 seconds after a deletion message.
     */
    private final Handler uiHandler;
    /**
     * Drives the blinking current-time label while playback of the shown track is paused; it is
     * started from the Paused branches and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    static {
        // The static initializer runs once per class load, so every instance shares the same
        // download flag and parent checker.
        downloadAllowed = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    public Podcast_1617132364_80ee3b13f6_Episode() {
        accentColor = -1;
        // -1 marks that no track is shown yet; onStart and onCreate then fall back to the intent's
        // TRACK_INDEX extra.
        trackIndex = -1;
        showShareAction = true;
        currentColor = -536870913;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        playerMode = PlayerType.STREAM;
        uiHandler = new Handler();
        // Connection to the audio service. It reconciles this screen's playlist with whatever the
        // service already holds, so opening the screen never replaces a playlist that is actively
        // playing elsewhere.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service. If that reference is already
                // empty, the method returns before serviceBound is set, and the screen carries on
                // as if unbound.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                if (audioService == null) {
                    return;
                }
                serviceBound = true;
                // Brings the seek bar, time labels and play/pause buttons in line with the service
                // as soon as it is available; before this point audioService was null and
                // refreshSeekBar did nothing.
                refreshSeekBar();
                // There are four outcomes when this screen has a playlist. If the service is
                // empty, ours is handed over. If it holds the same playlist, its instance is
                // adopted. If it holds a different playlist that is not preparing, playing or
                // paused, ours replaces it. If the different playlist is busy, the service is left
                // alone so the other playback continues.
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else if ((serviceList.playbackState != AudioService.PlaybackState.Preparing) &&
                            (serviceList.playbackState != AudioService.PlaybackState.Playing) &&
                            (serviceList.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto-current-track item and the download items depend on the service's
                    // playlist, so the options menu is rebuilt after reconciling.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the shown track, startBlinking schedules the
                    // blink timer, which matches the Paused branch of syncWithService.
                    if ((audioService != null) && 
                            (playlist.getCurrentIndex() == trackIndex) && 
                            (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                    return;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                        String className = getClass().getName();
                        // The contains test also accepts an owner name that is only part of this
                        // class name. For example, an owner name ending in
                        // Podcast_1617132364_80ee3b13f6 is contained in the full name of this
                        // _Episode class.
                        if ((className.equals(serviceList.ownerName)) || className.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing audioService makes every later check treat the service as absent until
                // it reconnects; serviceBindRequested stays set so onStop still unbinds.
                serviceBound = false;
                audioService = null;
            }
        };
        // Connection to the download cache service. Once it is connected, the status, saved seek
        // position and download menu items for the shown track can be worked out.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                // cacheBound is set even when the reference is empty, which stops onStart from
                // binding again; cacheService stays null in that case, so the cache features
                // remain off.
                cacheBound = true;
                if (cacheService != null) {
                    // Selects the shared cache file first, then asks the service to load this
                    // podcast's own cache file unless it is already marked as loaded.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadCacheFileIfNotMarked("Podcast_1617132364_80ee3b13f6_cache.dat");
                    if (playlist != null) {
                        // Shows the cached state of the displayed track. The saved seek position
                        // is restored only when the audio service is not already on this playlist
                        // and track; in that case refreshSeekBar has taken the live position from
                        // the service instead.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            updateCacheStatus(item.uri);
                            boolean same = false;
                            if (audioService != null) {
                                same = playlist.isSamePlaylist(audioService.getPlaylist());
                                same = same && (audioService.currentTrackIndex == trackIndex);
                            }
                            if (!same) {
                                restoreSeekProgress(item.uri);
                            }
                        }
                        // Runs only when a playlist exists. Cache state decides whether download,
                        // cancel and delete are visible, so the menu is recomputed now that the
                        // cache service is available.
                        updateMenuItems();
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };
        // Each tick applies the current flag and then flips it. A first tick with timeBlinkOn
        // false hides the label and sets the flag true; the next tick shows it again. stopBlinking
        // forces the label back to visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((timeBlinkOn ? View.VISIBLE : View.INVISIBLE));
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    }

    /**
     * Adds an entry only when the id is not already in the menu, so repeated calls never add
     * duplicates. Items go into group 0 with order 0, so the menu keeps them in the order they
     * were added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * A colour of -1 means the value is resolved from the toolbar theme attribute. Any other
     * value, such as a swatch text colour, is used directly. SRC_IN tints only the opaque pixels
     * of the play and pause icons. The local text-view variables shadow the cached fields of the
     * same names, so these lookups do not fill those fields.
     */
    private void applyColor(int color) {
        if (color  == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(currentColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(currentColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(currentColor);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_text);
        if (titleTextView != null) {
            titleTextView.setTextColor(currentColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(currentColor);
        }        
    }

    /**
     * Returns false while the cache service is unbound. Otherwise a download is allowed for every
     * state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, CANCELLED and
     * ERROR allow one.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(filename);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && 
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Reports NONE while the cache service is unbound, so callers such as showTrack hide the
     * download progress bar in that case.
     */
    private CacheItem.CacheState getCacheState(String filename) {
        if (cacheService != null) {
            return cacheService.getState(filename);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Returns the URI of the shown item, which is also its key in the cache service, or an empty
     * string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Reads the bar through getSeekBar so it is looked up if needed. With no seek bar the value is
     * 0, and play() then sends SEEK_TO 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Lazy lookup. Because onStop clears the field, the first call after a restart finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Looks the progress bar up if needed and hides it completely, so it takes no space in the
     * layout.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty names never match. Without that check, a broadcast with an empty file would
     * match a screen that has no track, because getCurrentFileName also returns an empty string
     * then.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()));
    }

    /**
     * True when the service holds this playlist and is positioned on the shown track. The result
     * says nothing about whether audio is actually running, so callers combine it with isPlaying
     * or isPaused.
     */
    private boolean isCurrentPlaying() {
        boolean returnValue = playlist != null && audioService != null;
        if (returnValue) {
            returnValue = playlist.isSamePlaylist(audioService.getPlaylist());
            if (returnValue) {
                returnValue = audioService.currentTrackIndex == trackIndex;
            }
        }
        return returnValue;
    }

    /**
     * Compares the shown index with the playlist's own current index, not with the service's.
     * updateGotoMenuItem uses it to tell whether the user is viewing a different track from the
     * active one.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * DOWNLOADING only; a QUEUED file does not count.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the audio service holds this playlist, whatever track it is on. It gates the stop
     * and rewind actions and the following of TRACK_CHANGED broadcasts.
     */
    private boolean isPlaylistActive() {
        boolean returnValue = audioService != null && playlist != null;
        if (returnValue) {
            returnValue = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return returnValue;
    }

    /**
     * Used for the cancel-download entries, which apply both while a download is queued and while
     * it is in progress.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Only pauses when the service is on this playlist and on the shown track; otherwise a tap on
     * pause has no effect. The cache entry is marked PAUSED before the PAUSE intent goes out, so
     * the cache state is already PAUSED by the time the audio service acts on the intent.
     */
    private void pausePlayback() {
        boolean bPlaying = false;
        if (audioService != null && playlist != null) {
            bPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (bPlaying) {
                bPlaying = audioService.currentTrackIndex == trackIndex;
            }
            if (bPlaying) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Chooses one of four outcomes for the shown item. Local files and assets always play. Remote
     * files already in the cache play from there. Other remote files stream when type is STREAM,
     * and otherwise start a download if one is allowed. Live streams and invalid indexes start
     * nothing. Each play intent carries the seek bar position as SEEK_TO, so playback resumes
     * where the bar shows.
     */
    private void play(PlayerType type) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service receives this playlist before the PLAY intent is sent, so the TRACK_INDEX
        // extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // Stores the start position in the cache as well, so the saved progress for this
                // URI matches where playback starts.
                int seekProgress = getSeekProgress();
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekProgress);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startAudioService(playIntent);
                return;
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isDownloaded(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekProgress = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                        cacheService.setProgress(item.uri, seekProgress);
                        // Shows STREAMING instead of PLAYING when the service is currently
                        // streaming this same file, since a PLAY for a cached copy does not change
                        // the label until the service reports a new state.
                        boolean localMusic = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        setStatusText(localMusic ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(playIntent);
                        return;
                    }
                    if (type == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekProgress = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                        cacheService.setProgress(item.uri, seekProgress);
                        // The reverse case: if the service is already playing this file from a
                        // local copy, the label says PLAYING rather than STREAMING.
                        boolean localMusic = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                        setStatusText(localMusic ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(playIntent);
                        return;
                    }
                    // Reached when the mode is not STREAM and the file is not cached. If
                    // canDownload is false, for example because the file is queued or downloading,
                    // nothing happens.
                    if (canDownload(item.uri)) {
                        String filename = item.uri;
                        if ((filename == null) || (filename.length() <= 0)) {
                            return;
                        }
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The current seek position is saved before the download starts, so
                            // later playback of the downloaded file can resume from it.
                            cacheService.setProgress(item.uri, getSeekProgress());
                            if (!cacheService.download(filename, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    // A remote, non-live item cannot be played or downloaded without the cache
                    // service, so the user gets a toast instead.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Always looks the seek bar up again and does nothing until both the bar and the audio service
     * exist. If the service is prepared on the shown track, the bar shows the live position and
     * duration. Otherwise it shows the progress saved in the cache for this URI, or zero.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean bPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean bCurrentTrack = bPlaylistActive && audioService.currentTrackIndex == trackIndex;

            // Example: with the service prepared on this track, a duration of 180000 ms and a
            // position of 65000 ms, the bar gets max 180000 and progress 65000, and both labels
            // are formatted by TimeFormatter.formatMillis.
            if (audioService.isPrepared() && bCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                String totalTimeStr = "";
                pos = audioService.getDuration();
                if (pos > 0) {
                    totalTimeStr = TimeFormatter.formatMillis(pos);
                } else {
                    totalTimeStr = "0:00";
                }
                setTotalTime(totalTimeStr);

                // Starts the once-per-second position updates. seekUpdater posts itself again
                // while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    String progressStr = "";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        progressStr = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressStr = "0:00";
                    }
                    setCurrentTime(progressStr);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Reinstalled on every refresh. Only user drags act. A drag seeks the service only
            // when it is on the shown track; in every case the new position is saved in the cache,
            // so a later play starts from it through SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean bPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean bCurrentTrack = bPlaylistActive && audioService.currentTrackIndex == trackIndex;

                        if (bCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileName(), progress);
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

            // updateControls receives true, which shows pause, only when the service is playing
            // and positioned on the shown track; every other combination shows play.
            boolean enablePlay = !audioService.isPlaying() || !bCurrentTrack;
            updateControls(!enablePlay);
        }
    }

    /**
     * Zeroes the bar and label. Callers that want the saved position follow this with
     * restoreSeekProgress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies only a positive saved position. With 0 or no cache service, the bar keeps its
     * current value, usually the zero that resetSeekBar just set.
     */
    private void restoreSeekProgress(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Prefers the cache state of the file and uses def only when that state is NONE. For example,
     * while playing a file whose cache state is STREAMING, the status reads STREAMING rather than
     * PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState def) {
        CacheItem.CacheState status;
        if (cacheService != null) {
            status = cacheService.getState(filename);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status == CacheItem.CacheState.NONE) {
            status = def;
        }
        return status;
    }

    /**
     * Lazily finds the current-time label; it is a no-op when the layout lacks the view.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Shows free text such as buffering, download progress or error messages, as opposed to
     * setStatusText, which maps a cache state to its description.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * READY and STOPPED clear the label, so an idle track shows no status; every other state shows
     * its own description.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.READY || status == CacheItem.CacheState.STOPPED) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Fills every detail view for item i and makes it the shown track. An index with no item
     * changes nothing, and trackIndex keeps its previous value. After the views, it refreshes the
     * cache status, duration, saved seek position, menus and playback controls, and then logs an
     * analytics event.
     */
    private void showTrack(int i) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                trackIndex = i;
                String title = item.title;
                String description = item.description;
                String date = "";
                String publishDate;
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // wording and month, measured from now. A date that cannot be parsed is shown as
                // the raw string, and a missing date hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    publishDate = item.date;
                    Date parsedDate = DateParser.parse(publishDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = publishDate;
                    }
                } else {
                    date = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                String trackInfo;

                // Shows the position as one-based. For example, trackIndex 0 in a playlist of 12
                // passes 1 and 12 to the x_of_y string.
                if ((trackIndex != -1) && (playlist != null)) {
                    trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfo);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    String actualDescription = description;
                    // Only null is replaced with the no-description text; an empty description is
                    // shown as empty.
                    if (actualDescription == null) {
                        actualDescription = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(actualDescription);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistName = item.artist;
                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether the artist name is empty.
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                updateCacheStatus(item.uri);
                // Hides a progress bar that may remain from a previously shown track, unless this
                // item is the one being downloaded.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item's duration is in seconds while the seek bar works in milliseconds. For
                // example, 90 seconds gives a label from formatSeconds(90) and a max of 90000.
                // When the duration is 0, the max and the total label keep their previous values.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The reset must come first: restoreSeekProgress only overwrites the bar with a
                // positive saved position, so a track with no saved progress starts from zero
                // rather than the previous track's position.
                resetSeekBar();
                restoreSeekProgress(item.uri);

                updateGotoMenuItem();
                updateMenuItems();
                // Runs last, so the service's live state overrides the cached status and position
                // that were just shown.
                syncWithService();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, accentColor) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Starting the service before binding it means it keeps running after this activity unbinds in
     * onStop. If already bound, only the seek bar and buttons are refreshed, because
     * onServiceConnected will not run again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, 1);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Stops the timer only when the label has been found, and then leaves the label visible, since
     * a tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets the buttons, blink timer, status text and seek bar from the service's current state, as
     * the STATE_CHANGED broadcast does, so a freshly shown track matches playback. When the
     * service is not on this track, only the buttons are set and any blinking stops.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControls((audioService.isPlaying() && isCurrentPlaying()));
            if (!isCurrentPlaying()) {
                stopBlinking();
                return;
            }
            // status starts as PLAYING, but each branch sets the status text itself; Preparing
            // shows a buffering message only for a remote file that is not in the cache.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                status = resolveStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // After a stop, the bar returns to the progress saved in the cache rather than
                // staying at the last live position.
                resetSeekBar();
                restoreSeekProgress(getCurrentFileName());
                stopBlinking();
                status = resolveStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the last status text stays.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getState(filename);
            setStatusText(status);
        }
    }

    /**
     * true shows pause and makes a tap on the buttons container pause; false shows play and makes
     * that tap play. The views are looked up lazily on the first call.
     */
    private void updateControls(boolean playing) {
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
     * The goto item is visible only when the service is on this playlist, a track is shown, and
     * the playlist's current track differs from the shown one. The menu is invalidated only when
     * the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean after = gotoCurrentTrackItem.isVisible();
            boolean state = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (after != state) {
                gotoCurrentTrackItem.setVisible(state);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only if at least one
     * of them changed. All three are hidden while the cache service or playlist is missing.
     * Download and cancel apply only to remote files that are not in the cache; delete applies to
     * any file in the cache.
     */
    private void updateMenuItems() {
        boolean bNeedRefresh = false;

        // Reads the field into a local once, so all checks below use the same service reference.
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showItems = item != null && item.isRemote() && !cacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean before = downloadItem.isVisible();
                boolean state = showItems && canDownload(filename);
                if (before != state) {
                    downloadItem.setVisible(state);
                    bNeedRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean before = cancelDownloadItem.isVisible();
                boolean state = showItems && isDownloading(filename);
                if (before != state) {
                    cancelDownloadItem.setVisible(state);
                    bNeedRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean before = deleteItem.isVisible();
                boolean state = cacheService.isDownloaded(getCurrentFileName());
                if (before != state) {
                    deleteItem.setVisible(state);
                    bNeedRefresh = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    bNeedRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    bNeedRefresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    bNeedRefresh = true;
                }
            }
        }
        if (bNeedRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The string is the title resource used for this screen's toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1617132364_80ee3b13f6_activity_title);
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
     * The names come from a string-array resource and are used by the base class to work out the
     * parent screen.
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
        // Delegates to the static checker with this activity and the "material" key.
        boolean bResult = parentChecker.isReachable(this, "material");
        return bResult;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish() is called before the base handling, so the screen closes even if the base class
     * would otherwise navigate somewhere else.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Only stream and play
     * break out of the switch to log the play analytics event; every other id returns directly.
     * Actions that need the cache service fall back to sending it an intent when it is unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each autoplay PendingIntent gets a fresh request code, so the system
                        // does not merge it with an earlier pending intent for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1617132364_80ee3b13f6.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // Starts a download that later fires autoplayIntent to play the track
                            // once the file is available.
                            cacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
                        } else {
                            // Without a bound cache service, the same download is requested
                            // through an intent that carries the URI, the autoplay flag and the
                            // PendingIntent.
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        returnValue = true;
                        break;
                    }
                }

                return true;
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: // cancel_download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14: // stream
                play(PlayerType.STREAM);
                returnValue = true;
                break;
            case 15: // play
                play(playerMode);
                returnValue = true;
                break;
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18 :
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved progress of the playlist's current
                    // item, which may differ from the shown track. The seek bar is zeroed only
                    // when the service is on the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617132364_80ee3b13f6");

        return returnValue;
    }

    /**
     * Inflates the controls into their stub and wires the play, pause and container views to their
     * click listeners and to the context menu. It then restores the saved track index, loads the
     * banner ad, routes volume keys to the music stream and applies the theme colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1617132364_80ee3b13f6_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps whatever id its root view declares.
            controlsViewStub.setInflatedId(-1);
            View view = controlsViewStub.inflate();
            if (view == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container means a long press opens the audio
            // context menu built in onCreateContextMenu.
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

        if (accentColor == -1) {
            accentColor = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6");
        }

        // The saved index is shown right away only if a playlist is already present. Otherwise
        // onStart shows it after loading the cached playlist, because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1617132364_80ee3b13f6_PlaylistManager.getCachedPlaylist();
                showTrack(idx);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColor resolve the colour from the toolbar theme; onToolbarSwatchReady may
        // apply a different colour later.
        applyColor(-1);
    }

    /**
     * Builds the menu only while the cache service and playlist are available. Remote files not
     * yet in the cache get download, cancel, stream, pause and stop entries. Local or cached files
     * get play, pause and stop. Rewind appears when the bar is past zero, and delete appears when
     * the file is in the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileName())) {
                    boolean canDownload = downloadAllowed && canDownload(getCurrentFileName());
                    if (canDownload) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileName())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered only when the cache state shows no stream, download,
                    // cached copy or active playback of this file; for example, a file in NONE or
                    // ERROR can be streamed.
                    boolean canStream = true;
                    if (cacheService != null) {
                        String filename = getCurrentFileName();
                        CacheItem.CacheState status = cacheService.getState(filename);
                        if (status == CacheItem.CacheState.STREAMING ||
                                status == CacheItem.CacheState.DOWNLOADING ||
                                status == CacheItem.CacheState.DOWNLOADED ||
                                status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.PAUSED) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isDownloaded(getCurrentFileName())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * updateGotoMenuItem change later. The share item is pinned to the action bar with its icon
     * when sharing is enabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * onStop does not stop the blink timer, so blinking can still be running if the activity is
     * destroyed while paused playback is shown; it is stopped here.
     */
    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * A new intent reuses this instance. The playlist is refreshed from the manager's cache, and
     * the old one is kept if none is cached. The view changes only when the intent names a track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist list = Podcast_1617132364_80ee3b13f6_PlaylistManager.getCachedPlaylist();
        if (list != null) {
            playlist = list;
        }
        int idx = intent.getIntExtra("TRACK_INDEX", -1);
        if (idx != -1) {
            showTrack(idx);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The same rewind as context menu entry 18: the service seeks to zero, the current
            // item's saved progress is cleared, and the bar is zeroed only when the service is on
            // the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.share:
                // Without a playlist the activity title is shared. With a playlist but no item at
                // trackIndex, the shared text is empty.
                String s = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String snippet = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPublishDate = publishDate != null && publishDate.length() > 0;
                        // Builds a text of the form title (artist, album, date) followed by the
                        // URI, leaving out empty parts. For example, title Ep 1, artist Ann and
                        // album Show with no date give "Ep 1 (Ann, Show) <uri>". The date is added
                        // only when it parses and is formatted as an abbreviated date.
                        if (hasArtist || hasAlbum || hasPublishDate) {
                            snippet += " (";
                            if (hasArtist) {
                                snippet += artist;
                                if (hasAlbum) {
                                    snippet += ", " + album;
                                }
                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        snippet += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                snippet += album;
                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        snippet += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    snippet += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            snippet += ")";
                        }
                        snippet += " ";
                        snippet += audioItem.uri;
                        shareText = snippet;
                    }
                    s = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is inserted into the listening_to string and sent as plain text,
                // so the user can pick the app to share with.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, s));
                startActivity(intent);
                return true;
            case R.id.goto_current_track: // goto_current_track
                int msgResId;
                // Jumps to the playlist's current track. A toast explains when there is no
                // playlist or no current track.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        msgResId = R.string.no_current_track;
                    }
                } else {
                    msgResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent);
                }
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.stop: // stop
                // Stops only when the service holds this playlist, so the action cannot stop a
                // different podcast's playback.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the same visibility rules every time the menu is prepared. Here cancel is also
     * shown for queued downloads, and all download items are hidden when downloads are not
     * allowed. The goto item needs an active playlist whose current index is neither -1 nor the
     * shown one; for example, showing track 2 while track 5 is current makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = !(!playlistActive || (currentTrackIndex == -1) || (currentTrackIndex == trackIndex));
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadAllowed && cacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showItems = item != null && item.isRemote() && !cacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(showItems && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showItems && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileName()));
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

    /**
     * trackIndex is stored under "Track", where onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order: load the playlist and show a track, read the play mode, bind the audio service and
     * start and bind the cache service, register the three receivers, then refresh the seek bar.
     * On a first start audioService is still null, so that last refresh has no effect and the real
     * one comes from onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1617132364_80ee3b13f6_PlaylistManager.getCachedPlaylist();
        }
        if (playlist != null) {
            int idx = -1;
            // A track already shown before the stop is shown again; otherwise the intent's
            // TRACK_INDEX extra decides, and -1 leaves the screen empty.
            if (trackIndex != -1) {
                idx = trackIndex;
                showTrack(idx);
            } else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    idx = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        showTrack(idx);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It is started later through
        // startAudioService, when the user plays something.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, 1);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, 1 | 64);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1617132364_80ee3b13f6_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so every start registers exactly one receiver.
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!= null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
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
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        refreshSeekBar();
    }

    /**
     * The cache state is saved while cacheService still points to the bound service, before the
     * unbinding below sets it to null. After unbinding and unregistering the receivers, the cached
     * seek bar and status views are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * An action of -1 means no swatch colour was delivered, so the backgrounds are left alone; the
     * text colour is applied in every case, and -1 there again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int action, int textColor) {
        if (action != -1) {
            toolbarSwatch = action;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColor(textColor);
    }

    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs once per second while the service is playing or paused. It updates the bar and label
     * only when the service is on the shown track, and it posts itself again only while playing,
     * so pausing or stopping ends the loop. For example, a position of 65000 ms sets progress
     * 65000 and a label from formatMillis(65000).
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null)) {
                if ((audioService.isPlaying()) || (audioService.isPaused())) {

                    boolean bPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bCurrentTrack = bPlaylistActive && audioService.currentTrackIndex == trackIndex;

                    if (bCurrentTrack) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles cache service broadcasts. Except for LOADED, each one is ignored unless its URI or
     * file matches the shown track, and each matching event updates the status text and menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files that this screen selects and loads count; LOADED
                    // events for other files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1617132364_80ee3b13f6_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // When the service is on the shown track, its live position is stored
                            // with the DOWNLOADED state, so later playback of the cached copy
                            // resumes there; otherwise only the state changes.
                            int pos = -1;
                            if (isCurrentPlaying()) {
                                pos = audioService.getPosition();
                            }

                            if (pos != -1) {
                                cacheService.setProgressAndState(uri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            // The deleted message stays for 4.5 seconds. Then the status returns
                            // to the playback state if the service is playing or paused, or to the
                            // cache state otherwise; all fields are read again when the runnable
                            // runs.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentFileName()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFileName()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1617132364_80ee3b13f6_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (statusStr != null) {
                            // The STATUS extra must be the exact name of a CacheState constant;
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

                // A state change counts for this screen only if it comes from player type 2,
                // carries an item that matches the playlist's current item, and that current index
                // is the shown track. Otherwise the screen shows an idle state. For example, the
                // service playing track 3 while track 4 is shown resets the bar and shows the play
                // button.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                } else {
                    // STATE must name an AudioService.PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                    updateControls(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        status = resolveStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = resolveStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is updated only when playback starts, because that is when the
                    // playlist's current track can come to differ from the shown one.
                    newState = AudioService.PlaybackState.valueOf(stateStr);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are used. They update the bar and label and
                // are also saved in the cache, so the position survives leaving the screen. A
                // missing position extra counts as 0.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(filename)) {
                    int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, pos);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it is playing this screen's
                // playlist and the index differs from the shown one.
                int idx = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (idx != trackIndex && isPlaylistActive()) {
                    showTrack(idx);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Errors are shown only while the audio service is bound; the broadcast is not
                    // checked against the shown file.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download broadcasts for the shown file: progress text and bar while downloading, and
     * cancel and error states.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                        // With a known total, the progress bar works in the units that
                        // TimeFormatter.toProgressUnits returns, and it hides itself once progress
                        // reaches the total. With an unknown total, only a byte-count message is
                        // shown.
                        if (totalBytes > 0) {
                            String progressString = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressString);
                            int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                            int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(totalKb);
                                downloadProgressBar.setProgress(progressKb);
                                downloadProgressBar.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressString = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressString);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        // After a cancel, the progress bar is hidden and the menus are recomputed,
                        // so the download entry can appear again.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        // The error text from the broadcast is shown when present; otherwise the
                        // generic ERROR state description is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
