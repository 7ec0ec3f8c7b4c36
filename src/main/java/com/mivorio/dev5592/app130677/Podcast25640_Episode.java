/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop unbinds
 * both services and unregisters the receivers. Most screen updates arrive through those receivers
 * or through the two ServiceConnection callbacks. The shared state is mainly playlist and
 * trackIndex: getCurrentFile derives the shown episode's URI from them, and every file-based
 * broadcast for another URI is ignored. loadTrack fills the episode views and then reconciles the
 * seek bar, status text and play/pause buttons with the services, preferring live playback state
 * over the cache's saved position.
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

public class Podcast25640_Episode extends MivorioActivity {
    // Fields
    int playlistId = -1;

    // Private fields
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen. It stays -1 until loadTrack finds an item at
     * the requested index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Cached view lookups. onStop clears seekBar and statusText, so helpers such as getSeekBar and
     * showCacheStatus find them again on next use.
     */
    private SeekBar seekBar;
    private TextView statusText;
    /**
     * Read once in onCreateOptionsMenu to choose between pinning the share item to the toolbar and
     * removing it.
     */
    private boolean showShareItem = true;
    private TextView totalTimeText, currentTimeText;
    /**
     * serviceConnected is true only after onServiceConnected got a live AudioService reference.
     * blinkOn is the next visibility the blink Runnable applies to the current-time text.
     */
    private boolean serviceConnected, blinkOn;
    private ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    private AudioService audioService;
    /**
     * Set just before each bindService call for the audio service and cleared in onStop. Together
     * with serviceConnected it keeps onStart from binding twice and tells onStop whether an unbind
     * is owed.
     */
    private boolean playerBindRequested;
    /**
     * The cache service twin of serviceConnected and playerBindRequested, with the same lifecycle
     * in onStart, cacheConnection and onStop.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Play mode used by the play button and context item 15. onStart overwrites it with the
     * preference value, and playItem only distinguishes STREAM from any other mode for remote
     * files that are not yet cached.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so the delayed Runnable posted
     * after a deletion runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * accentColor tints the controls and texts in applyThemeColor and keeps this default when the
     * toolbar theme yields no color. toolbarColor is set only when a title swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF, toolbarColor;

    // Private menu items
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    // Static fields
    private static boolean downloadEnabled = true;
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * passes it this activity and a layout key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Plays the shown track with the current playerType and records a play event.
     * setPlayPauseVisible also installs it on the buttons container whenever the play button is
     * showing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // playItem works out from the item and the cache state whether to play a local file,
            // play from the cache, stream, or start a download.
            playItem(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast25640");
        }
    }

    /**
     * A single instance is kept so setPlayPauseVisible can swap the container's listener without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only if the service holds this playlist and track; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the one already held by the audio service when the
     * binding completes. If the service has none, it receives ours. If it has the same one, ours
     * is replaced by the service's object. Otherwise the service keeps its playlist while it is
     * preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference that may hold no service. In that case the method
            // returns early and serviceConnected stays false, so onStart will not try to bind
            // again while playerBindRequested is still set.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;
            serviceConnected = true;

            // Update the seek bar and the play/pause button
            updateSeekBar();

            // Get initial playlist
            if(playlist != null) {
                // An empty or missing service playlist is treated as free to take over. Player
                // type 2 is the value every PLAY intent and the STATE_CHANGED filter in this
                // activity use.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's own Playlist object means later getCurrentIndex and
                    // playbackState reads come from the instance the service holds, not from a
                    // separate copy.
                    if(playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist; // Service is playing the same playlist
                    else
                    if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                       servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                       servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The existing playlist is not active, start the service on the new one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt so onPrepareOptionsMenu can recompute the goto-track and
                // download items now that the service is known.
                supportInvalidateOptionsMenu();

                // On reconnecting while the service is paused on the shown track, the elapsed time
                // starts blinking, matching what the Paused broadcast does.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                // With no playlist of its own, the activity adopts the service's playlist only if
                // the service uses player type 2 and names this class, either exactly or through
                // ownerName occurring in the class name. loadTrack then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String currentClassName = Podcast25640_Episode.this.getClass().getName();
                    if(currentClassName.equals(servicePlaylist.activityClassName) || currentClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist; // This activity is targeting the service playlist
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // playerBindRequested is left set here, so onStart does not rebind after an unexpected
            // disconnect; only onStop resets it.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it selects the cache file, merges this activity's own cache
     * file and then shows the cache status and saved position for the shown track. If no track is
     * loaded yet, nothing beyond the cache loading happens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked connected even if the reference is empty. onStart then neither rebinds nor
            // reloads the cache until onStop clears the flag.
            cacheConnected = true;

            // Load state for the audio cache
            if(cacheService != null) {
                // The shared cache file is selected before the per-activity file is merged.
                // onStart repeats the same two calls when it finds the service already connected.
                cacheService.setCurrentFile("audio_cache.dat");

                // Load the cache for this activity
                cacheService.loadCacheFileIfNotMarked("Podcast25640_cache.dat");

                // Restore progress for the current file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        // Shows the cache's state text for the shown file. The saved position
                        // below is skipped when the audio service is on this playlist and track,
                        // because updateSeekBar and progressUpdater already show the live
                        // position.
                        updateStatusFor(item.uri);

                        // Restore the saved position unless the service is on this track
                        if(audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
                            restoreProgress(item.uri);
                    }

                    // Update the download menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. blinkOn records the
     * next state, so two ticks make one full blink. stopBlink forces the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service is playing. The
     * chain ends when playback pauses or stops, when the service is unbound, or when onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(seekBar == null || audioService == null) return;
            if(audioService.isPlaying() || audioService.isPaused()) {
                // The first flag checks only the playlist; the second also requires the service to
                // be on the shown track. Only then is the service position copied into the seek
                // bar.
                boolean servicePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isServicePlaying = servicePlaying && audioService.currentTrackIndex == trackIndex;
                if(isServicePlaying) { // Must be playing the current playlist and track
                    // Update progress and seek bar
                    int position = audioService.getPosition();
                    // A zero or negative position is shown as 0:00 instead of being formatted.
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Keep updating progress while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies audio service broadcasts to this screen. State changes are shown only when they
     * concern this playlist's current item and the shown track. Position updates are matched by
     * file URI. Track changes are followed only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This broadcast is ignored.
            } else if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant. The player type
                // defaults to 0 when absent, which fails the type 2 check below.
                String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // In this case, only update the UI if the state is for streaming audio
                // and the current track is the one playing
                boolean updateUI = false;
                // Example: the screen shows track 3 and the service switches to track 5.
                // getCurrentIndex() is then 5, not 3, so updateUI stays false and the else branch
                // resets this screen's seek bar, buttons and blink.
                if(playerType == 2) {
                    if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
                        if (currentItem.isSameAs(playlist.getCurrentItem()))
                            updateUI = true;
                    }
                }
                if(updateUI) {
                    // Enum.valueOf throws if stateStr is null or not a constant name, so the
                    // service must always send a valid state with STATE_CHANGED.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                    setPlayPauseVisible(newState == AudioService.PlaybackState.Playing);
                    if(newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // resolveCacheStatus prefers the cache's own state for the file. PLAYING
                        // is shown only when the cache reports NONE, so a downloaded file keeps
                        // its cache text while playing.
                        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if(newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if(newState == AudioService.PlaybackState.Stopped) {
                        // Reset the seekbar and elapsed time display
                        resetProgress();
                        stopBlink();
                        // Like the Playing branch, the cache's state wins over STOPPED, and
                        // showCacheStatus turns STOPPED into empty text.
                        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if(newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // Show buffering message if not loading from the cache
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering text appears only for a remote item that is not
                            // downloaded, or when the cache is unbound and nothing is known about
                            // it.
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                                showStatusText(getString(R.string.buffering));
                        }
                    }

                    // Update visibility of the goto current track item
                    if(AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    // This state change was meant for a different track.  Reset the seekbar,
                    // play/pause button and time display of this activity.
                    resetProgress();
                    // The screen is shown as idle: the play button visible, the seek bar at zero
                    // and no blink.
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Matching by file URI instead of by track index means an empty or missing FILE
                // extra never matches.
                if(isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    // Update seek bar based on the transferred position.
                    if(getSeekBar() != null) {
                        // The seek position is in milliseconds, like the seek bar's range from
                        // updateSeekBar. It is also written to the cache, so the saved position
                        // follows the service.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Keep the cache service in sync with the updated position
                    if(cacheService != null)
                        cacheService.setProgress(fileName, seekPosition);
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1. The track is followed only if the service holds this
                // playlist, and loadTrack changes nothing for an index with no item.
                int newIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if(newIndex != trackIndex && isServicePlayingPlaylist())
                    loadTrack(newIndex);
            } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Show the error if the audio service is connected
                if(audioService != null) {
                    // The ERROR state text is shown only while the audio service is bound.
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts. Every file event is compared with getCurrentFile, so
     * events for other episodes are dropped. Most branches refresh the status text and the
     * download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Sent when the cache service loads a cache file
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity loads trigger a refresh; the cache's
                // download states may have changed after loading.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

                // If the audio cache service loaded the cache for this activity, update any
                // menu items that depend on the cache that was loaded.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast25640_cache.dat")))
                    updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Only the menu changes here. The progress text and bar are driven by the
                // downloader's PROGRESS broadcasts.
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // Update menu items if the file being downloaded is the current file
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
                    updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // A completed download and a file found already cached are handled the same way:
                // the progress bar is hidden, the menu is refreshed and the DOWNLOADED state is
                // recorded.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Hide download progress
                    hideDownloadProgress();

                    // Update menu items
                    updateMenuItems();

                    // Show cache status
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Update the cache entry if the service reference is still valid and there is a playlist.
                    if (cacheService != null && playlist != null) {
                        // Save the playback position together with the new state
                        int playbackLocationMsecs = -1;
                        // A position is stored together with the DOWNLOADED state only when the
                        // audio service is on this track. Otherwise -1 remains and just the state
                        // is updated, which keeps the previously saved progress.
                        if (isPlayingCurrentTrack())
                            playbackLocationMsecs = audioService.getPosition();
                        if (playbackLocationMsecs != -1)
                            cacheService.setProgressAndState(fromUri, playbackLocationMsecs, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // The deleted text shows for 4500 ms and is then replaced by the playback or cache
                // state. A toast also reports the deletion.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Update the status display
                    showStatusText(context.getString(R.string.status_deleted));

                    // Remove the deleted message after a brief period
                    if(handler != null) {
                        // The Runnable reads audioService and cacheService when it runs, not when
                        // it is posted, so it sees whatever binding exists 4.5 seconds later. With
                        // neither bound, it only refreshes the menu.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Show the playback state, or else the state of the audio cache
                                if(audioService != null) {
                                    if(audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    else if(audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    else {
                                        // The service may have been unbound while waiting.
                                        if (cacheService != null)
                                            showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else {
                                    // The service may have been unbound while waiting.
                                    if (cacheService != null)
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show a brief message that the file has been deleted
                    Toast.makeText(Podcast25640_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // A cancelled cache download shows the CANCELLED text. The download progress bar
                // is left to the downloader's own CANCELLED broadcast.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Update the status display
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // A non-empty error message is shown through the error_message format; otherwise
                // the generic ERROR state text is used.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // If an error message was provided, display that.  Otherwise use the generic error.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);

                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get the file that changed
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                // If the change is for the current file, update the status view and state
                if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // A missing STATUS extra is ignored. A present one must name a CacheState
                    // constant, or valueOf throws.
                    String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if(stateName != null) {
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(stateName);
                        showCacheStatus(newState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies the file downloader's progress, cancel and error broadcasts for the shown file. The
     * DOWNLOADED action is also in this receiver's filter but matches no branch here, so it has no
     * effect in this receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Both values are in bytes and default to 0. A total of 0 or less means the
                    // size is unknown, so only the byte count is shown and the bar is left as it
                    // was.
                    long progressValue = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    if (totalSize > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, progressValue, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same conversion before reaching the
                        // ProgressBar's int API, so their ratio is kept. Example: 5 MB of 20 MB
                        // keeps the bar visible at a quarter; equal values hide it.
                        int progress = TimeFormatter.toProgressUnits(progressValue);
                        int maxValue = TimeFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else
                        showStatusText(TimeFormatter.formatBytes(context, progressValue, context.getString(R.string.downloading_x_bytesize)));

                    // Called on every progress tick; updateMenuItems rebuilds the menu only when
                    // an item's visibility actually changes.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Show a cancelled message
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    // Remove download progress
                    hideDownloadProgress();

                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the current file name
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Show error message
                    String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        showStatusText(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);

                    // Remove download progress
                    hideDownloadProgress();

                    // Update menu items
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The string array lists the activity classes treated as possible parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        // Returning true marks this screen as a detail page for the base activity.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Only the string is returned. The calls before each analytics event discard this value.
        return getString(R.string.Podcast25640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returning false leaves the window color to the base activity instead of this class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * -1 stands for "no color" for both arguments. The title color fills the controls bar and the
     * episode header; the body color goes to applyThemeColor, which falls back to the toolbar
     * theme on -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleRGB, int bodyRGB) {
        // Use the title color as the background of the controls and the header
        if (titleRGB != -1) {
            toolbarColor = titleRGB;
            LinearLayout headerBarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(headerBarLayout != null)
                headerBarLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // Use the swatch color
        applyThemeColor(bodyRGB);
    }

    /**
     * Picks the accent color and tints the play and pause icons and the five text views. With rgb
     * -1, the toolbar theme's color is used; if that attribute resolves to 0, accentColor keeps
     * its previous value.
     */
    private void applyThemeColor(int rgb) {
        if(rgb == -1) {
            // Use the toolbar theme's color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = rgb = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else
            accentColor = rgb;

        // Tint play/pause button
        ImageView playView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the accent.
        if(playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Tint text
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null)
            timeCurrentText.setTextColor(accentColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setTextColor(accentColor);
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null)
            timeTotalText.setTextColor(accentColor);

        // Tint track text
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
            trackText.setTextColor(accentColor);

        // Tint date text
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
            dateText.setTextColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls, wires the play, pause and container clicks and context menus,
     * resolves playlistId and restores trackIndex. A track is loaded here only when a playlist is
     * already set. The ad banner, the volume stream and the theme tint are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25640_activity_title);

        // The controls layout is inflated into the stub's place. -1 equals View.NO_ID, so the
        // inflated root keeps whatever id its own layout gives it instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null)
                stub.setVisibility(View.GONE);
        }

        // Long-pressing the play button, the pause button or their container opens the context
        // menu built in onCreateContextMenu.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);
        if (this.buttonsView != null)
            registerForContextMenu(this.buttonsView);

        // Set the playlist and track from local fields and saved state
        if(playlistId == -1)
            this.playlistId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast25640");
        // trackIndex is restored even if no playlist is set yet. onStart fetches the shared
        // playlist and calls loadTrack with this index.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // If no track was restored, load the track from the intent extra.
        if(this.playlist != null && trackIndex == -1) {
            // TRACK_INDEX defaults to -1, which loadTrack ignores when the playlist has no item at
            // that index.
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25640_PlaylistManager.getSharedPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, adLayout);

        // Make the volume control stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update toolbar colors
        applyThemeColor(-1);
    }

    /**
     * Keeps the four menu items that other methods later show or hide. Until this runs they are
     * null, and every update method checks for that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the view inflater.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save options menu elements to local fields
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Configure the share item
        if (showShareItem) {
            // When shown, the share item is pinned to the toolbar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast25640_PlaylistManager.getSharedPlaylist();
            if(sharedPlaylist != null)
                playlist = sharedPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1)
                loadTrack(index);
        }
    }

    /**
     * Recomputes the goto-track and download items each time the menu is prepared. updateMenuItems
     * and updateGotoTrackItem request this rebuild through supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the goto track item state if it exists
        if(gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: the screen shows track 2 while the service's current track is 4, so the
                // item appears. It stays hidden when the current index is -1 or equals the shown
                // track.
                gotoTrackItem.setVisible(isServicePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else
                gotoTrackItem.setVisible(false);
        }

        // Update download menu items
        if(Podcast25640_Episode.downloadEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download-related items are offered only for a remote item not yet in the cache.
            boolean downloadVisible = item != null && item.isRemote() && !cacheService.isDownloaded(fileName);

            // Show "Download" if the file can be downloaded.  canDownload() checks
            // for all states that cannot be downloaded.
            if(downloadItem != null)
                downloadItem.setVisible(downloadVisible && canDownload(fileName));

            // Show "Cancel Download" if the file is in a state that can be cancelled.
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadVisible && isQueuedOrDownloading(fileName));

            // Delete depends only on the file being in the cache, whether or not the item is
            // remote.
            if(deleteItem != null)
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
        } else {
            // Hide download menu items
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Option items either call the bound services directly or, when the cache service is
        // unbound, send the equivalent action intent to start it. Every case but the default
        // reports the item as handled.
        switch (item.getItemId()) {
            // Preferences
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                if(playlist != null) {
                    // Jumps to the playlist's current index. When the service's playlist was
                    // adopted, that is the service's current track.
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                        loadTrack(currentTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // STOP is sent as a service intent only when the service holds this playlist, so
                // another screen's playback is not stopped.
                if(isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                if(cacheService != null) {
                    // Without a binding, the DOWNLOAD intent starts the cache service with the URI
                    // and autoplay false, mirroring the bound call's false argument.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel is possible only while bound; no intent fallback exists for it.
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if(isServicePlayingPlaylist()) {
                    // The service rewinds its current track. The cache's zero position is saved
                    // for the playlist's current item, and the seek bar is reset only when the
                    // shown track is the one playing.
                    audioService.seekTo(0);

                    // Keep the cache service in sync
                    if(cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    // Update seek bar if playing this track
                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Builds "title (artist, album, date) uri", leaving out empty parts and any date
            // DateParser cannot parse. Example: title T, artist A, empty album and a parsable date
            // give "T (A, <short date>) uri".
            case R.id.share:
                String shareTitle = "", shareSubject = "";
                shareSubject = getTitle().toString();
                if(playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String title = shareItem.title, artist = shareItem.artist, album = shareItem.album, date = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0,
                                hasAlbum = album != null && album.length() > 0,
                                hasDate = date != null && date.length() > 0;

                        // Build share title
                        String activityTitle = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            activityTitle += " (";
                            Date dateObject;
                            if(hasArtist) {
                                activityTitle += artist;
                                if(hasAlbum)
                                    activityTitle += ", " + album;
                                if(hasDate) {
                                    dateObject = DateParser.parse(date);
                                    if(dateObject != null)
                                        activityTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasAlbum) {
                                activityTitle += album;
                                if(hasDate) {
                                    dateObject = DateParser.parse(date);
                                    if(dateObject != null)
                                        activityTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if(dateObj != null)
                                    activityTitle += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            activityTitle += ")";
                        }
                        activityTitle += " ";
                        activityTitle += shareItem.uri;
                        shareTitle = activityTitle;
                    }
                } else
                    shareTitle = shareSubject;
                // The text is shared through the system chooser as plain text. With no playlist
                // the activity title is shared; with no item at trackIndex the shared title is
                // empty.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds, reusing the same service calls and
     * intent fallbacks as the options menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Take action depending on the menu item the user chose.
        switch (item.getItemId()) {
            case 11: { // Download and Play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // Create a unique request code to use for the PendingIntent
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast25640.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        // Autoplay is true in both routes, and the PendingIntent is what the cache
                        // service is given to start playback once the download ends.
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast25640");
                    }
                }
                return true;
            }

            case 12: // Download
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case 14: // Stream
                playItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast25640");
                return true;

            case 15: // Play
                playItem(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast25640");
                return true;

            case 16: // Pause
                // Pause is acted on only when the service is on this playlist and track.
                if(isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case 17: // Stop
                if(isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                if(isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Keep the cache service in sync
                    if(cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    // Update seek bar if playing this track
                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if(cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The base class runs first; a null menu then gets nothing added.
        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Show items based on the audio cache service
        if (cacheService != null) {
            // With the cache unbound or no playlist, the menu has only its header.
            if(playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Remote, not yet downloaded items get the download, cancel and stream entries.
                // Downloaded or local items get Play instead.
                if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
                    if (Podcast25640_Episode.downloadEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFile()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    // Disallow streaming if the state is anything but a playable state.
                    if (canPlay(getCurrentFile()))
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    // Pause and stop are offered only when the service is on this exact track;
                    // stop also covers the paused state.
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // Always show play unless this track is playing.
                    if (audioService == null) {
                        // With no service, isPlayingCurrentTrack is false, so the first test is
                        // true and audioService is never dereferenced; Play is always added.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    } else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);

                        if (isPlayingCurrentTrack() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is offered whenever the seek bar shows progress, including a saved
                // position, but the handler acts only when the service holds this playlist.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

                if(cacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Fetches the shared playlist and loads the track before binding, so the connection callbacks
     * find playlist and trackIndex already set. It then reads the play mode preference, binds both
     * services once and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get playlist information
        if(playlist == null)
            playlist = Podcast25640_PlaylistManager.getSharedPlaylist();
        if(playlist != null) {
            if(trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1)
                        loadTrack(index);
                }
            }
        }

        // Get default play mode preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent tells the service the player type is 2. BIND_AUTO_CREATE creates the
        // service if needed.
        if(!serviceConnected && !playerBindRequested) {
            playerBindRequested = true;
            Intent audioService = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioService.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can continue while this screen is stopped.
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheConnected && cacheService != null){
            // Otherwise restore the state and merge the cache from this activity
            cacheService.setCurrentFile("audio_cache.dat");

            // Load the cache for this activity
            cacheService.loadCacheFileIfNotMarked("Podcast25640_cache.dat");
        }

        // Create the receivers
        if(audioReceiver == null) {
            // Each receiver is created only when null. onStop unregisters and nulls all three, so
            // each onStart registers a fresh set exactly once.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(downloadReceiver == null) {
            IntentFilter downloadsFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloadsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, downloadsFilter);
        }

        if(cacheReceiver == null) {
            IntentFilter downloadsFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            downloadsFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            downloadsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, downloadsFilter);
        }

        // Show current progress
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ask the cache service to save its cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // An unbind is owed as soon as a bind was requested, even if the connection never
        // completed. All four fields are reset so the next onStart binds again.
        if(serviceConnected || playerBindRequested) { unbindService(audioConnection); serviceConnected = false; playerBindRequested = false; audioService = null; }
        if(cacheConnected || cacheBindRequested) { unbindService(cacheConnection); cacheConnected = false; cacheBindRequested = false; cacheService = null; }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear references to views
        statusText = null;
        // With seekBar null, progressUpdater stops reposting itself, and getSeekBar finds the view
        // again after restart.
        seekBar = null;
    }

    /**
     * The current time is reset to 0:00 even when the seek bar cannot be found.
     */
    private void resetProgress() {
        if(getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Forcing the text visible keeps a blink stopped in its hidden phase from leaving the elapsed
     * time blank. Nothing happens until currentTimeText has been looked up.
     */
    private void stopBlink() {
        if(blinkTimer != null) {
            if(currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the blink before the activity is destroyed.
        if(blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only trackIndex is saved; onCreate restores it and onStart reloads the track from the
        // shared playlist.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the base handling, so Back always closes this screen.
        finish();
        super.onBackPressed();
    }

    /**
     * Loads the episode at index into the header, date, description and artist views. It then
     * shows the cache status, saved position, menu items and live playback state. An index with no
     * item leaves everything unchanged, including trackIndex.
     */
    private void loadTrack(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;

                // Show the date relative to now, or as given if it can't be parsed
                String dateString = "";
                // A parsable date is shown relative to now in minute steps with abbreviations; an
                // unparsable one is shown as given, and an empty date hides the view.
                if(item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null)
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateString = item.date;
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // Shown as one-based. Example: trackIndex 0 in a 12-item playlist gives
                    // arguments 1 and 12.
                    String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if(trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if(trackText != null)
                    trackText.setVisibility(View.GONE);

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if(dateString != null && dateString.length() > 0) {
                    if(dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if(dateText != null)
                    dateText.setVisibility(View.GONE);

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if(descriptionText != null)
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // Expects item.artist to be non-null; an empty artist hides the heading, the rule
                // line and the text.
                if(item.artist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(item.artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateStatusFor(item.uri);
                // The download bar stays only if the cache reports this file as DOWNLOADING, so it
                // does not linger from another episode.
                if(getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                // The item duration is in seconds, the seek bar in milliseconds
                if(item.duration > 0) {
                    // Example: 1800 seconds gives a seek bar max of 1,800,000 ms. With no
                    // duration, the max and total time keep their previous values.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if(getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The saved position is shown after the max is set, and updatePlaybackState below
                // may then replace it with live service state.
                resetProgress();
                restoreProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Runs last, so the play/pause buttons, blink and status reflect the service after
                // the cached state has been drawn.
                updatePlaybackState();

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name found through playlistId, and
                // the track title is the label.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, playlistId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Reflects the service's state when the service is on this playlist and track. Otherwise the
     * play button is shown without blinking.
     */
    private void updatePlaybackState() {
        // With no bound service neither branch runs, so buttons and status keep what earlier calls
        // set.
        if(audioService != null && !isPlayingCurrentTrack()) {
            setPlayPauseVisible(false);
            stopBlink();
        } else if(audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if(state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if(state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if(state == AudioService.PlaybackState.Stopped) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if(state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                // Show buffering message if not loading from the cache
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                        showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent is sent, so the stored state changes even
     * before the service reacts.
     */
    private void pausePlayback() {
        // Only if the current playlist and track are the ones we are playing
        boolean isServicePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (isServicePlaylist) {
            if(cacheService != null)
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Only a positive saved position is applied. Zero leaves the seek bar as it is; loadTrack
     * resets it first.
     */
    private void restoreProgress(String fileName) {
        if(cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if(progress > 0) {
                if(getSeekBar() != null && progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Returns the cached seek bar or finds it again, so it may return null when the layout has
     * none.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the state of the file in the cache, or the fallback if the cache has none.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState fallback) {
        // Example: a downloaded file with fallback PLAYING returns DOWNLOADED; an unbound cache or
        // a NONE state returns PLAYING.
        CacheItem.CacheState status;
        if(cacheService != null)
            status = cacheService.getState(fileName);
        else
            status = CacheItem.CacheState.NONE;
        if(status != CacheItem.CacheState.NONE)
            return status;
        return fallback;
    }

    /**
     * An unbound cache reads as NONE, which loadTrack treats as "not downloading".
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if(cacheService != null)
            return cacheService.getState(fileName);
        return CacheItem.CacheState.NONE;
    }

    private void showCacheStatus(CacheItem.CacheState state) {
        // Update status
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            // STOPPED and READY clear the text; every other state shows its own description.
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getDescription(this));
        }
    }

    private void showStatusText(String status) {
        // Update status
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
            statusText.setText(status);
    }

    /**
     * With the cache unbound the status text is left as it was, unlike getCacheState, which
     * substitutes NONE.
     */
    private void updateStatusFor(String fileName) {
        CacheItem.CacheState status;
        if (cacheService != null) {
            status = cacheService.getState(fileName);
            showCacheStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Streaming is refused while the file is streaming, downloading, downloaded, playing or
     * paused, and always while the cache is unbound.
     */
    private boolean canPlay(String fileName) {
        CacheItem.CacheState status;
        if(cacheService != null) {
            status = cacheService.getState(fileName);
            return status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
        }
        return false;
    }

    /**
     * Unlike canPlay, PAUSED still allows a download. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * do not, and an unbound cache never does.
     */
    private boolean canDownload(String fileName) {
        CacheItem.CacheState status;
        if(cacheService != null) {
            status = cacheService.getState(fileName);
            return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    private boolean isDownloading(String fileName) {
        CacheItem.CacheState status;
        if(cacheService != null) {
            status = cacheService.getState(fileName);
            return status == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * Used for the Cancel Download entries, since either state can be cancelled.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        CacheItem.CacheState status;
        if(cacheService != null) {
            status = cacheService.getState(fileName);
            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * The menu is rebuilt only when the goto item's visibility actually flips, which avoids
     * redrawing on every state broadcast.
     */
    private void updateGotoTrackItem() {
        if(gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            // Visible when the service holds this playlist and its current index differs from the
            // shown track; an unbound service or trackIndex -1 hides it.
            boolean visible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
            if(wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the three download items in place and requests a single menu rebuild only if one of
     * them changed. The cancel item here follows isDownloading, and onPrepareOptionsMenu
     * recomputes all three on that rebuild.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if(cacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and Cancel can appear only for a remote item not in the cache; Delete
            // depends only on the cache.
            boolean downloadVisible = item != null && item.isRemote() && !cacheService.isDownloaded(fileName);

            if(downloadItem != null) {
                boolean visible = downloadVisible && canDownload(fileName);
                if(downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = downloadVisible && isDownloading(fileName);
                if(cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if(deleteItem != null) {
                boolean visible = cacheService.isDownloaded(getCurrentFile());
                if(deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Hide download menu items
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if(changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Fills the seek bar from the live service when it is prepared on this playlist and track,
     * otherwise from the cache's saved position. It then installs the drag listener and sets the
     * play/pause buttons, showing pause only when the service is playing this track. It does
     * nothing while the audio service is unbound.
     */
    private void updateSeekBar() {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isServicePlaying = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

            // Determine if the player is in a state where the seek bar can be used
            if(audioService.isPrepared() && isServicePlaying) {
                // The service's duration replaces the max set from the item's duration in
                // loadTrack. The progress updater is posted afterwards only while playing.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Restore progress and set the seek bar and current time
                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                String totalTimeStr = "0:00";
                if(totalDuration > 0)
                    totalTimeStr = TimeFormatter.formatMillis(totalDuration);

                // Set the total time
                setTotalTimeText(totalTimeStr);

                // Start the progress updater if the track is playing
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Not playing this track: the cache's saved position is shown. With no cache or no
                // item only the bar resets and the time text stays as it was.
                AudioItem item = null;
                if(playlist != null) item = playlist.getItem(trackIndex);
                if(cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is set on every call. Only user drags count, and a drag seeks the
            // service only on this playlist and track.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The time text and cache position follow the drag even when the service is
                    // elsewhere. playItem later sends that position as SEEK_TO through
                    // getSeekPosition.
                    if (fromUser && audioService != null) {
                        // Only if the current playlist is the one we are playing
                        boolean isCurrentPlaylist = false;
                        isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        // Update current time display with the seek value
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Keep the cache service in sync
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // Show pause only if the service is playing this playlist and track
            setPlayPauseVisible(audioService.isPlaying() && isServicePlaying);
        }
    }

    /**
     * Changes the visibility of the play and pause buttons, but keeps the container visible.
     * @param showPause if true, the pause button is visible and the play button is hidden.
     */
    private void setPlayPauseVisible(boolean showPause) {
        // The three views are looked up lazily here because this can run from a broadcast before
        // onCreate's lookups found them.
        if(this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if(this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if(this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);

        // Clicking the container pauses while the pause button is shown, otherwise plays.
        if(buttonsView != null)
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);

        // Set button visibility
        if (this.playButton != null)
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Looked up once and cached; the blink Runnable and stopBlink use the same field.
     */
    private void setCurrentTimeText(String value) {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(value);
    }

    private void setTotalTimeText(String value) {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(value);
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Null or empty names never match, even when getCurrentFile itself returns "".
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Returns "" when no playlist or no item at trackIndex exists; the receivers' length checks
     * keep broadcasts from matching in that case.
     */
    private String getCurrentFile() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Compares the playlist's current index with the shown track. After the service's playlist is
     * adopted, this reflects the service's current track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isServicePlayingPlaylist() {
        // True if the service has this activity's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        // True if the service has this activity's playlist and track index.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Starts playback of the shown track. Local files and assets always play. A remote, non-live
     * item plays from the cache if downloaded, streams in STREAM mode, and otherwise starts a
     * download flagged true, if one is allowed. Live streams match none of these branches and send
     * nothing.
     */
    private void playItem(PlayerType playMode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hand the playlist to the service
            if(audioService != null) {
                // The playlist is handed to the bound service and marked active before the item
                // type is checked, so this happens for every valid index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                // The seek bar position travels as SEEK_TO and is also saved in the cache, so
                // playback resumes where the screen shows.
                if(item.isLocalFile() || item.isAsset()) {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    // Inject the playback location from the UI
                    int seekPosition = getSeekPosition();
                    service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if(cacheService != null)
                        cacheService.setProgress(item.uri, seekPosition); // Save the position in the cache

                    // Set the cache status message
                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    // Start and bind the service
                    startAndBind(service);
                } else if(!item.isLiveStream() && item.isRemote()) {
                    // Every remote path needs the bound cache service to learn whether the file is
                    // downloaded; without it only a toast is shown.
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            // The file is in the cache, so ask the service to play it
                            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                            // Inject the playback location from the UI
                            int seekPosition = getSeekPosition();
                            service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition); // Save the position in the cache

                            // Set the cache status message
                            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            // Shows STREAMING if the service is already streaming this same file,
                            // otherwise PLAYING.
                            showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            // Start and bind the service
                            startAndBind(service);
                        } else if(playMode == PlayerType.STREAM){
                            // The file is not in the cache, so stream it
                            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                            // Inject the playback location from the UI
                            int seekPosition = getSeekPosition();
                            service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition); // Save the position in the cache

                            // Set the cache status message
                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                            // Shows PLAYING if the service is already playing this file from local
                            // storage, otherwise STREAMING.
                            showCacheStatus(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                            // Start and bind the service
                            startAndBind(service);
                        } else if(canDownload(item.uri)) { // The file is not in the cache, download it
                            // Any mode but STREAM, for a file not yet cached, downloads it; the
                            // saved position is stored first so playback can resume there.
                            String uri = item.uri;
                            if(uri != null && uri.length() > 0) {
                                // Check the storage state first
                                if(StorageUtils.isExternalStorageAvailable()) {
                                    // Save the current position in the cache service
                                    cacheService.setProgress(item.uri, getSeekPosition());

                                    // Start the download from the service
                                    boolean started = cacheService.download(uri, true);
                                    // download returns false when the cache service cannot start
                                    // it, and the user gets a toast.
                                    if(!started)
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
     * Starts the service and binds to it.  If already bound, updates the seek bar.
     * @param service the service intent.
     */
    private void startAndBind(Intent service) {
        // The service is started before binding so it keeps running independently of this screen.
        // playerBindRequested ensures onStop unbinds, and an already connected service just
        // refreshes the seek bar.
        startService(service);
        if (!serviceConnected) {
            playerBindRequested = true;
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Adds a menu item if an item with the requested ID is not already added.
     * @param cm the context menu to add the item to.
     * @param id the unique ID of the item.
     * @param textId the title string ID.
     */
    private static void addMenuItem(ContextMenu cm, int id, int textId) {
        // Group 0 and order 0 for every item keep entries in the order they are added.
        if (cm.findItem(id) == null)
            cm.add(0, id, 0, textId);
    }
}
