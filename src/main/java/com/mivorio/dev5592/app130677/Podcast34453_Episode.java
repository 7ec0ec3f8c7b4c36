/*
 * Keeps one episode screen in step with two services along three paths: direct calls on the bound
 * AudioService and AudioCacheService, start intents when a service is not bound, and local
 * broadcasts that the receivers filter by the shown file's URL. playlist and trackIndex are the
 * shared state every path resolves the shown item from; after onCreate restores trackIndex, only
 * showTrack changes it. The cache service holds a saved position in milliseconds for each file,
 * which the seek bar, play and rewind read and write. Views are found lazily, and every setter
 * tolerates a missing view.
 */
package com.mivorio.dev5592.app130677;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode of Podcast34453. Podcast34453 opens it with the episode's index
 * in the TRACK_INDEX extra and hands the playlist over through Podcast34453_PlaylistManager's
 * current playlist. It plays, pauses and seeks the episode through
 * AudioService, downloads, cancels and deletes it through AudioCacheService, shares it and can jump
 * to the track the service is playing. Both services are bound and the three local receivers are
 * registered from onStart to onStop.
 */
public class Podcast34453_Episode extends MivorioActivity {

    /**
     * Set by audioConnection and cleared on disconnect or in onStop; every use either checks it
     * for null or goes through isPlaylistActive, which does.
     */
    private AudioService audioService;
    private boolean audioConnected;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart and startAudioService
     * never bind twice, and onStop unbinds while either flag is set.
     */
    private boolean audioBindPending;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same pending-bind rule as audioBindPending, for the cache service connection.
     */
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * Obtained once in onCreate; all three receivers register with it in onStart and unregister in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These views are looked up on first use and kept; a lookup that finds nothing is simply tried
     * again on the next use.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built; onPrepareOptionsMenu
     * sets their visibility.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * One instance of each, so updatePlayPauseButtons can move the same listener onto the buttons
     * area as playback changes.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Comes from Podcast34453_PlaylistManager or, after audioConnection connects, may be replaced
     * by the service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. getCurrentFileUrl then returns "" and no URL-based broadcast
     * matches.
     */
    private int trackIndex = -1;
    /**
     * Re-read from preferences on every start; play only compares it with STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34453_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34453_activity_title);

        // Inflate the controls; NO_ID leaves the inflated view with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
        }
        buttonsView = findViewById(R.id.buttons);

        // A recreated screen keeps the track it showed; onStart shows it once the playlist is back.
        if (savedInstanceState != null) {
            // -1 is the default when the bundle has no saved track.
            trackIndex = savedInstanceState.getInt("Track", -1);
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Stored so a later getIntent, such as the one in onStart, sees this intent and not
            // the one that first opened the screen.
            setIntent(intent);
            // The manager's playlist replaces the held one only when it has one; otherwise the old
            // playlist stays.
            Playlist currentPlaylist = Podcast34453_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            // Without a TRACK_INDEX extra, the currently shown track stays.
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when -1, which onCreate then restores as no track shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the manager on first start. The track is then trackIndex if
        // known, else the intent's TRACK_INDEX.
        if (playlist == null) {
            // Only on the first start or while no playlist has been found yet; later starts keep
            // the one already held, which may be the service's instance.
            playlist = Podcast34453_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read here rather than in onCreate, so a mode changed in the preferences screen applies
        // when this screen starts again.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent startService = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value createPlayIntent sends and audioConnection assigns,
            // so all three agree on the mode this screen uses.
            startService.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService; starting it as well keeps it running after onStop unbinds.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startCache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startCache);
            bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast34453_cache.dat");
        }

        // Each receiver is registered once per start; onStop unregisters it and sets it to null.
        if (audioReceiver == null) {
            // Only these four player actions reach AudioServiceReceiver; anything else the service
            // broadcasts is not delivered to it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Does nothing until audioService is bound; audioConnection calls it again once the
        // connection arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache while audioCacheService is still set; the unbind below clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (seekBar != null) {
            // Stops the one-second position loop so it does not run while the screen is stopped.
            seekBar.removeCallbacks(progressUpdater);
        }
        // A bind still pending is unbound too, so a connection that has not yet arrived is
        // dropped.
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioService = null;
        }
        // Both flags are cleared either way, so the next onStart binds afresh.
        audioBindPending = false;
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        cacheBindPending = false;

        // Each receiver is set to null so onStart registers a new one on the next start.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
    }

    /**
     * Receives AudioService broadcasts and keeps the play and pause buttons, seek bar, time and
     * status line in step with the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // The controls follow the player only while it plays this track of this
                // playlist; any other state change shows the play button and a reset seek bar.
                if (isPlayingThisTrack()) {
                    syncPlaybackState();
                    // Rebuilds the menu only if the go-to-current item's visibility no longer
                    // matches.
                    updateGotoCurrentItem();
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files, or with no URL, are ignored.
                if (isCurrentFile(fileUrl)) {
                    // The position is in milliseconds, the unit of the seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Mirrors the live position into the cache, so restoreSeekProgress shows
                        // it when this track is shown again.
                        audioCacheService.setProgress(fileUrl, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track of this playlist.
                int track = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // An index of -1 or the track already shown is ignored, so a repeated broadcast
                // does not redraw the screen.
                if (isPlaylistActive() && track != -1 && track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors while the player is on another track do not touch this screen's status.
                if (isPlayingThisTrack()) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts for the shown track and updates the status line and
     * the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATUS_CHANGE carries its URL in the FILE extra and every other cache action in
            // FROM_URI, so the key is chosen by action.
            String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)
                    ? "com.mivorio.dev5592.app130677.extra.FILE" : "com.mivorio.dev5592.app130677.extra.FROM_URI");
            // Broadcasts for another file, or with no URL, end here and do not refresh the menu.
            if (!isCurrentFile(fileUrl)) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                hideDownloadProgress();
                updateStatusText(CacheState.DOWNLOADED);
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // Unlike the other branches, DELETED leaves the download bar as it is and also
                // shows a toast.
                setStatusMessage(context.getString(R.string.status_deleted));
                Toast.makeText(Podcast34453_Episode.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                hideDownloadProgress();
                updateStatusText(CacheState.CANCELLED);
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                hideDownloadProgress();
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // A non-empty message is shown inside the error_message text; null or empty falls
                // back to the ERROR state's description.
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheState.ERROR);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                if (stateName != null) {
                    // The extra holds the name of a CacheState constant, turned back into the
                    // constant by valueOf; a missing extra leaves the status line unchanged.
                    updateStatusText(CacheState.valueOf(stateName));
                }
            }
            // LOADED and DOWNLOADING have no branch of their own and only reach this menu refresh.
            updateMenuItems();
        }
    }

    /**
     * Receives FileDownloader broadcasts for the shown track: progress text and bar, cancel and
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every FileDownloader action carries its URL in FROM_URI.
            String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (!isCurrentFile(fileUrl)) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown: only the byte count is shown.
                if (totalBytes > 0L) {
                    setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts go through the same conversion, so the bar's max and progress
                    // stay on one scale.
                    int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                    int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalUnits);
                        downloadProgress.setProgress(progressUnits);
                        // The bar hides itself once progress reaches the total, for example 500 of
                        // 500 units.
                        downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                hideDownloadProgress();
                updateStatusText(CacheState.CANCELLED);
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                hideDownloadProgress();
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheState.ERROR);
                }
            }
            // Runs for every action on the shown file, so the download and cancel items track the
            // download.
            updateMenuItems();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            play();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pause();
        }
    }

    /**
     * Starts the shown track. Local files and assets play directly; live streams never start from
     * here. A remote file plays from the cache if it is downloaded, streams in STREAM mode, and
     * otherwise is downloaded with autoplay.
     */
    private void play() {
        // Nothing happens without a playlist or with trackIndex outside it, for example -1 before
        // any track is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // The playlist is handed to a bound service before PLAY is sent, so the TRACK_INDEX
            // extra indexes into this playlist.
            audioService.setPlaylist(playlist);
            // Player type 2 matches the PLAYER_TYPE extra in createPlayIntent.
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || item.isLiveStream()) {
            return;
        }
        // The start position is what the seek bar shows, in milliseconds, whether restored from
        // the cache or dragged by the user, and 0 when there is no seek bar.
        int seekTo = getSeekPosition();
        if (item.isLocalFile() || item.isAsset()) {
            if (audioCacheService != null) {
                // Saving the start position first keeps the cache in step with where playback
                // begins.
                audioCacheService.setProgress(item.uri, seekTo);
            }
            updateStatusText(CacheState.PLAYING);
            startAudioService(createPlayIntent(seekTo));
        } else if (item.isRemote()) {
            // A remote item needs the cache service to choose between cache, stream and download;
            // unbound, only a toast is shown.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isDownloaded(item.uri)) {
                audioCacheService.setProgress(item.uri, seekTo);
                updateStatusText(CacheState.PLAYING);
                startAudioService(createPlayIntent(seekTo));
            } else if (playerType == PlayerType.STREAM) {
                audioCacheService.setProgress(item.uri, seekTo);
                updateStatusText(CacheState.STREAMING);
                startAudioService(createPlayIntent(seekTo));
            } else if (isDownloadable(item.uri)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    // The position is stored first, so playback after the download starts there.
                    audioCacheService.setProgress(item.uri, seekTo);
                    // true asks the cache service to play the file once its download ends; a false
                    // return means the download did not start.
                    if (!audioCacheService.download(item.uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the PLAY intent; TRACK_INDEX indexes into the playlist handed to the service in play,
     * and SEEK_TO is in milliseconds.
     */
    private Intent createPlayIntent(int seekTo) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
        return intent;
    }

    /**
     * Pause is sent only when the service plays this track of this playlist.
     */
    private void pause() {
        if (isPlayingThisTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheState.PAUSED);
            }
            // The PAUSE intent names no track; the service pauses whatever it plays, which the
            // check above ensures is this track.
            startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The first start also binds, so audioConnection refreshes the seek bar when it connects.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            if (!audioBindPending) {
                audioBindPending = true;
                // The bind reuses the PLAY intent, so audioBindPending blocks a second bind until
                // audioConnection clears it.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows the track at the index. An index the playlist cannot resolve leaves the screen
     * unchanged. A date that cannot be parsed is shown as its raw text.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        // Assigned only after the item resolves; from here getCurrentFileUrl and the receivers'
        // URL checks follow the new file.
        trackIndex = track;

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(item.title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            // 1-based: index 0 of a 12-item playlist shows 1 of 12.
            textView.setText(getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
        }
        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            if (date != null) {
                // Formatted relative to now with minute resolution, so a span under a minute
                // counts in minutes, not seconds.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setText(dateText);
            // An empty date hides the date line instead of leaving a blank row.
            textView.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text; an empty one shows nothing.
            textView.setText(item.description != null ? item.description : getString(R.string.no_description));
        }

        // With no cache service bound the status line keeps its previous text until
        // cacheConnection calls updateStatusFor.
        updateStatusFor(item.uri);
        // The download bar stays only while the shown file is downloading.
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Cleared first so a new track never shows the old one's position; restoreSeekProgress
        // below puts back this track's saved position if it is above 0.
        resetSeekBar();
        if (item.duration > 0) {
            // item.duration is in seconds and the seek bar in milliseconds; updateSeekBar takes
            // the player's own duration once it is prepared on this track.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                // For example, a duration of 1800 seconds gives the seek bar a max of 1,800,000.
                seekBar.setMax(item.duration * 1000);
            }
        }
        restoreSeekProgress(item.uri);
        updateGotoCurrentItem();
        updateMenuItems();
        // Last, so a track the player holds gets live controls that take over from the saved
        // position just restored.
        syncPlaybackState();
    }

    /**
     * Returns "" rather than null when there is no playlist or the index has no item.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String fileUrl) {
        // A null or empty URL never matches, so with no track shown no broadcast is treated as the
        // current file.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    private boolean isPlaylistActive() {
        // The player counts as on this playlist only when it is bound and isSamePlaylist matches
        // the service's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingThisTrack() {
        // Also compares indexes, so the same playlist playing a different track gives false.
        return isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
    }

    private CacheState getCacheState(String fileUrl) {
        // NONE stands for every file while the cache service is unbound.
        return audioCacheService != null ? audioCacheService.getState(fileUrl) : CacheState.NONE;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        CacheState cacheState = getCacheState(fileUrl);
        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * True for states other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; false with no cache
     * service bound.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getState(fileUrl);
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a message.
     */
    private void updateStatusText(CacheState cacheState) {
        if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
            setStatusMessage("");
        } else {
            setStatusMessage(cacheState.getDescription(this).toString());
        }
    }

    private void updateStatusFor(String fileUrl) {
        if (audioCacheService != null) {
            // Does nothing while the cache service is unbound.
            updateStatusText(audioCacheService.getState(fileUrl));
        }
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
     * Exactly one of play and pause is visible; a click anywhere on the buttons area does what
     * the visible button would do.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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

    /**
     * Redraws the controls and the status line from the player's state, when it is on this track.
     */
    private void syncPlaybackState() {
        // Off this track only the play button is set; the seek bar and status line are left as the
        // caller set them.
        if (!isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            return;
        }
        // The buttons follow isPlaying alone, whichever state branch runs below.
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState state = audioService.getPlaybackState();
        String fileUrl = getCurrentFileUrl();
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            CacheState cacheState = getCacheState(fileUrl);
            // A cache state other than NONE wins as the status, for example DOWNLOADED; NONE falls
            // back to PLAYING.
            updateStatusText(cacheState != CacheState.NONE ? cacheState : CacheState.PLAYING);
        } else if (state == PlaybackState.Paused) {
            updateStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            // After a stop the bar shows the position saved in the cache, or stays at 0 when none
            // above 0 is saved.
            restoreSeekProgress(fileUrl);
            CacheState cacheState = getCacheState(fileUrl);
            updateStatusText(cacheState != CacheState.NONE ? cacheState : CacheState.STOPPED);
        } else if (state == PlaybackState.Preparing) {
            // Buffering shows only for a remote file that is not in the cache, or for any remote
            // file while the cache service is unbound; otherwise the status line is kept.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()
                    && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * The change listener is attached once, on the first lookup that finds the seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(seekBarListener);
            }
        }
        return seekBar;
    }

    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * When the player is prepared on this track, max, position and total time come from it and
     * progressUpdater is scheduled. Otherwise the position saved in the cache is shown.
     */
    private void updateSeekBar() {
        // Needs both the seek bar and a bound service; otherwise nothing changes.
        if (getSeekBar() == null || audioService == null) {
            return;
        }
        if (audioService.isPrepared() && isPlayingThisTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // A duration of 0 or less shows 0:00 as the total time.
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            // A negative position from the player is shown as 0.
            int position = Math.max(audioService.getPosition(), 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
            // Removing it first keeps at most one pending update, however often this runs.
            seekBar.removeCallbacks(progressUpdater);
            if (audioService.isPlaying()) {
                // Scheduled only while playing, so a paused player gets this one refresh and no
                // loop.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            restoreSeekProgress(getCurrentFileUrl());
        }
        // Pause shows only when the service is playing and holds this track.
        updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack());
    }

    /**
     * Refreshes position and time once a second while the player plays this track.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the player leaves this track or stops playing, and
            // isPlayingThisTrack guarantees audioService is set here.
            if (seekBar != null && isPlayingThisTrack()) {
                int position = Math.max(audioService.getPosition(), 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Only drags by the user seek; the player is sought only when it holds this track, and the
     * position is kept in the cache either way.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // setProgress calls made by this class arrive with fromUser false, so they never seek
            // and never rewrite the saved position.
            if (fromUser) {
                if (isPlayingThisTrack()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (audioCacheService != null) {
                    // The position is saved under the shown file's URL, in milliseconds.
                    audioCacheService.setProgress(getCurrentFileUrl(), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private void restoreSeekProgress(String fileUrl) {
        if (audioCacheService != null && getSeekBar() != null) {
            int position = audioCacheService.getProgress(fileUrl);
            // A saved position of 0 or less leaves the bar where it is, for example at the 0 set
            // by resetSeekBar.
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when there is no seek bar.
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current shows while the service plays another track of this playlist. Download shows
     * for a remote, not yet cached file that is not queued or downloading, cancel while it is, and
     * delete once it is downloaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // The menu items are null until onCreateOptionsMenu has run, hence the checks.
            gotoCurrentItem.setVisible(isGotoCurrentVisible());
        }
        String fileUrl = getCurrentFileUrl();
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // remote also requires a bound cache service, so while it is unbound none of the three
        // download items shows.
        boolean remote = audioCacheService != null && item != null && item.isRemote() && !item.isLiveStream();
        // The cache is asked only for remote items, so a local file never counts as downloaded.
        boolean downloaded = remote && audioCacheService.isDownloaded(fileUrl);
        if (downloadItem != null) {
            // For example, a remote file in state NONE shows download only, and one in QUEUED
            // shows cancel only.
            downloadItem.setVisible(remote && !downloaded && isDownloadable(fileUrl));
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(remote && !downloaded && isQueuedOrDownloading(fileUrl));
        }
        if (deleteItem != null) {
            deleteItem.setVisible(downloaded);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isGotoCurrentVisible() {
        // For example, the service on item 4 while item 2 is shown makes it visible; a current
        // index of -1 hides it.
        return isPlaylistActive() && playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex;
    }

    private void updateGotoCurrentItem() {
        // Rebuilds the menu only when the visibility actually changes, not on every state
        // broadcast.
        if (gotoCurrentItem != null && gotoCurrentItem.isVisible() != isGotoCurrentVisible()) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the options menu, so onPrepareOptionsMenu applies the shown file's cache state.
     */
    private void updateMenuItems() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    // false means no autoplay; when unbound, the same request goes out as a
                    // DOWNLOAD start intent with AUTOPLAY false.
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; while unbound the item does nothing.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // When unbound, deletion goes out as a DELETE start intent for the same URL.
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                // STOP is sent while the service plays any track of this playlist, not only the
                // shown one.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // The player is sought back only when it holds this track; the stored position of
                // the shown track is cleared either way.
                if (isPlayingThisTrack()) {
                    // Seeking to 0 affects the player only when it holds the shown track.
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileUrl(), 0);
                }
                resetSeekBar();
                return true;
            case R.id.share: {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // Without an item the screen title is shared instead of the title and URL.
                String shareText = audioItem != null ? audioItem.title + " " + audioItem.uri : getTitle().toString();
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (playlist.getCurrentIndex() != -1) {
                    // showTrack ignores an index the playlist cannot resolve, so the screen stays
                    // as it is in that case.
                    showTrack(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A null service ends here with audioConnected still false, so later calls treat the
            // service as unbound.
            audioBindPending = false;
            if (audioService == null) {
                return;
            }
            audioConnected = true;

            // Decides whose playlist wins. A service with no or an empty playlist takes ours; one
            // holding the same playlist lends us its instance, so getCurrentIndex reports the
            // service's position; one holding another playlist gets ours only while that one is
            // not preparing, playing or paused.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The playlist and player type 2 are always handed over together, as in play.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != PlaybackState.Preparing
                        && currentPlaylist.playbackState != PlaybackState.Playing
                        && currentPlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's when it belongs
                // to this screen, and shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service's playlist belongs here when it is non-empty, the service uses
                // player type 2 and activityClassName names this class.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2
                        && Podcast34453_Episode.this.getClass().getName().equals(currentPlaylist.activityClassName)) {
                    playlist = currentPlaylist;
                    // A current index of -1 shows nothing, since showTrack ignores an index that
                    // has no item.
                    showTrack(playlist.getCurrentIndex());
                }
            }
            // With the playlist settled, the seek bar, buttons, status and menu are redrawn from
            // the service.
            updateSeekBar();
            syncPlaybackState();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            // The controls are not redrawn here; later checks find no service and treat this track
            // as not playing.
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even if the reference yields null, so onStop still unbinds.
            cacheBound = true;
            cacheBindPending = false;
            if (audioCacheService != null) {
                // The same two cache files are selected as in onStart's already-bound branch.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast34453_cache.dat");
                String fileUrl = getCurrentFileUrl();
                // An empty URL means no track is shown yet, so there is no status or position to
                // restore.
                if (fileUrl.length() > 0) {
                    updateStatusFor(fileUrl);
                    // The saved position is shown unless the player holds this track.
                    if (!isPlayingThisTrack()) {
                        restoreSeekProgress(fileUrl);
                    }
                }
                // The menu is rebuilt once a service is present, because the download items depend
                // on it.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
