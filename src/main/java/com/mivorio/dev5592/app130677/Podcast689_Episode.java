/*
 * Shows one episode of a playlist and controls its playback and offline caching through two bound
 * services: an audio player and an audio cache. onStart loads the playlist and binds both
 * services. It also registers three local broadcast receivers, and onStop undoes all of this. The
 * shown track is set by trackIndex plus playlist, and getCurrentFile turns that pair into the URI
 * that every cache call and broadcast filter compares against. showTrack fills the views from the
 * playlist item and then hands the final word to syncWithService. The buttons, context menu and
 * options menu lead to playWithMode, pausePlayback or cache actions. When the cache service is not
 * bound, download and delete are sent as service intents.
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
 * Activity for displaying details of a podcast episode.
 */
public class Podcast689_Episode extends MivorioActivity {

    /**
     * The episode list being shown. onServiceConnected may replace it with the service's own
     * instance when both hold the same playlist, so that index and state come from the player.
     */
    private Playlist playlist;
    int pluginId = -1; // the plugin ID, looked up from the podcast class name
    /**
     * Index of the displayed item in playlist; -1 means no track is shown yet. It is saved under
     * "Track" across recreation, and onStart shows it again.
     */
    private int trackIndex = -1; // the current track index
    private MenuItem goToCurrentTrackItem; // the "goto current track" menu item
    private MenuItem downloadItem; // the "download" menu item
    private MenuItem cancelDownloadItem; // the "cancel download" menu item
    private MenuItem deleteItem; // the "delete" menu item
    /**
     * Static and shared by all instances. When false, onPrepareOptionsMenu hides download, cancel
     * and delete, and onCreateContextMenu leaves out the two download entries.
     */
    private static boolean downloadEnabled = true; // whether the download options are offered
    private boolean showShareAction = true; // whether the "share" menu item should be shown and added to the action bar
    private PlayerType playerMode = PlayerType.STREAM; // preferred play mode when playing
    private ProgressBar downloadProgressBar; // the download progress bar
    private AudioService audioService; // the audio service
    /**
     * Set only after onServiceConnected gets a non-null service. While it is true,
     * startAndBindService starts playback without binding again.
     */
    private boolean serviceBound; // whether the audio service is bound
    /**
     * Set before bindService so that a second onStart, or a play press, does not bind twice while
     * the connection is still pending. onStop unbinds when this or serviceBound is true, which
     * covers a bind still in flight.
     */
    private boolean serviceBindPending; // whether the audio service bind is pending
    private AudioCacheService audioCacheService; // the audio cache service
    private boolean cacheServiceBound; // whether the audio cache service is bound
    /**
     * Same guard as serviceBindPending, for the cache service connection.
     */
    private boolean cacheServiceBindPending; // whether the audio cache service bind is pending
    private AudioCacheServiceReceiver audioCacheServiceReceiver; // the audio cache service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver; // the audio service broadcast receiver
    private FileDownloaderReceiver fileDownloaderReceiver; // the file downloader broadcast receiver
    private SeekBar seekBar; // the seekbar
    private TextView currentTimeText; // the current time label
    private TextView totalTimeText; // the total time label
    private TextView statusText; // the status text label
    private ImageButton playButton; // the play button
    private ImageButton pauseButton; // the pause button
    private View buttonsView; // the play and pause buttons container
    private final Handler uiHandler = new Handler(); // the UI handler
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean labelVisible; // whether the time label is shown on the next blink
    /**
     * Overwritten by applyToolbarColor, which then tints the buttons and labels with it.
     */
    private int textColor = -536870913; // the current tint of the playback controls and labels
    /**
     * Last background colour from onToolbarSwatchReady, applied to the controls and header
     * containers.
     */
    private int toolbarColor; // the current toolbar color (used as background of the controls and header)
    private LocalBroadcastManager localBroadcastManager; // the local broadcast manager
    /**
     * One static checker shared by every instance; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looks the view up lazily. onStop nulls seekBar, so after a restart the bar is found again
     * instead of a stale reference being used.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's state for the file unless it is NONE or the cache is unbound; in those
     * cases it returns the given default. Example: the player is Playing and the cache holds
     * DOWNLOADED for the file, so DOWNLOADED is shown rather than PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = (audioCacheService != null)
                ? audioCacheService.getState(filename) : CacheItem.CacheState.NONE;
        return (status != CacheItem.CacheState.NONE) ? status : defaultStatus;
    }

    /**
     * A textColor of -1 means no colour was supplied. In that case the colour comes from the
     * toolbar_theme attribute, and if that attribute does not resolve (id 0) the earlier field
     * value is kept. Every control is then tinted with the field, and views missing from the
     * layout are skipped. onCreate calls this with -1 and onToolbarSwatchReady calls it with the
     * swatch text colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.textColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }
        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }
    }

    /**
     * The intent is started as well as bound, so by the usual Android service rules the player
     * keeps running after this activity unbinds in onStop. If already bound, onServiceConnected
     * will not fire again, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an entry only when its id is not in the menu yet. This prevents duplicates if the
     * superclass or an earlier call already added the same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    /**
     * STOPPED and READY clear the label, because idle needs no text. Every other state shows its
     * own description.
     */
    private void showStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Runs for STATE_CHANGED broadcasts about this track. Playing syncs the seek bar and stops the
     * blink, Paused starts the blink, and Stopped zeroes the progress. Preparing returns early and
     * keeps the current status text, unless the item is remote and not cached, when it shows
     * "buffering". Any other state changes nothing but the buttons.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        setPlayPauseState(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState status;
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();
            status = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            status = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlink();
            status = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote()
                            && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }
        showStatus(status);
    }

    /**
     * Chooses how to play the shown track. A local file or asset, a remote file already cached,
     * and a remote file in STREAM mode each send a PLAY intent to the player. In any other mode an
     * uncached remote file is instead queued for download with autoplay. Live streams do not match
     * the remote branch. An invalid trackIndex or null playlist makes the call do nothing.
     */
    private void playWithMode(PlayerType preferredMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist before the PLAY intent, so the track index in the
            // intent refers to the same list the activity shows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // play local file
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // Playback starts at the position the bar shows, which may be a position
                    // restored from the cache. It is also written back to the cache so the two
                    // agree.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // The cached and streaming paths both need the cache service. If it is
                    // unbound, the user gets the cache error toast and nothing plays.
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // play cached file
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // If the player is already streaming this same file, the label says
                            // STREAMING even though a cached copy now exists.
                            showStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindService(intent);
                        } else if (preferredMode == PlayerType.STREAM) {
                            // play stream
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // Mirror of the cached case: if the player is already playing this
                            // file from local storage, the label says PLAYING rather than
                            // STREAMING.
                            showStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindService(intent);
                        } else {
                            // isDownloadable rejects a file that is already queued, downloading,
                            // downloaded or playing, so a second press does not start a second
                            // download.
                            if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    // play and download
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The position is saved before the download starts, so
                                        // autoplay after the download can resume from the bar's
                                        // position.
                                        audioCacheService.setProgress(item.uri, getSeekProgress());
                                        // The true argument is the autoplay flag (the menu's plain
                                        // download passes false). A false return means the
                                        // download did not start.
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Bound to the pause button, and to the buttons container while playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the preferred mode read from preferences in onStart, then logs a Play
     * analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            playWithMode(playerMode);
            Podcast689_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast689");
        }
    }

    /**
     * Kept as single instances so setPlayPauseState can swap the container's click listener back
     * and forth without making new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Exactly one of play and pause is visible. A tap on the container pauses while playing and
     * plays otherwise. Views are looked up lazily and skipped if absent.
     */
    private void setPlayPauseState(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseListener);
            } else {
                buttonsView.setOnClickListener(playListener);
            }
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED
     * or ERROR allow a new download. It is always false while the cache service is unbound.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(url);
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * The ids 11 to 19 are the ones onCreateContextMenu adds. Stream, play and download-and-play
     * break out to log a Play event. Every other handled id returns early without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14: // stream
                playWithMode(PlayerType.STREAM);
                break;
            case 15: // play
                playWithMode(playerMode);
                break;
            case 16: // pause
                // Pause only acts when the player is on this playlist and index, so it cannot
                // pause another episode.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // STOP goes out only when the player holds this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive has already checked audioService. The cache progress
                    // cleared is that of the playlist's current item, which may differ from the
                    // displayed track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The bar and label are zeroed only when the player is on the displayed track.
                    // Otherwise they keep showing the displayed episode's saved position.
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code per press keeps this PendingIntent from matching,
                        // and being reused in place of, one built for an earlier download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast689.buildPlayPendingIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            // Fallback when the cache service is not bound: the download request,
                            // with the autoplay flag and the play PendingIntent, is sent as a
                            // start intent instead of a method call.
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    // The false argument disables autoplay; this downloads only.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    // Removes the cached copy of the displayed episode. The DELETED broadcast that
                    // follows updates the label and menus.
                    audioCacheService
                            .deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    // Cancel has no intent fallback, so it does nothing while the cache service is
                    // unbound.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast689");
        return true;
    }

    /**
     * Matches only DOWNLOADING and not QUEUED. updateMenuItems uses this for the cancel item,
     * while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filename);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True when the player holds this playlist and sits on the displayed index, whether it is
     * playing, paused or stopped. Callers check isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The cache state is set to PAUSED before the PAUSE intent goes out, so the label has the
     * right state even before the player's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == trackIndex);
            if (playing) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Progress and state broadcasts call this often, so the menu is invalidated only when an
     * item's visibility actually changed. Without a cache service or playlist, all three cache
     * items are hidden.
     */
    private void updateMenuItems() {
        if ((audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();
            boolean updated = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not yet cached. Delete
            // depends only on whether a cached copy exists.
            boolean downloadable = (currentItem != null) && (currentItem.isRemote())
                    && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean showDownloadItem = downloadable && (isDownloadable(currentFile));
                if (visible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean showCancelItem = downloadable && (isDownloading(currentFile));
                if (visible != showCancelItem) {
                    cancelDownloadItem.setVisible(showCancelItem);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean showDeleteItem = audioCacheService.isDownloaded(getCurrentFile());
                if (visible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    updated = true;
                }
            }
            if (updated) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean updated = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
            if (updated) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the label keeps its text until the
     * connection calls this again.
     */
    private void updateStatusFor(String filename) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(filename));
        }
    }

    /**
     * The bar is looked up once and kept; it is then hidden.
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
     * The empty check matters because getCurrentFile returns "" when no track is shown, and an
     * empty URI in a broadcast must not match that.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0)
                && filename.equals(getCurrentFile());
    }

    /**
     * Moves the seek bar and label to the playback position saved in the cache for this file. A
     * saved value of 0 or less is ignored, which leaves the bar wherever the caller put it.
     */
    private void restoreDownloadProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * NONE stands in for an unbound cache, so callers can compare states without their own null
     * check.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        return (audioCacheService != null)
                ? audioCacheService.getState(filename) : CacheItem.CacheState.NONE;
    }

    /**
     * "Go to current track" shows only when the player holds this playlist and the playlist's
     * current index differs from the displayed one. The menu is rebuilt only on a change.
     */
    private void updateCurrentTrackMenu() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean gotoTrackVisible = (audioService != null)
                    && (trackIndex != -1) && (isPlaylistActive()) && !isCurrentTrack();
            if (visible != gotoTrackVisible) {
                goToCurrentTrackItem.setVisible(gotoTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Pulls the player's state instead of waiting for a broadcast. If the player is on another
     * track, the activity shows Play, stops blinking and leaves the label alone. Unlike
     * applyPlaybackState, Stopped also restores the cached position after zeroing, so a stopped
     * episode shows where it was left.
     */
    private void syncWithService() {
        if (audioService != null) {
            final boolean ourTrack = isPlayingCurrentTrack();
            setPlayPauseState(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopTimeBlink();
                return;
            }
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopTimeBlink();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startTimeBlink();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreDownloadProgress(getCurrentFile());
                stopTimeBlink();
                status = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()
                                && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }
            showStatus(status);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so string
     * comparisons elsewhere need no null check.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Also formats the label as "0:00", so the text matches the bar.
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
     * The bar is always looked up afresh here, and nothing happens until the player is bound. If
     * the player is prepared on this track, the bar takes its duration and position in
     * milliseconds and the progress loop starts. Otherwise the position saved in the cache is
     * shown.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            if (audioService.isPrepared() && isPlayingCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which re-posts itself every 1000 ms while
                    // the player keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = (playlist != null) ? playlist.getItem(
                        trackIndex) : null;

                if ((audioCacheService != null) && (currentItem != null)) {
                    int cachePos = audioCacheService
                            .getProgress(currentItem.uri);
                    if (cachePos > 0) {
                        seekBar.setProgress(cachePos);
                        setCurrentTimeText(TimeFormatter.formatMillis(cachePos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or item the bar is zeroed, but the label keeps its old text.
                    seekBar.setProgress(0);
                }
            }
            // Replaced on every call, so only one listener is ever attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The player seeks only if it is on this track, but the
                    // position is always saved to the cache, so a drag on an idle episode sets
                    // where the next play starts.
                    if (fromUser && (audioService != null)) {
                        boolean playing = (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex);
                        if (playing) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Recomputed after the seek bar setup so the buttons match the player even when the
            // bar branch above was not the prepared one.
            boolean playing = (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == trackIndex);
            setPlayPauseState(audioService.isPlaying() && playing);
        }
    }

    // starts blinking the current time label
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // stops blinking and leaves the current time label visible
    private void stopTimeBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            // Forced visible because the blink may have stopped in its invisible phase.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The binder gives the service through a reference that can come back empty, so a null service
     * is ignored. The saved position is restored only when the player is not on this track,
     * because a live player position wins over the cached one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The same two cache-file calls run again in onStart when the service is still
                // bound after a restart. The file names also match the names the LOADED broadcast
                // is filtered on.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast689_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);
                        boolean playing = (audioService != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex);
                        if (!playing) {
                            restoreDownloadProgress(currentItem.uri);
                        }
                    }
                    // Runs after the cache is known, because download, cancel and delete
                    // visibility all depend on cache state.
                    updateMenuItems();
                }
            }
        }

        // Cleared so every cache call takes its unbound path until the service connects again.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * An index with no item is ignored and trackIndex stays unchanged. Otherwise the title,
     * position in the list, date, description and artist are filled in, and the cache state,
     * duration and saved position are applied. The order matters: the bar is zeroed before the
     * saved position is restored, and syncWithService runs after both.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String desc = item.description;
                String datePublished = "";
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and months. A date that does not parse is shown as the raw string.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();
                    datePublished = (parsed != null)
                            ? DateUtils.getRelativeTimeSpanString(parsed.getTime(),
                            now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
                            : item.date;
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The index is 0-based, so the string gets trackIndex + 1. Example: index 0 of
                    // a 12-item list passes 1 and 12.
                    String trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((datePublished != null) && (datePublished.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(datePublished);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead of an empty area.
                    descriptionText.setText((desc == null) ? getString(R.string.no_description) : desc);
                }
                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = item.artist;
                // An empty artist hides the heading, the divider line and the text together.
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(item.uri);
                CacheItem.CacheState status = getCacheStatus(item.uri);
                // The download bar stays only if this episode is downloading, so a bar left from a
                // previous episode disappears.
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is in seconds and the bar works in milliseconds. Example: 1800 s
                // gives a maximum of 1,800,000. A duration of 0 leaves the earlier maximum and
                // total label in place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The bar starts at zero, so an episode with no saved position does not keep the
                // previous episode's.
                resetProgress();
                restoreDownloadProgress(item.uri);
                updateCurrentTrackMenu();
                updateMenuItems();
                // Runs last, so the player's state has the final say over the buttons, seek bar
                // and label set above while the player is on this track.
                syncWithService();
                getActivityTitleForAnalytics();
                // The event category carries the activity name looked up by pluginId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, pluginId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Settles which playlist the player holds. An empty player receives this one. If it holds the
     * same playlist, its instance is adopted here. A different playlist that is preparing, playing
     * or paused is left alone, and any other is replaced by this one. If this activity has no
     * playlist yet, the player's playlist is taken over when it belongs to this activity, and its
     * current track is shown.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlists are reconciled, using the playlist as it stood at
            // connection time.
            setupSeekBar();
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 2 is checked in STATE_CHANGED and in the
                    // no-playlist case below.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                } else if ((audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing)
                        || (audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing)
                        || (audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                    // another playlist is in use, so leave it in the service
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // If the player is paused on this track, the time label blinks at once instead of
                // waiting for the next state broadcast.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)
                        && (audioService.getPlayerType() == 2)) {
                    // The player's playlist is adopted only if this class is its owner, either by
                    // the exact recorded activity class name or by containing the owner name.
                    String thisClassName = (Podcast689_Episode.this).getClass().getName();
                    if (thisClassName.equals(audioServicePlaylist.activityClassName)
                            || thisClassName.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        int currentIndex = playlist.getCurrentIndex();
                        (Podcast689_Episode.this).showTrack(currentIndex);
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs on the seek bar's handler. It re-posts itself every second only while playing, so a
     * paused player gets one last update and then the loop ends. The bar moves only when the
     * player is on the displayed track.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean playing = (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrackIndex == trackIndex);
                if (playing) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick applies the current phase and then flips it. The tick interval is set inside
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Inflates the controls into the stub, wires the buttons and their context menus, and finds
     * this activity's plugin index. Any track saved in the instance state is redrawn by onStart,
     * which loads the playlist and calls showTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast689_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id it has in its own layout instead of taking
            // the stub's inflated id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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
        if (pluginId == -1) {
            // The index is found by the list activity's class name and is used in the Show Track
            // analytics category.
            pluginId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast689");
        }
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent data = getIntent();
            if (data != null) {
                // A missing extra gives -1, which showTrack ignores because no item exists at that
                // index.
                int newIndex = data.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast689_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Recomputes visibility each time the menu opens. This mirrors updateMenuItems, except that
     * cancel also shows for QUEUED files here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Go-to is hidden when the playlist has no current index (-1) or when its current
                // index is the one already shown.
                goToCurrentTrackItem.setVisible(playing && (index != -1) && (index != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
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
            String filename = getCurrentFile();
            AudioItem currItem = playlist.getItem(trackIndex);
            boolean downloadable = (currItem != null) && (currItem.isRemote())
                    && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && (isDownloadable(filename)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && (isQueuedOrDownloading(filename)));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService
                        .isDownloaded(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
     * without inflating again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is always shown in the action bar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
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
     * Preferences and share build an intent and break to the startActivity at the end. Every other
     * handled item returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(),
                            false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService
                            .deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                // On return, onStart reads the default play mode again, so a changed preference
                // takes effect.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds "title (album, artist, date) uri", leaving out empty parts; the genre
            // variable holds the artist. Example: title "Ep 1", album "Show", no artist, and a
            // parseable date give "Ep 1 (Show, <abbreviated date>) uri". A date that does not
            // parse is dropped.
            case R.id.share:
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        message = audioItem.title;
                        String album = audioItem.album;
                        String genre = audioItem.artist;
                        String datePublished = audioItem.date;
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveGenre = (genre != null) && (genre.length() > 0);
                        boolean havePublishDate = (datePublished != null) && (datePublished.length() > 0);
                        if (haveAlbum || haveGenre || havePublishDate) {
                            message = message + " (";
                            if (haveAlbum) {
                                message = message + album;
                                if (haveGenre) {
                                    message = message + ", " + genre;
                                }
                                if (havePublishDate) {
                                    Date date = DateParser.parse(datePublished);
                                    if (date != null) {
                                        message = message + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveGenre) {
                                message = message + genre;
                                if (havePublishDate) {
                                    Date date = DateParser.parse(datePublished);
                                    if (date != null) {
                                        message = message + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (havePublishDate) {
                                Date date = DateParser.parse(datePublished);
                                if (date != null) {
                                    message = message + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            message = message + ")";
                        }
                        message = message + " ";
                        message = message + audioItem.uri;
                    }
                    // With a playlist but no item at trackIndex, message stays empty and replaces
                    // the window title.
                    title = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the listening_to string formatted with the built message, or
                // with the window title when there is no playlist.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Loads the playlist and redraws the saved or requested track. It then binds the player and
     * the cache (the cache is also started), and registers receivers for player, downloader and
     * cache broadcasts. The seek bar call at the end does nothing until the player is bound; in
     * that case onServiceConnected sets up the bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast689_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent data = getIntent();
                if (data != null) {
                    int newIndex = data.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service with the same priority as
            // this visible activity.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // While still bound after a restart, the cache files are reloaded the same way
            // onServiceConnected does.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast689_cache.dat");
            }
        }
        // The null checks stop a second registration if onStart runs again before onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, receiverFilter);
            }
        }
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs before unbinding, because audioCacheService is nulled just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // A pending bind is unbound too, so a connection that is still in progress does not
        // outlive the activity's visible period.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached view references are dropped so the next start finds them again through their
        // lazy lookups.
        statusText = null;
        seekBar = null;
    }

    /**
     * With no cache or playlist, the menu has only its header. A remote uncached item offers
     * download, cancel, stream, pause and stop by state. A local or cached item offers play, pause
     * and stop. Rewind shows when the bar is past 0 and delete shows when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }
        AudioItem currItem = playlist.getItem(trackIndex);
        boolean downloadable = (currItem != null) && (currItem.isRemote())
                && !audioCacheService.isDownloaded(getCurrentFile());
        if (downloadable) {
            // Download and download-and-play are both hidden while the file is queued, downloading
            // or playing.
            if (downloadEnabled && (isDownloadable(getCurrentFile()))) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean showStream = true;
            String filename = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getState(filename);
                // Stream is left out when the file is already streaming, downloading, downloaded,
                // playing or paused; PAUSED is tested separately but has the same effect.
                if ((status == CacheItem.CacheState.STREAMING) || (status == CacheItem.CacheState.DOWNLOADING)
                        || (status == CacheItem.CacheState.DOWNLOADED)
                        || (status == CacheItem.CacheState.PLAYING)) {
                    showStream = false;
                } else if ((status == CacheItem.CacheState.PAUSED)) {
                    showStream = false;
                }
            } else {
                showStream = false;
            }
            if (showStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no player bound, isPlayingCurrentTrack is false, so the condition
            // short-circuits and Play is added without touching audioService.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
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
        if (seekBar != null && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // The early return above ensured the cache service is bound here.
        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onDestroy() {
        // Halts the blinker before teardown so it stops changing the label's visibility.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate; onStart then redraws the track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background of -1 means no colour was given and leaves the containers unchanged. The text
     * colour is passed on, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int tx) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerContainer = (LinearLayout) findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tx);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast689_activity_title);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides whether the parent can be reached, passing "material"
        // as its second argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls in onStart see the new extras. The current
        // playlist replaces the old one only when the manager has one, and a missing index leaves
        // the shown track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast689_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is requested again in the same container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles downloader broadcasts for the displayed file only. PROGRESS shows byte counts and a
     * progress bar, while CANCELLED and ERROR show status and hide the bar. Each of the three
     * updates the menus afterwards.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the downloaded bytes are
                    // shown and the bar is not touched.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts go through toProgressUnits so long byte counts fit the bar's
                        // int range. The bar hides once progress reaches the total.
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int totalInt = TimeFormatter.toProgressUnits(total);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalInt);
                            downloadProgressBar.setProgress(progressInt);
                            downloadProgressBar.setVisibility(
                                    (progressInt < totalInt) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A message from the broadcast is shown inside error_message; without one, the
                    // generic ERROR description is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles player broadcasts. State changes affect this view only for player type 2 on this
     * playlist's current track and matching item; any other state change resets the controls to
     * idle. Position and track changes are followed, and player errors are shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem thisItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                if ((type == 2) && (playlist != null) && (thisItem != null)
                        && (playlist.getCurrentIndex() == trackIndex) && (thisItem.isSameAs(playlist.getCurrentItem()))) {
                    // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                    // throws on any other name and on null.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // Playing can mean this track just became current, so the go-to item is
                        // refreshed.
                        updateCurrentTrackMenu();
                    }
                } else {
                    resetProgress();
                    setPlayPauseState(false);
                    stopTimeBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // The position is saved to the cache as well, so a later idle view or play
                // restarts from it.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown here
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only when it holds this playlist, and skips
                // the redraw when the index is already shown.
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // A player error is shown only while the player is bound.
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. The file-specific ones act only when FROM_URI (FILE for
     * STATUS_CHANGE) equals the displayed URI. They update the label, the download bar and the
     * menu visibility, and a finished download also records its state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only loads of the two cache files named on connection trigger a menu refresh.
                if ((filename != null)
                        && ((filename.equals("audio_cache.dat")) || (filename
                        .equals("Podcast689_cache.dat")))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    // Downloaded and already-cached are handled alike: the bar is hidden, delete
                    // becomes available and the label shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        CacheItem.CacheState newStatus = CacheItem.CacheState.DOWNLOADED;
                        // A player on this track supplies a position to save along with
                        // DOWNLOADED, so a later play can resume there. -1 marks any other case,
                        // and then only the status is saved.
                        int seekTo = isPlayingCurrentTrack()
                                ? audioService.getPosition() : -1;
                        // With a position, the cache saves it together with DOWNLOADED; otherwise
                        // only the state changes and any earlier saved position stays.
                        if (seekTo != -1) {
                            audioCacheService.setProgressAndState(fromUri,
                                    seekTo, newStatus);
                        } else {
                            audioCacheService.setState(fromUri, newStatus);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // The deleted text stays for 4.5 seconds before the label returns to the
                        // player's state, or to the cache state. If both services are unbound by
                        // then, only the menu refresh runs, and it hides the cache items.
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService
                                                .getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService
                                            .getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast689_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();

                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache actions, this one carries the file in the FILE extra.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a CacheState constant, because valueOf throws
                        // on any other name.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
