/*
 * Shows one podcast episode with its details and a play/pause/seek strip, and drives its playback
 * and download through a bound audio playback service and a bound audio cache service. onStart
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters them, so either service reference can be null and most methods check for
 * it. Commands go out as direct service calls or, when a service is unbound, as start-service
 * intents. Results come back as broadcasts that refresh the status text, seek bar, buttons and
 * menus, mostly after comparing the shown playlist and trackIndex with the service's.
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

public class Podcast_1603484167_c89ec42961_Episode extends MivorioActivity {

    /* ********************************************
                          Fields
    *********************************************/

    private static boolean allowDownloadMenu = true;

    // Content
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack changes it only
     * when the playlist has an item at the new index. onSaveInstanceState stores it under "Track",
     * and onStart prefers it over the intent's TRACK_INDEX once it is no longer -1.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item. When true, the item is forced onto
     * the toolbar with its icon.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and the "Play" context item. It starts as STREAM and is
     * replaced by the stored preference in every onStart. "Stream" always passes STREAM
     * explicitly.
     */
    private PlayerType playMode = PlayerType.STREAM;

    // UI
    private MenuItem gotoTrackItem;
    /**
     * These three menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so updateMenuItems and onPrepareOptionsMenu null-check each one before toggling it.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView currentTimeText;
    /**
     * Flipped by the blink runnable on each tick, so the current-time text alternates between
     * shown and hidden while blinking.
     */
    private boolean timeVisible;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Looked up lazily the first time a download progress broadcast or hideDownloadProgress needs
     * it.
     */
    private ProgressBar downloadProgress;

    // Audio playback
    private AudioServiceReceiver audioStateReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected once the binder yields a non-null
     * service. audioBindPending is set as soon as bindService is issued, so onStart does not bind
     * twice and onStop still unbinds a connection that never completed.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    private AudioService audioService;
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the text views. applyColors replaces it with the
     * toolbar font colour or the theme colour.
     */
    private int accentColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the control strip and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * These view references are filled lazily by findViewById. onStop clears seekBar so the next
     * start looks it up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap which one the buttons
     * container uses without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each tick shows the current-time text when timeVisible is true, hides it otherwise, then
     * flips the flag. Consecutive ticks therefore blink the text.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The text view may not have been looked up yet when the timer first fires.
            if (currentTimeText == null) return;
            int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeText.setVisibility(visibility);
            timeVisible = !timeVisible;
        }
    });

    // Services
    private LocalBroadcastManager broadcastManager;

    // Receivers
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop. A
     * null field is what tells onStart to register a new one.
     */
    private AudioCacheServiceReceiver cacheStateReceiver;

    // Caching
    private boolean cacheBound;
    /**
     * Same pairing as the playback flags: pending from bindService until onServiceConnected,
     * cleared in onStop.
     */
    private boolean cacheBindPending;
    /**
     * Set only by cacheConnection. It is null before binding, after onStop and after a disconnect,
     * so every cache call is guarded.
     */
    private AudioCacheService audioCacheService;

    /* ********************************************
                        Methods
    *********************************************/

    private void pausePlayback() {
        // Pauses only when the service holds this playlist and sits on the shown index, so the
        // pause button never pauses a different episode. The cache entry is marked PAUSED before
        // the PAUSE intent is sent.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The text is made visible right away so the blink always begins from a shown state. Nothing
     * happens before the time view exists.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Plays the current track. Remote files are played from the cache, streamed or downloaded
     * depending on the given mode and on their cache state.
     */
    private void playWithMode(PlayerType player) {
        // An unset index (-1) or one outside the playlist makes play a no-op.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        // The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
        // indexes the same list. The player type 2 set here is the value the STATE_CHANGED handler
        // requires before it updates this screen.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        // Local files and assets play directly whatever the mode. Remote non-live items go through
        // the cache service. Live streams and anything else reach no branch and nothing happens.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // Playback starts where the seek bar stands, for example 30000 if the user dragged it
            // to 30 seconds. The same value is stored as the item's cache progress.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            // Every remote case needs the cache service to know whether a copy exists. Without it
            // the user only gets the toast at the end.
            if (audioCacheService != null) {
                // Remote file: play it from the cache, stream it or download it.
                if (audioCacheService.isDownloaded(item.uri)) {
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    CacheItem.CacheState notifyState = CacheItem.CacheState.PLAYING;
                    if (audioService != null
                            && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming()) {
                        notifyState = CacheItem.CacheState.STREAMING;
                    }
                    setStatusState(notifyState);
                    startAudioService(playIntent);
                } else if (player == PlayerType.STREAM) {
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    CacheItem.CacheState notifyState = CacheItem.CacheState.STREAMING;
                    if (audioService != null
                            && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isPlayingLocalFile()) {
                        notifyState = CacheItem.CacheState.PLAYING;
                    }
                    setStatusState(notifyState);
                    startAudioService(playIntent);
                } else if (isDownloadable(item.uri)) {
                    String resourceUri = item.uri;
                    if (resourceUri != null && resourceUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek position is stored before the download starts. A false
                            // return from download means it could not start and is reported by
                            // toast.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.download(resourceUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Tapping anywhere on the buttons container runs the
     * matching action: pause while playing, play otherwise. Views are looked up once and cached.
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
     * Mirrors the service's state onto this screen. When the service is on another track, the play
     * button shows and blinking stops.
     */
    private void updatePlaybackUi() {
        if (audioService == null) return;
        AudioService.PlaybackState state;
        final boolean ourTrack = isCurrentTrackPlaying();
        final boolean playing = audioService.isPlaying() && ourTrack;
        updatePlayPauseButtons(playing);
        if (!ourTrack) {
            stopBlink();
            return;
        }
        // Playing: the bar is refreshed and polling starts, and the status prefers the cache state
        // (for example DOWNLOADING) over PLAYING. Paused: blinking stops and PAUSED shows.
        // Stopped: the bar is reset, then any stored position is restored.
        state = audioService.getPlaybackState();
        CacheItem.CacheState notifyState;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            notifyState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            notifyState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            restoreDownloadProgress(getCurrentFileUrl());
            startBlink();
            notifyState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist == null) return;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                    // Audio is not cached.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            // Any other playback state leaves the status line unchanged.
            return;
        }
        setStatusState(notifyState);
    }

    /**
     * Zeroes the bar and writes the literal "0:00", which callers may then replace with a stored
     * position.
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
     * The service is started so it outlives this activity's binding. If not yet bound, binding is
     * requested and onServiceConnected refreshes the bar. If already bound, updateSeekBar runs now
     * and restarts the one-second polling when playing.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * True whenever the service holds this playlist and its current index equals the shown index,
     * whether audio is playing, paused or stopped. Callers that need "playing" add isPlaying().
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Unlike getSeekBar, this looks the view up again on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean samePlaylistAndTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
        // Live values are used only when the service is prepared on the shown track. The max
        // becomes the service duration, the bar takes the position, and one progressUpdater run is
        // posted after 1000 ms if playing.
        boolean prepared = samePlaylistAndTrack &&
                (audioService.isPrepared());
        if (prepared) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.formatMillis(position);
                setCurrentTime(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                String timeString = TimeFormatter.formatMillis(duration);
                setTotalTime(timeString);
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise the bar shows the position last stored in the cache for this uri. A stored
            // 0 shows "0:00". Without the cache or an item, only the bar is zeroed and the time
            // text is left as it was.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.formatMillis(progress);
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // The listener is installed again on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from polling arrive with fromUser false and are
                // ignored, so they never seek the service back.
                if (!fromUser || audioService == null) return;
                // A drag seeks the service only when it is on the shown track. Otherwise the
                // position is only recorded in the cache and the time text, and playWithMode later
                // starts from the bar's value.
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
                    audioService.seekTo(progress);
                }
                String timeString = TimeFormatter.formatMillis(progress);
                setCurrentTime(timeString);
                if (audioCacheService != null) {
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
        // The buttons end in the state matching whether the service is playing the shown track.
        updatePlayPauseButtons(samePlaylistAndTrack && audioService.isPlaying());
    }

    /**
     * onCreate passes -1 to ask for the toolbar theme's colour. If the theme attribute does not
     * resolve, accentColor keeps its previous value. Any other value is taken as the colour
     * directly.
     */
    private void applyColors(int fontColor) {
        if (fontColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                fontColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarStyleId));
                accentColor = fontColor;
            }
        } else {
            this.accentColor = fontColor;
        }
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the accent colour.
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        final TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
        final TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        final TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Free text for download progress, errors, "buffering" and "deleted". It is overwritten by the
     * next setStatusState.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY blank the line. Every other state shows its own description.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
                return;
            }
            statusText.setText(state.getDescription(this));
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers
     * require a non-empty uri before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        String fileUrl = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }
        return fileUrl;
    }

    /**
     * The cache's state wins unless it is NONE or the cache is unbound. For example, while playing
     * a file that is still downloading, DOWNLOADING is shown rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState currentState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            currentState = audioCacheService.getState(fileUrl);
        }
        if (currentState != CacheItem.CacheState.NONE) {
            return currentState;
        }
        return defaultStatus;
    }

    /**
     * Used for the cancel entries of the context menu and of onPrepareOptionsMenu. False when the
     * cache is unbound.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fileUrl);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED item does not count.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) return false;
        return audioCacheService.getState(fileUrl) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts, for example NONE,
     * CANCELLED or ERROR. An unbound cache always gives false.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fileUrl);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Skips ids already present in the menu. The ids 11–19 used with this method are the ones
     * onContextItemSelected switches on.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }

    /**
     * An index with no item leaves trackIndex and the whole UI unchanged.
     */
    private void showTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A parseable date shows as a relative span at minute resolution with abbreviated month.
        // An unparseable one is shown as stored. An empty date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = relativeTime.toString();
            } else {
                date = item.date;
            }
        }
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        // Track number
        String trackText;
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        // Date
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        // Description
        if (description == null) {
            description = getString(R.string.no_description);
        }
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText(description);
        }
        // Artist name
        String artistName = item.artist;

        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistNameTextView = (TextView)findViewById(R.id.artist_text);
        // An empty artist hides the heading, the divider line and the name together.
        if (artistName.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistNameTextView != null) {
                artistNameTextView.setText(artistName);
                artistNameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistNameTextView != null) {
                artistNameTextView.setVisibility(View.GONE);
            }
        }
        // The status comes from the cache for this uri. The download bar stays visible only while
        // the cache reports DOWNLOADING, so switching tracks hides another episode's progress.
        updateStatus(item.uri);
        // The cache service may not be bound yet; the status is then NONE.
        CacheItem.CacheState status = getCacheStatus(item.uri);
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Duration
        int duration = item.duration;
        // item.duration is in seconds while the bar works in milliseconds: 90 gives a max of
        // 90000. updateSeekBar replaces the max with the service duration once playback is
        // prepared.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The order matters. The bar is zeroed, then any stored position is restored, then the
        // menus are refreshed. Last, updatePlaybackUi may override everything with live state when
        // the service is on this track.
        resetProgress();
        restoreDownloadProgress(item.uri);
        updateMenuVisibility();
        updateMenuItems();
        updatePlaybackUi();
        // Analytics
        getActivityTitleForAnalytics();
        // Each shown track is logged with this activity's name (found through colorIndex) and the
        // track title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, colorIndex) + ")", "Show Track", title);
    }

    /**
     * Returns 0 when the seek bar does not exist.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Null or empty uris never match, so broadcasts without a uri never touch this screen.
     */
    private boolean isCurrentFile(String uri) {
        if (uri != null && uri.length() > 0) {
            String currentUri = getCurrentFileUrl();
            return uri.equals(currentUri);
        }
        return false;
    }

    /**
     * Nothing is shown while the cache is unbound. cacheConnection calls this again once it
     * connects.
     */
    private void updateStatus(String resourceUri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getState(resourceUri));
        }
    }

    private CacheItem.CacheState getCacheStatus(String resourceUri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(resourceUri);
        }
        return state;
    }

    /**
     * The value read is the playback position stored in the cache by setProgress, not download
     * progress. It is applied only when above 0, so a stored 0 leaves whatever the bar currently
     * shows.
     */
    private void restoreDownloadProgress(String resourceUri) {
        if (audioCacheService == null) return;
        int progress = audioCacheService.getProgress(resourceUri);
        if (progress > 0) {
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setProgress(progress);
                String timeString = TimeFormatter.formatMillis(progress);
                setCurrentTime(timeString);
            }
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
     * The go-to item shows when the service holds this playlist and its current index differs from
     * the shown one. The menu is invalidated only when visibility changes.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem == null) return;
        boolean oldValue = gotoTrackItem.isVisible();
        boolean newValue = (audioService != null && this.trackIndex != -1) &&
                (isServicePlaylistActive() && !isOnCurrentTrack());
        if (oldValue != newValue) {
            gotoTrackItem.setVisible(newValue);
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isOnCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isServicePlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without the cache or a playlist all three items are hidden. Otherwise download shows for a
     * remote, not yet downloaded, downloadable file; cancel shows while DOWNLOADING; delete shows
     * once the file is downloaded.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            String resourceUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean fileAvailable = item != null && item.isRemote() && !audioCacheService.isDownloaded(resourceUri);
            boolean invalidate = false;
            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = fileAvailable && isDownloadable(resourceUri);
                if (oldValue != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = fileAvailable && isDownloading(resourceUri);
                if (oldValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldValue = deleteItem.isVisible();
                boolean newValue = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (oldValue != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            // One invalidation after all three items are compared avoids rebuilding the menu when
            // nothing changed.
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies a position reported by the service to the bar and time text, and stores it in the
     * cache under fileName.
     */
    private void applySeekPosition(String fileName, int seekPosition) {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(seekPosition);
            String timeString = TimeFormatter.formatMillis(seekPosition);
            setCurrentTime(timeString);
        }
        if (audioCacheService != null) {
            audioCacheService.setProgress(fileName, seekPosition);
        }
    }

    /**
     * Cached after the first lookup. onStop clears the field, so the next start finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Stays -1 until onCreate looks up this activity's index. showTrack passes it to
     * AppUtils.getActivityName for its analytics label.
     */
    int colorIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603484167_c89ec42961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Delegates to a single static checker shared by all instances of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Handles the ids added by onCreateContextMenu. Most cases return at once. Download-and-play
     * with an item, Stream and Play break out instead and so log the "Play" analytics event at the
     * end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // PendingIntents that differ only in extras are treated as the same by the
                        // platform. The request code from RequestCodes.next() is what can tell
                        // this one apart. The intent replays this track once the download
                        // finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1603484167_c89ec42961.buildPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download, with the same fallback intent but AUTOPLAY false.
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14: // Stream
                playWithMode(PlayerType.STREAM);
                break;
            case 15: // Play
                playWithMode(playMode);
                break;
            case 16: // Pause
                // Pause is sent only when the service is on the shown track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop applies whenever the service holds this playlist, even when it is on
                // another track of it.
                if (isServicePlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                // The service seeks to 0 and the playlist's current item has its stored progress
                // zeroed. The shown bar is reset only when the service is on the shown track.
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                // With the cache bound the cached file is deleted directly. Otherwise a DELETE
                // start-service intent is sent.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1603484167_c89ec42961");
        return true;
    }

    /**
     * Rebuilt on each long-press of the play button, pause button or buttons container. Only the
     * header appears when the cache is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        // A remote file without a local copy can offer download, download-and-play, cancel,
        // stream, pause and stop. Otherwise play, pause and stop are offered.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
            // allowDownloadMenu gates only the two download entries. Cancel below is offered
            // whenever the item is queued or downloading.
            if (allowDownloadMenu && isDownloadable(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState state = audioCacheService.getState(getCurrentFileUrl());
            // Stream is offered unless the cache already reports STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED for this uri.
            boolean streamable = state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING &&
                    state != CacheItem.CacheState.PAUSED;
            if (streamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            // Stop needs the shown track to be the service's current one and either playing or
            // paused.
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // audioService is dereferenced only after isCurrentTrackPlaying() returned true, which
            // already required it to be non-null.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind uses the cached seekBar field, so it appears only after the bar has been looked
        // up and is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any downloaded file, including from the play branch.
        if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds the share text as the episode title, an optional parenthesised artist and
            // formatted date, then a space and the uri. For example, with no artist and a
            // parseable date D, the text is "T (D) U". The result is wrapped in the listening_to
            // string. Without a playlist, the activity title is shared instead.
            case R.id.share:
                // Create share intent
                String shareTitle = "";
                String podcastTitle = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String speaker = audioItem.artist;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasSpeaker = speaker != null && speaker.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasSpeaker || hasDate) {
                            shareTitle = episodeTitle + " (";
                            // Artist, then speaker, then date.
                            if (hasArtist) {
                                shareTitle += artist;
                                if (hasSpeaker) {
                                    shareTitle += ", " + speaker;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        // Dates are formatted as an abbreviated calendar date. An
                                        // unparseable date is left out.
                                        String s = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareTitle += ", " + s;
                                    }
                                }
                            } else if (hasSpeaker) {
                                shareTitle += speaker;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        String s = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareTitle += ", " + s;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    String s = DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    shareTitle += s;
                                }
                            }
                            shareTitle += ")";
                        } else {
                            shareTitle = episodeTitle;
                        }
                        shareTitle += " ";
                        shareTitle += audioItem.uri;
                    }
                    podcastTitle = shareTitle;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, podcastTitle));
                startActivity(intent);
                return true;
            // The options-menu download, cancel and delete follow the same direct-call or
            // start-service fallback as the context menu.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind rules as the context item, except the bar is fetched through
                // getSeekBar.
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                String message = null;
                if (playlist != null) {
                    // This local trackIndex shadows the field and holds the playlist's current
                    // index. showTrack makes that the shown track. With no current track or no
                    // playlist, a toast explains why nothing changed.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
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
            case R.id.stop:
                // Stop applies to the service whenever it holds this playlist.
                if (isServicePlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateMenuItems and onPrepareOptionsMenu toggle the items later
        // without searching the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (!showShareItem) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service holds this playlist and the playlist's
        // current index is set and differs from the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(servicePlaylistActive &&
                        currentTrack != -1 &&
                        currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Set visibility of download, cancel and delete menu items.
        if (allowDownloadMenu && audioCacheService != null && playlist != null) {
            String resourceUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean fileAvailable = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isDownloaded(resourceUri);
            if (downloadItem != null) {
                downloadItem.setVisible(fileAvailable && isDownloadable(resourceUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fileAvailable && isQueuedOrDownloading(resourceUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int fontColor) {
        // A background of -1 leaves the strip and header colours unchanged. The font colour is
        // always passed on to applyColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fontColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603484167_c89ec42961_activity_title);
        // Inflate the playback controls into the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering these views makes a long-press open the menu built by
            // onCreateContextMenu.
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
        // The index is looked up once per instance, by this activity's fully qualified name.
        if (colorIndex == -1) {
            colorIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961");
        }
        // See if the activity is being re-initialised after having been shutdown by the runtime.
        if (savedInstanceState != null) {
            // The restored index is shown here only if a playlist already exists. Otherwise
            // onStart shows it after fetching the playlist, because trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Show the track passed in the intent.
        if (playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603484167_c89ec42961_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Set the hardware volume controls to control the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The theme colour is used until onToolbarSwatchReady supplies a swatch colour.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep running after the activity is destroyed.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;
        // The activity is reused for a new intent. The playlist is replaced only when the manager
        // has one, and an intent without TRACK_INDEX keeps the shown track.
        setIntent(intent);
        Playlist pl = Podcast_1603484167_c89ec42961_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
            playlist = pl;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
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

    /**
     * Saves the index of the shown track.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shown track is resolved first, so the service callbacks find a playlist and index to
        // compare with. A saved trackIndex wins over the intent's.
        if (playlist == null) {
            playlist = Podcast_1603484167_c89ec42961_PlaylistManager.getCurrentPlaylist();
        }
        // Show the saved track, or else the one from the intent.
        if (playlist != null) {
            int track = -1;
            if (this.trackIndex != -1) {
                track = this.trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (track != -1) {
                showTrack(track);
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The playback service is only bound here, not started. startAudioService starts it later
        // when play is pressed.
        if (!serviceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // If it is still bound, the two cache files are reloaded instead.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast_1603484167_c89ec42961_cache.dat");
        }
        // Each receiver listens only to local broadcasts from this app's services. onStop
        // unregisters all three.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }
        if (cacheStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheStateReceiver = new AudioCacheServiceReceiver();
            if (cacheStateReceiver != null) {
                broadcastManager.registerReceiver(cacheStateReceiver, filter);
            }
        }
        // This returns early while the playback service is unbound. onServiceConnected calls it
        // again when the binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceBound || audioBindPending) {
            // A bind that is still pending is unbound too, which also drops a connection that has
            // not reported yet.
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheStateReceiver != null) {
            broadcastManager.unregisterReceiver(cacheStateReceiver);
            cacheStateReceiver = null;
        }
        // Dropping these view references makes the next start look them up again.
        statusText = null;
        seekBar = null;
    }

    /* ********************************************
                       Handlers
    *********************************************/

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. The bar moves only when the service
            // is on the shown track. The chain stops reposting as soon as the service is no longer
            // playing.
            if (seekBar == null || audioService == null) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                final boolean playlistMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean trackMatch =  playlistMatch && audioService.currentTrackIndex == trackIndex;
                if (trackMatch) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.formatMillis(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* ********************************************
                       Services
    *********************************************/

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to its service. If it yields null, the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If both hold the same playlist, the service's instance is adopted so both
                    // share the current index and state. A different but idle service playlist is
                    // replaced with this one. A busy one is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: use the service's instance.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service's playlist is idle; hand it this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A service without a playlist, or with an empty one, is simply given this
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Lets onPrepareOptionsMenu recompute the go-to item now that the service is
                // known.
                supportInvalidateOptionsMenu();
                // Reflect a paused state of the shown track.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    if (playingItem != null && playingItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Without its own playlist, the activity adopts the service's and jumps to its
                // current track. This needs player type 2 and a playlist owned by this class name
                // or by a name this class name contains.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String myClassName = getClass().getName();
                    String currentActivityName = servicePlaylist.activityClassName;
                    String currentFullPackageName = servicePlaylist.ownerName;
                    if (myClassName.equals(currentActivityName) ||
                            myClassName.contains(currentFullPackageName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference after an unexpected disconnect. audioBindPending is left as it
            // was.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache files are chosen before any state is read. The shown episode's status is
            // then set, and its stored position restored unless the playback service is already on
            // this track.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast_1603484167_c89ec42961_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // Determine if currently on this item in the playback service.
                        boolean isPlayingTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlayingTrack) {
                            // Restore seek position.
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Menus are refreshed whenever a playlist exists, even if no item sits at the
                    // current index.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /* ********************************************
                       Listeners
    *********************************************/

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the preference mode and logs a "Play" event.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1603484167_c89ec42961");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pauses only if the service is on this track.
            pausePlayback();
        }
    }

    /* ********************************************
                       Broadcasts
    *********************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Applies a state change only when it comes from player type 2 and concerns the
            // playlist's current item while that item is the shown one. Any other change resets
            // the bar, shows the play button and starts blinking.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    // The state-to-UI mapping matches updatePlaybackUi, except that Stopped here
                    // does not restore the stored position.
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        nextState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        nextState = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        nextState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist == null) return;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (audioCacheService == null ||
                                    !audioCacheService.isDownloaded(audioItem.uri)) {
                                // Audio is not cached.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusState(nextState);
                    // Once playback runs, the go-to-current-track item may need to hide or show.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    // The change is not about the shown track.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // A service position update is applied only when its file is the shown episode's
                // uri.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(resourceUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    applySeekPosition(resourceUri, position);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown here.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service holds this
                // playlist and the index actually differs.
                int currentTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (currentTrackIndex == trackIndex || !isServicePlaylistActive()) return;
                showTrack(currentTrackIndex);
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error shows only while the playback service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Menus are refreshed only when the loaded cache file is one of the two this activity
            // uses.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String recoveryFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (recoveryFileName != null &&
                        (recoveryFileName.equals("audio_cache.dat") ||
                         recoveryFileName.equals("Podcast_1603484167_c89ec42961_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download start for the shown episode brings the cancel item up to date.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download of the shown file, or one already cached, hides the progress
                // bar, updates the menus and shows DOWNLOADED.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The downloaded file was the currently displayed file, so update the status.
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        // The player position is stored with the DOWNLOADED state, so later local
                        // playback can resume there. Unless the audio service is on this track the
                        // position stays -1 and only the state is written.
                        if (resourceUri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (isCurrentTrackPlaying()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setProgressAndState(resourceUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(resourceUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // The extra read here is the deleted item's uri. "Deleted" shows at once. After
                // 4500 ms the line returns to PLAYING or PAUSED from the service, or else to the
                // cache state, and the menus are refreshed.
                String recoveryFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The deleted file was the currently displayed file, so update the status.
                if (recoveryFileName != null && recoveryFileName.length() > 0) {
                    if (recoveryFileName.equals(getCurrentFileUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1603484167_c89ec42961_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download of the shown file shows CANCELLED and updates the
                // menus.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty message from the service is shown inside error_message. Otherwise
                // the generic ERROR description is shown.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status extra must be a CacheState constant name, which valueOf turns back
                // into the enum.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (resourceUri != null && resourceUri .length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
                            setStatusState(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With a known total, the status shows "x of y" and the progress bar runs. The bar
            // hides once progress reaches max. With an unknown total (0), only the bytes so far
            // are shown.
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                        String message;
                        if (totalBytes > 0) {
                            message = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled file download of the shown file shows CANCELLED, hides the progress
                // bar and updates the menus.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error handling matches the cache error case, and the progress bar is also
                // hidden.
                String resourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (resourceUri != null && resourceUri.length() > 0) {
                    if (resourceUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
