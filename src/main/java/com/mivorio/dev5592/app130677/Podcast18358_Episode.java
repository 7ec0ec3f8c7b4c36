/*
 * Shows one podcast episode from the loaded playlist and controls its playback and offline copy
 * through two bound services. The audio service plays tracks, and the cache service downloads
 * files and keeps a state and a saved position for each URL. onStart loads the playlist, shows the
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so every service field can be null
 * outside that window and each use checks it. Broadcasts are matched against the URL of the track
 * on screen and update the status text, seek bar, play/pause buttons and download menu items.
 * Buttons, the context menu and the options menu call the services directly when bound, and
 * otherwise send them an action intent.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast18358_Episode extends MivorioActivity {
    /**
     * Handles cache service broadcasts. Most branches read the FROM_URI extra and act only when it
     * equals getCurrentUrl(), so events about other episodes are dropped. An empty or missing
     * extra never matches because each check requires a non-empty value first.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String sender = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // LOADED names the cache file that finished loading. Only the two files this
                // screen hands to the cache service, in onStart and in cacheConnection, cause a
                // menu refresh.
                if ((sender != null) && (sender.equals("audio_cache.dat") || sender.equals("Podcast18358_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE take the same path. The progress bar is hidden,
                // the Download menu items are recomputed, and the DOWNLOADED state is written back
                // to the cache service for this URL.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenu();

                        showCacheState(CacheState.DOWNLOADED);
                        // Keeps the playback position along with the DOWNLOADED state. audioPos
                        // stays -1 unless the audio service is on this track, and then only the
                        // state is stored.
                        if ((cacheService != null) && (playlist != null)) {
                            int audioPos = -1;
                            if (isCurrentTrackPlaying()) {
                                audioPos = audioService.getPosition();
                            }
                            if (audioPos != -1) {
                                cacheService.setProgressAndState(fromUri, audioPos, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED first shows the deleted message in the status text. The runnable posted
                // 4500 ms later replaces it with PLAYING, PAUSED or the stored cache state, so the
                // message stays readable for about four and a half seconds.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {

                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads the service fields when it runs, not when
                                    // it is posted. onStop may have cleared them in the meantime,
                                    // so both are checked again here.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheState(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheState(cacheService.getState(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getState(getCurrentUrl()));
                                    }

                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }

                        // The toast appears at once and does not wait for the delayed status
                        // refresh.
                        Toast.makeText(Podcast18358_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        showCacheState(CacheState.CANCELLED);

                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A non-empty error message from the service replaces the generic ERROR
                        // description. The download menu is refreshed in both cases.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if ((errorMessage == null) || (errorMessage.length() == 0)) {
                            showCacheState(CacheState.ERROR);
                        } else {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }

                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI.
                String sender = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if ((sender != null) && (sender.length() > 0)) {
                    if (sender.equals(getCurrentUrl())) {
                        String serializedState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (serializedState != null) {
                            // Enum.valueOf needs the exact constant name and throws
                            // IllegalArgumentException for any other string.
                            CacheState cacheState = CacheState.valueOf(serializedState);

                            showCacheState(cacheState);

                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: playback state, position, track change and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {

                String serializedState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state broadcast counts for this screen only when all of these hold: player
                // type 2, a loaded playlist, an item in the broadcast, the playlist's current
                // index equal to the shown trackIndex, and that item matching the playlist's
                // current item. For example, if the service plays index 3 while this screen shows
                // index 5, a Playing broadcast resets the seek bar, shows the Play button and
                // stops the blinking time.
                if ((playerType != 2) ||
                    (playlist == null) ||
                    (audioItem == null) ||
                    (playlist.getCurrentIndex() != trackIndex) ||
                    !audioItem.isSameAs(playlist.getCurrentItem())) {

                    resetProgress();

                    updatePlayPauseButtons(false);

                    stopTimeBlink();
                } else {
                    // The STATE extra has to be a PlaybackState constant name here, because it is
                    // converted with valueOf.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(serializedState) == AudioService.PlaybackState.Playing);

                    CacheState cacheState = null;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serializedState);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();

                        // While playing, the status shows the cache service's stored state for the
                        // URL, such as DOWNLOADED. It falls back to PLAYING only when that stored
                        // state is NONE.
                        cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // When paused, the current time starts blinking and PAUSED is shown
                        // whatever the stored cache state is.
                        startTimeBlink();

                        cacheState = CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        stopTimeBlink();

                        cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing leaves cacheState null so no state text is written. For a
                        // remote item that is not yet downloaded, the buffering message is shown
                        // instead.
                        stopTimeBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()) {
                                if ((cacheService == null) || !cacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (cacheState != null) {
                        showCacheState(cacheState);
                    }

                    // The go-to-current menu item is re-evaluated only on Playing, when the
                    // service's current track may have moved.
                    if (AudioService.PlaybackState.valueOf(serializedState) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update for the shown URL moves the seek bar and the time. The same
                // position is stored in the cache service so that restoreProgress can show it
                // after the service leaves this track.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentItem(file)) {
                    int newPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    // getSeekBar() looks up and caches the view, so the field can be used directly
                    // after this check.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.formatMillis(newPos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, newPos);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_INDEX defaults to -1 when it is absent.
                int track = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track only while this screen's
                // playlist is the service's playlist. showTrack ignores an index that has no item.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Audio errors carry no URL check here. The ERROR state is shown whenever the
                // audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Starts playback in playMode, which onStart reads from the podcast preferences, and records
     * an analytics Play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18358");
        }

    }

    /**
     * Click listener used while this track is playing. pausePlayback ignores the click unless the
     * service is on this playlist and track.
     */
    final class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }

    }

    /**
     * Item ids for the context menu built in onCreateContextMenu. addMenuItem uses them to skip
     * duplicates, and onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Shared by every instance. When false, onCreateContextMenu and onPrepareOptionsMenu hide the
     * download items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker parentHelper = new ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The request flags are set when bindService is called, and the bound flags only when
     * onServiceConnected runs. onStart checks both so a bind still waiting for its connection is
     * not repeated. onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    private boolean audioBound;
    private boolean cacheBound;

    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it only
     * when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioStateReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The playlist on screen. It is replaced by the audio service's instance when both describe
     * the same playlist, so the current index and playback state are read from one object.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it. showTrack uses it to name the podcast in analytics.
     */
    int podcastId = -1;

    /**
     * -1 means no track is shown. Only showTrack changes it, after confirming the item exists.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    private boolean showShare = true;

    /**
     * Toggled on every blink tick and applied before it flips, so the first tick hides the time
     * because the field starts false.
     */
    private boolean timeVisible;

    /**
     * STREAM until the first onStart, which overwrites it with the preference value each time the
     * screen starts.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Used only to post the delayed status refresh after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the audio service about once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so pausing or stopping ends the loop. After onStop clears seekBar or
     * audioService, the next run returns at once and the loop stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ((seekBar == null) || (audioService == null))
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                // The position is applied only when the service is on this playlist and track. A
                // different track leaves the seek bar alone, but polling continues while the
                // service plays.
                boolean forMe = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
                if (forMe) {
                    int pos = audioService.getPosition();
                    // A position of zero or less shows the start of the track.
                    if (pos > 0) {
                        seekBar.setProgress(pos);

                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // The next run is posted on the seek bar's own queue, one second after this
                    // one.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Used until applyTint resolves a theme colour or receives one from the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PlayPauseClickListener pauseClickListener = new PlayPauseClickListener();

    private TextView totalTimeText;
    private TextView currentTimeText;

    /**
     * Looks the seek bar up once and caches it. onStop clears the field, so the next call finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private ProgressBar downloadProgress;

    /**
     * Blinks the current time while playback is paused. stopTimeBlink forces the text visible
     * again once blinking ends.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Set in onCreateOptionsMenu and null before the options menu exists, so every use checks
     * them.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private TextView statusText;

    /**
     * Finds the status view once and caches it until onStop clears the field.
     */
    private void setStatusMessage(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Works only after setCurrentTime has looked up currentTimeText. Without that view there is
     * nothing to make visible again.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeText != null)) {
            timeBlinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the service is on this playlist and track. PAUSED is stored in the cache
     * before the PAUSE intent is sent, so the stored state is already paused before the service
     * reports it. For any other track this does nothing.
     */
    private void pausePlayback() {
        boolean isSamePlaylistAndTrack = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

        if (isSamePlaylistAndTrack) {
            if (cacheService != null)
                cacheService.setState(getCurrentUrl(), CacheState.PAUSED);

            Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(playbackIntent);
        }
    }

    /**
     * The stored state wins unless it is NONE. For example, stored DOWNLOADED with default PLAYING
     * gives DOWNLOADED, while stored NONE or an unbound cache service gives PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState defaultValue) {
        CacheState cacheState = (cacheService != null) ? cacheService.getState(file) : CacheState.NONE;
        if (cacheState == CacheState.NONE)
            cacheState = defaultValue;
        return cacheState;
    }

    /**
     * Adds the item only if the id is not already in the menu. Group and order are both 0, so
     * items appear in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, titleResId);
    }

    /**
     * Every context id handled here returns true, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case CONTEXT_MENU_DELETE: {
                // With the cache service bound, the file is deleted directly. Otherwise a DELETE
                // intent carrying FROM_URI starts the service to do it.
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentUrl());
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(cacheIntent);
                }
            }
            return true;

            case CONTEXT_MENU_PLAY: {
                playWithMode(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18358");
            }
            return true;

            case CONTEXT_MENU_PAUSE: {
                // Pause is sent only when the service is on the track shown here.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            return true;

            case CONTEXT_MENU_STOP: {
                // Stop is sent only while the service holds this screen's playlist, whichever
                // track it is on.
                if (isPlaylistActive()) {
                    Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playbackIntent);
                }
            }
            return true;

            // Seeks the service to 0 and stores position 0 for the playlist's current item, which
            // may not be the track on screen. The seek bar here resets only when the shown track
            // is the one the service is on.
            case CONTEXT_MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }

                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

            // Downloads without autoplay, either through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD: {
                if (cacheService != null)
                    cacheService.download(getCurrentUrl(), false);
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
            }
            return true;

            // Builds a PendingIntent that plays this playlist at trackIndex and hands it to the
            // cache service to fire after the download. The fresh request code from
            // RequestCodes.next() keeps it from being matched with, and replacing, an earlier
            // pending intent built from an equal Intent.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        String playlistName = audioItem.title;

                        PendingIntent autoPlayIntent = Podcast18358.buildPlayPendingIntent(this, playlist, trackIndex, playlistName, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(cacheIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18358");
                    }
                }
            }
            return true;

            case CONTEXT_MENU_STREAM: {
                playWithMode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18358");
            }
            return true;

            // Cancel works only through the bound service. With no service there is no intent
            // fallback, and the item does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUrl());
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires up the controls and context menus, restores the chosen track index, loads the banner
     * ad, routes volume keys to the music stream and applies the default tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18358_activity_title);

        // The stub is inflated with the episode controls. An inflated id of -1, View.NO_ID, lets
        // the inflated view keep the id from its own layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Registering the buttons for the context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The activity index is looked up once per instance.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast18358");

        // Restores the index saved under "Track". showTrack runs here only if a playlist is
        // already set. Otherwise onStart shows the restored index after it loads the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist is set and no track was chosen yet. It then reloads the
        // playlist from the manager and shows the TRACK_INDEX extra from the launching intent.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast18358_PlaylistManager.getLoadedPlaylist();

                showTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyTint to use the theme's toolbar colour.
        applyTint(-1);
    }

    /**
     * A bgColor of -1 leaves the control and header backgrounds as they are. A contentColor of -1
     * makes applyTint fall back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controller = (LinearLayout) findViewById(R.id.music_controls);
            if (controller != null)
                controller.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }

        applyTint(contentColor);
    }

    /**
     * Picks a tint colour and applies it to the buttons and text views. If contentColor is -1 and
     * the theme attribute resolves to 0, tintColor keeps its previous value.
     */
    private void applyTint(int contentColor) {
        if (contentColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                tintColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attr));
        } else {
            tintColor = contentColor;
        }

        // These local views shadow the fields of the same names, which are left unchanged here.
        // SRC_IN keeps each icon's shape and replaces its colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(tintColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(tintColor);

        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null)
            titleText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * The header is always set. Items are added only when the cache service is bound and a
     * playlist is loaded. A remote item not yet downloaded gets download, cancel, stream, pause
     * and stop choices. Any other item gets play, pause and stop. Rewind and Delete are added
     * after either set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService == null) || (playlist == null))
            return;

        AudioItem item = playlist.getItem(trackIndex);

        if ((item != null) && item.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
            // Both download choices need downloads enabled and a cache state that isDownloadable
            // accepts.
            if (Podcast18358_Episode.downloadsEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String url = getCurrentUrl();
            CacheState cacheState = (cacheService != null) ? cacheService.getState(url) : CacheState.NONE;

            // In these states the audio is already being received, stored or played, so the Stream
            // choice is offered only outside them.
            boolean isInCache = (cacheState == CacheState.STREAMING) ||
                (cacheState == CacheState.DOWNLOADING) ||
                (cacheState == CacheState.DOWNLOADED) ||
                (cacheState == CacheState.PLAYING) ||
                (cacheState == CacheState.PAUSED);

            if (!isInCache) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        } else {
            // With no audio service, isCurrentTrackPlaying() returns false, so the condition
            // short-circuits and adds Play without touching audioService.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // This reads the field, not getSeekBar(). After onStop clears it, Rewind is not offered
        // until the seek bar is looked up again.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // cacheService cannot be null here, because the method returned earlier when it was.
        if (cacheService.isDownloaded(getCurrentUrl())) {
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the four items that updateDownloadMenu and onPrepareOptionsMenu toggle
     * later. When sharing is on, the share item is forced into the action bar through both the
     * framework and the compat call. Otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItemCompat.setShowAsAction(shareItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18358_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Stops the blinker so it does not keep toggling a view after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles a new launch of the existing instance. The stored intent is replaced so later
     * getIntent() calls read the new extras. The playlist changes only if the manager has one
     * loaded, and a TRACK_INDEX of -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast18358_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            int track = intent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind sequence as the context menu: the service seeks to 0, the playlist's
            // current item gets position 0, and the seek bar resets only when the shown track is
            // the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }

                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            // The shared text defaults to the activity title. With a track loaded, it becomes the
            // title followed by album, artist and date in parentheses, then the URI. For example,
            // title "Ep 4", album "Show", no artist and a parseable date give "Ep 4 (Show, <short
            // date>) <uri>".
            case R.id.share: {
                String text = "";
                String link = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;
                        String author = audioItem.album;
                        String artist = audioItem.artist;
                        String dateText = audioItem.date;

                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasDate = (dateText != null) && (dateText.length() > 0);

                        if (hasAuthor || hasArtist || hasDate) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;

                                if (hasArtist)
                                    text += ", " + artist;

                                if (hasDate) {
                                    // The date is added only when DateParser can parse it, using
                                    // the abbreviated date format.
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                text += artist;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            text += ")";
                        }

                        text += " ";
                        text += audioItem.uri;
                    }
                    link = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string resource before the send intent
                // is started.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                startActivity(shareIntent);
            }
            return true;

            // Jumps to the playlist's own current index. It shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            // Same download without autoplay as the context menu.
            case R.id.download:
                if (cacheService != null)
                    cacheService.download(getCurrentUrl(), false);
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUrl());
                return true;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentUrl());
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(cacheIntent);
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
     * Go-to-current is visible only when the service holds this playlist and its current index is
     * set and differs from the shown track. For example, index 2 playing while index 5 is shown
     * makes it visible. Download needs a remote item that is not downloaded and a downloadable
     * state. Cancel needs a queued or downloading state. Delete needs a downloaded file, so Delete
     * never shows alongside Download or Cancel.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isValidPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                visible = isValidPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
            }

            goToCurrentItem.setVisible(visible);
        }
        if (Podcast18358_Episode.downloadsEnabled && (cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = (item != null) && item.isRemote() && !cacheService.isDownloaded(getCurrentUrl());

            if (downloadItem != null)
                downloadItem.setVisible(visible && isDownloadable(getCurrentUrl()));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(getCurrentUrl()));

            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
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
     * Stores the shown track index so onCreate can restore it after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed and shows a track, preferring the retained trackIndex over the
     * intent's TRACK_INDEX. It then reads the play mode, binds the audio service with player type
     * 2, starts and binds the cache service, registers the three receivers and refreshes the seek
     * bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast18358_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The request flag is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // When already bound, the cache files are selected again, in the same order as in
            // cacheConnection.onServiceConnected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast18358_cache.dat");
        }

        // Each filter lists exactly the actions its receiver handles. All three receivers are
        // registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach them.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, filter);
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
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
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
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);

            }
        }

        // Returns early until the audio service connects. audioConnection.onServiceConnected calls
        // it again then.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while cacheService still refers to the bound
        // service.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding also happens when only a request is pending, which cancels a bind that has not
        // connected yet. Both flags and the service field are then cleared so the next onStart
        // binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);

            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);

            audioStateReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);

            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // Clearing the cached views makes the next lookups find the views again. It also stops the
        // progressUpdater loop, which checks seekBar.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Connection callbacks for the audio service, used from onStart and startPlaybackService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. If that reference is already cleared,
            // nothing is set and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            audioBound = true;

            updateSeekBar();

            // Reconciles the two playlists. If the service has none or an empty one, it gets this
            // playlist with type 2. If both are the same playlist, this screen adopts the
            // service's instance. If they differ and the service is not preparing, playing or
            // paused, the service gets this playlist. Otherwise the service keeps the playlist it
            // is busy with.
            if (playlist != null) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Podcast18358_Episode.this.playlist);
                    audioService.playerType = 2;
                } else if (Podcast18358_Episode.this.playlist.isSamePlaylist(playlist)) {
                    Podcast18358_Episode.this.playlist = playlist; // Use the loaded one
                } else if ((playlist.playbackState != AudioService.PlaybackState.Preparing) &&
                    (playlist.playbackState != AudioService.PlaybackState.Playing) &&
                    (playlist.playbackState != AudioService.PlaybackState.Paused)) {
                    audioService.setPlaylist(Podcast18358_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so its items reflect the newly connected service.
                supportInvalidateOptionsMenu();

                // Starts blinking again if the service connects while paused on this track.
                if ((audioService != null)
                    && (Podcast18358_Episode.this.playlist.getCurrentIndex() == trackIndex)
                    && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = Podcast18358_Episode.this.playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, this screen adopts the service's playlist only if
                // it is non-empty, uses player type 2, and names this class as its activity or
                // owner. The service's current track is then shown.
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast18358_Episode.this.getClass().getName();
                        if (className.equals(playlist.activityClassName) || className.contains(playlist.ownerName)) {
                            Podcast18358_Episode.this.playlist = playlist;

                            showTrack(Podcast18358_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    };
    /**
     * Connection callbacks for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            if (cacheService != null) {
                // Selects the shared cache file, then loads this podcast's cache file if it is not
                // already marked as loaded.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast18358_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the stored cache state for the shown item. Its stored position is
                        // restored only when the audio service is not on this track, because
                        // otherwise the live position comes from the audio service.
                        updateCacheState(item.uri);

                        boolean isSamePlaylistAndTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (!isSamePlaylistAndTrack) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenu();
                }
            }
        }
    };

    /**
     * True when the service holds this playlist, regardless of which track is current.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always finds the seek bar view again. If the service is prepared and on this track, the bar
     * takes its maximum, position and total time from the service and polling starts while it
     * plays. Otherwise the position comes from the cache service's stored progress, or 0. A new
     * change listener replaces the old one on each call, and the play/pause buttons are updated at
     * the end.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isSamePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isSamePlaylistAndTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

        if (audioService.isPrepared() && isSamePlaylistAndTrack) {
            // The maximum is set only in this branch. In the other branch it remains as showTrack
            // set it from the item's duration.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition();
            String currentTime = null;
            if (pos > 0) {
                seekBar.setProgress(pos);

                currentTime = TimeFormatter.formatMillis(pos);
            } else {
                seekBar.setProgress(0);

                currentTime = "0:00";
            }

            setCurrentTime(currentTime);

            int totalTime = audioService.getDuration();
            String totalTimeString = null;
            if (totalTime > 0) {
                totalTimeString = TimeFormatter.formatMillis(totalTime);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTime(totalTimeString);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if ((cacheService != null) && (item != null)) {
                int pos = cacheService.getProgress(item.uri);
                String currentTime = null;
                if (pos > 0) {
                    seekBar.setProgress(pos);

                    currentTime = TimeFormatter.formatMillis(pos);
                } else {
                    seekBar.setProgress(0);

                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);

            } else {
                // No cache service or no item leaves the bar at 0 and the time text unchanged.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean forMe = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
                    if (forMe)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null)
                        cacheService.setProgress(getCurrentUrl(), progress);
                }
            }
        });

        // Pause shows only when the service is playing this screen's playlist and track.
        updatePlayPauseButtons(audioService.isPlaying() && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)));
    }

    /**
     * Shows exactly one of Play or Pause, and points the whole buttons area at the matching click
     * listener.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True whenever the service holds this playlist and is on the shown track, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Returns the seek bar position, or 0 if the view is missing.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Sends the play intent. If the service is not bound yet, the same intent is used to bind, and
     * the seek bar refreshes once it connects. If it is already bound, the seek bar refreshes now.
     */
    private void startPlaybackService(Intent playbackIntent) {
        startService(playbackIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Does nothing without a playlist or with an invalid track index. A local file or asset plays
     * from the seek bar position. A remote item that is not a live stream plays if it is
     * downloaded, streams in STREAM mode, or otherwise starts a download whose second argument is
     * true, unlike the menu downloads. Live streams are not started here.
     */
    private void playWithMode(PlayerType playerType) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // A bound service is given this playlist and activated first, so the PLAY intent's
        // TRACK_INDEX refers to this playlist.
        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                // The seek bar position, in milliseconds like the service positions, goes out as
                // SEEK_TO and is also stored as this item's progress.
                int seekPos = getSeekProgress();
                playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);

                if (cacheService != null)
                    cacheService.setProgress(item.uri, seekPos);

                showCacheState(CacheState.PLAYING);

                startPlaybackService(playbackIntent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isDownloaded(item.uri)) {

                        Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekProgress();
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);

                        cacheService.setProgress(item.uri, seekPos);

                        // STREAMING is shown only if the service is already on this URL and
                        // streaming. Otherwise PLAYING is shown.
                        showCacheState((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

                        startPlaybackService(playbackIntent);
                    } else if (playerType == PlayerType.STREAM) {

                        Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekProgress();
                        playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);

                        cacheService.setProgress(item.uri, seekPos);

                        // The reverse of the downloaded case: PLAYING is shown only if the service
                        // is already on this URL and playing a local file.
                        showCacheState((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);

                        startPlaybackService(playbackIntent);
                    } else if (isDownloadable(item.uri)) {
                        String file = item.uri;
                        if ((file != null) && (file.length() > 0)) {
                            // The download is started only when external storage is available.
                            // Otherwise a toast explains why.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setProgress(item.uri, getSeekProgress());
                                // A false return from download means it did not start, and the
                                // user gets a toast.
                                if (!cacheService.download(file, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Remote playback needs the cache service, so an unbound cache service only
                    // produces a toast.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * False without a cache service. States QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a
     * new download, and any other state allows one.
     */
    private boolean isDownloadable(String file) {
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getState(file);
        return (state != CacheState.QUEUED) &&
            (state != CacheState.DOWNLOADING) &&
            (state != CacheState.DOWNLOADED) &&
            (state != CacheState.PLAYING);
    }

    /**
     * Used by updateDownloadMenu. onPrepareOptionsMenu and the context menu use
     * isQueuedOrDownloading instead.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null)
            return false;

        return cacheService.getState(file) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getState(file);
        return (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
    }

    /**
     * An empty or null URI never matches the current item.
     */
    private boolean isCurrentItem(String fromUri) {
        return (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl());
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Since receivers first reject
     * empty extras, nothing matches then.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Handles file downloader broadcasts about progress, cancellation and errors for the shown
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                        String status;
                        // With a known total, the status shows "x of y" and the progress bar
                        // receives both values in progress units from TimeFormatter. The bar hides
                        // once progress reaches the total. For example, equal units give GONE.
                        // With no total, only the byte count is shown and the bar is left as it
                        // was.
                        if (total > 0) {
                            status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));

                            int progressInKb = TimeFormatter.toProgressUnits(progress);
                            int totalInKb = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInKb);
                                downloadProgress.setProgress(progressInKb);

                                downloadProgress.setVisibility((progressInKb < totalInKb) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            status = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        }

                        setStatusMessage(status);
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A cancelled download shows the CANCELLED state, hides the bar and
                        // refreshes the menu.
                        showCacheState(CacheState.CANCELLED);

                        hideDownloadProgress();

                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // As in the cache receiver, a non-empty error message replaces the generic
                        // ERROR description, and the progress bar is hidden either way.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if ((errorMessage == null) || (errorMessage.length() == 0))
                            showCacheState(CacheState.ERROR);
                        else {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }

                        hideDownloadProgress();

                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Recomputes Download, Cancel and Delete visibility for the shown URL. The options menu is
     * invalidated only when a visibility actually changed, which keeps frequent progress
     * broadcasts from rebuilding it. Without a cache service or playlist, all three are hidden.
     */
    private void updateDownloadMenu() {
        final String currentItem = getCurrentUrl();

        boolean changed = false;

        if ((cacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed)
                supportInvalidateOptionsMenu();

            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Download and Cancel need a remote item that is not downloaded. Delete depends only on
        // the downloaded check, so it never shows together with them.
        boolean visible = (item != null) && item.isRemote() && !cacheService.isDownloaded(currentItem);
        if (downloadItem != null) {
            boolean newVisible = visible && isDownloadable(currentItem);

            if (downloadItem.isVisible() != newVisible) {
                downloadItem.setVisible(newVisible);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean newVisible = visible && isDownloading(currentItem);

            if (cancelDownloadItem.isVisible() != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (deleteItem != null) {
            boolean newVisible = cacheService.isDownloaded(getCurrentUrl());

            if (deleteItem.isVisible() != newVisible) {
                deleteItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own description.
     */
    private void showCacheState(CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if ((state == CacheState.STOPPED) || (state == CacheState.READY))
                statusText.setText("");
            else
                statusText.setText(state.getDescription(this));
        }
    }

    /**
     * Finds the progress bar once, caches it, and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Without a cache service, the status text is left unchanged.
     */
    private void updateCacheState(String file) {
        if (cacheService != null)
            showCacheState(cacheService.getState(file));
    }

    /**
     * Only positive positions are applied. Position 0 leaves the bar as it is, so callers call
     * resetProgress first.
     */
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(file);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time. restoreProgress may then apply a stored position.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Returns without changing trackIndex when there is no playlist or no item at the index.
     * Otherwise it records the index, fills in the title, position in playlist, date, description
     * and artist, then refreshes the cache state, progress bar, times, seek bar, menus and
     * playback state, and records a Show Track analytics event.
     */
    private void showTrack(int track) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(track);
        if (item == null)
            return;

        trackIndex = track;

        String title = item.title;
        String description = item.description;
        String dateString = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);

            Date currentDate = new Date();

            // A date DateParser cannot read is shown as the raw string.
            if (date != null) {
                // Relative span such as "Yesterday" or "5 min. ago"
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown one-based. For example, trackIndex 0 in a playlist of 12
            // passes 1 and 12 to the x_of_y string.
            String status = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(status);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null)
            trackText.setVisibility(View.GONE);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((dateString != null) && (dateString.length() > 0)) {
            if (dateText != null) {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null)
            dateText.setVisibility(View.GONE);

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string.
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistSeparator = (TextView) findViewById(R.id.artist_heading);
        View artistSeparator2 = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artistDisplayText = item.artist;
        // The artist heading, divider line and text are shown or hidden together.
        if (artistDisplayText.length() > 0) {
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.VISIBLE);
            }
            if (artistSeparator2 != null) {
                artistSeparator2.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistDisplayText);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.GONE);
            }
            if (artistSeparator2 != null) {
                artistSeparator2.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheState(item.uri);

        // The download progress bar stays visible only while this URL is downloading.
        if (getCacheState(item.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        if (item.duration > 0) {
            // The item's duration is in seconds and the seek bar counts milliseconds. For example,
            // 125 becomes a maximum of 125000, matching the millisecond positions from the service
            // and cache.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Reset comes before restore because restoreProgress skips position 0 and would otherwise
        // leave the previous track's position showing.
        resetProgress();
        restoreProgress(item.uri);

        updateGoToCurrentVisibility();
        updateDownloadMenu();

        // Runs last so the live service state overrides the stored state and position when the
        // service is on this track.
        syncWithService();

        getActivityTitleForAnalytics();
        final String identString = AppUtils.getActivityName(this, podcastId);
        Analytics.trackEvent("Podcast (" + identString + ")", "Show Track", title);
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String url) {
        CacheState result = (cacheService != null) ? cacheService.getState(url) : CacheState.NONE;

        return result;
    }

    /**
     * Invalidates the options menu only when visibility changes. The item shows when the service
     * holds this playlist and its current index differs from the shown track.
     */
    private void updateGoToCurrentVisibility() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean isVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
            if (visible != isVisible) {
                goToCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's track index.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Applies the service's current playback state to this screen directly, as the STATE_CHANGED
     * handler does for broadcasts. It returns after showing Play and stopping the blinker when the
     * service is not on this track. The Stopped case also restores the stored position after
     * resetting.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        final boolean ourTrack = isCurrentTrackPlaying();
        updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
        if (!ourTrack) {
            stopTimeBlink();
            return;
        }

        AudioService.PlaybackState state = audioService.getPlaybackState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopTimeBlink();

            showCacheState(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();

            showCacheState(CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            restoreProgress(getCurrentUrl());

            stopTimeBlink();

            showCacheState(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote()) {
                    if ((cacheService == null) || !cacheService.isDownloaded(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Finds the total time view once and caches it.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Finds the current time view once and caches it. stopTimeBlink needs this view to have been
     * found.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }
}
