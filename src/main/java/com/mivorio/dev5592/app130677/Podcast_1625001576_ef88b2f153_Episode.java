/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart fetches the playlist and the track to show, binds an
 * AudioService and an AudioCacheService, and registers three local broadcast receivers. onStop
 * saves the cache, unbinds both services and unregisters the receivers. Service callbacks and
 * broadcasts all feed a few view helpers (showCacheStatus, setStatusMessage, updateSeekBar,
 * updatePlayPauseButtons, updateMenuItems) that refresh the status text, seek bar, buttons and
 * menu. The fields playlist, trackIndex, audioService and cacheService are shared by nearly every
 * path, and any of them may be null or unset, so each helper checks them before use.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1625001576_ef88b2f153_Episode extends MivorioActivity {
    /**
     * Static and never reassigned in this class, so the download entries in onCreateContextMenu
     * and onPrepareOptionsMenu depend only on the cache state of the episode.
     */
    private static boolean downloadsAllowed = true;
    /**
     * Created in the constructor. startBlink runs it while playing, stopped or preparing.
     * stopBlink halts it on pause, when the service is on another track, and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Stays -1 until onCreate looks up this activity's index. showTrack uses it only to build the
     * analytics category name.
     */
    int podcastId = -1;
    /**
     * Overwritten by applyToolbarColor, either with the theme's toolbar color or with the swatch
     * color. It then tints the play and pause images and the time, status, track and date texts.
     */
    private int accentColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. Only showTrack assigns
     * it, and only when the playlist has an item at that index. onCreate also restores it from the
     * "Track" key. It is compared with audioService.currentTrackIndex to decide whether the
     * service's playback belongs to this screen.
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem gotoCurrentItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Flag read by the blink runnable, which flips it on every tick.
     */
    private boolean timeVisible;
    /**
     * Never changed in this class, so onCreateOptionsMenu always keeps the Share item and promotes
     * it to the action bar.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
     * The Play button and context item 15 pass it to startPlayMode. Context item 14 always forces
     * STREAM instead.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Bound to the thread that constructs the activity. Used only to post the delayed status
     * restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * The blink runnable returns early while currentTimeView is null. That field is filled lazily
     * by setCurrentTime, and no views exist while the constructor runs.
     */
    public Podcast_1625001576_ef88b2f153_Episode() {
        super();
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView == null)
                    return;
                // The view takes the flag's current value before it is flipped, so successive
                // ticks alternate between VISIBLE and INVISIBLE.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        });
    }
    
    /**
     * Handles PROGRESS, CANCELLED and ERROR from the file downloader. onStart also subscribes it
     * to DOWNLOADED, which falls through every branch here and is ignored. Each branch acts only
     * when FROM_URI equals getCurrentFileUri. Null or empty URIs are rejected first, so when no
     * episode is shown (current URI "") nothing matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads "x of y" and the progress bar is
                    // updated. When TOTAL_BYTES is missing or 0 (the default), only the bytes so
                    // far are shown, and the bar is left as it was.
                    if (total > 0)
                    {
                        String status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);

                        int intProgress = TimeFormatter.toProgressUnits(progress);
                        int intTotal = TimeFormatter.toProgressUnits(total);
                        // The bar is looked up once and cached, because a broadcast may arrive
                        // before any other code has looked it up. If the layout has no such view
                        // it stays null and is skipped.
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            // Both values go through TimeFormatter.toProgressUnits, and the bar
                            // stays visible only while progress is below the total. For example, 4
                            // of 5 units keeps it shown, while 5 of 5 hides it.
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String status = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown inside the error_message template. An empty
                    // or missing one falls back to the description of the ERROR cache state.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Handles broadcasts from the audio cache service. LOADED is matched on the cache file name.
     * STATUS_CHANGE matches the FILE extra, and every other action matches FROM_URI against
     * getCurrentFileUri, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache file names that onStart and cacheConnection set or load
                // trigger a menu refresh. Loads of any other cache file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1625001576_ef88b2f153_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden, the menu is refreshed, DOWNLOADED is shown, and then the state is
                // written back to the cache.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            // Unless the audio service is on this track only the state is stored;
                            // otherwise the service position is saved with it.
                            int seekPos = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            // The -1 sentinel means the service is elsewhere.
                            // audioService.getPosition is reached only after isPlayingCurrentTrack
                            // has confirmed that audioService is non-null.
                            if (seekPos != -1)
                            {
                                cacheService.setProgressAndState(file, seekPos, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setState(file, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    // The "deleted" text is shown at once, and the normal status is restored 4500
                    // ms later.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // restore the regular status after a few seconds
                    if (handler != null)
                    {
                        // The runnable reads the service and cache state when it runs, not when it
                        // is posted. Priority is playing, then paused, then the cache state.
                        // getCurrentFileUri is also re-read, so if another episode is shown by
                        // then, its state is displayed.
                        handler.postDelayed(new Runnable() { public void run() { 
                            if (audioService != null)
                            {
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheStatus(CacheState.PAUSED);
                                else if (cacheService != null)
                                    showCacheStatus(cacheService.getState(getCurrentFileUri()));
                            }
                            else if (cacheService != null)
                                showCacheStatus(cacheService.getState(getCurrentFileUri()));
                            updateMenuItems(); 
                        } }, 4500);
                    }
                    // The toast does not wait for the delayed status restore and is shown right
                    // away.
                    Toast.makeText(Podcast_1625001576_ef88b2f153_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null)
                    {
                        // valueOf needs the exact name of a CacheState constant. Any other
                        // non-null string throws IllegalArgumentException out of onReceive.
                        CacheState state = CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio player: state, position, track changes and errors.
     * NOW_PLAYING_TEXT_CHANGED is subscribed but deliberately left without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state change counts for this screen only if it comes from player type 2, the
                // playlist's current index equals trackIndex, and the broadcast item is the
                // playlist's current item. Anything else resets the screen to idle: zero progress,
                // Play button shown, time blinking.
                if (playerType != 2 || playlist == null || item == null || 
                    playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // stateName must be the name of a PlaybackState constant. valueOf throws
                // otherwise, and also when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName); 
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                // Stays null for Preparing and for any other state not listed, so the status text
                // is left as set, for example the buffering message.
                CacheState cacheState = null;
                if (state == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    startBlink();
                    // A concrete cache state such as DOWNLOADED or STREAMING wins over plain
                    // PLAYING. PLAYING is shown only when the cache has no entry (NONE).
                    cacheState = getCacheStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    stopBlink();
                    cacheState = CacheState.PAUSED;
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    startBlink();
                    cacheState = getCacheStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    // The buffering message appears only for a remote item that is not downloaded.
                    // Local, asset or downloaded items keep their previous status text while
                    // preparing.
                    startBlink();
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (cacheService == null || !cacheService.isDownloaded(currentItem.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                if (cacheState != null)
                    showCacheStatus(cacheState);
                // The name is parsed a second time, and only the Playing state refreshes the "go
                // to current track" menu item.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                {
                    updateGotoMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by the FILE extra. The bar, the time text and the
                // cache's saved progress are all updated, so restoreSeekPosition can resume there
                // later.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(file))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field lazily, so the field is non-null inside
                    // this block.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // now playing text is not shown on this screen
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local trackIndex shadows the field, which is reached through the qualified
                // this. The screen follows a track change only while the service holds this
                // playlist; showTrack then updates the field.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1625001576_ef88b2f153_Episode.this.trackIndex && isPlayingThisPlaylist())
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
            {
                // No URI filter is applied, so any player error marks this screen with the ERROR
                // status, as long as the audio service is bound.
                if (audioService != null)
                {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Looked up once and cached until onStop clears the field. updateSeekBar, by contrast, looks
     * the view up again on every call.
     */
    private SeekBar getSeekBar() 
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    
    /**
     * NONE, or a missing cache service (which counts as NONE), falls back to defaultState. For
     * example, with default PLAYING a DOWNLOADED entry stays DOWNLOADED, and a NONE entry becomes
     * PLAYING.
     */
    private CacheState getCacheStatusOrDefault(String file, CacheState defaultState)
    {
        CacheState state = cacheService != null ? cacheService.getState(file) : CacheState.NONE;
        if (state != CacheState.NONE)
            return state;
        else
            return defaultState;
    }

    /**
     * 0xFFFFFFFF is taken as "no swatch". In that case the color is resolved from the
     * R.attr.toolbar_theme attribute. If that attribute resolves to 0, accentColor keeps its
     * previous value. onCreate calls this with the sentinel, and onToolbarSwatchReady calls it
     * again with the real swatch.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == 0xFFFFFFFF) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                int color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attr));
                accentColor = color;
            }
        }
        else
        {
            accentColor = swatchColor;
        }
        
        // SRC_IN keeps the shape and alpha of each icon and replaces its color with accentColor.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(accentColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
        
        TextView titleText = (TextView)findViewById(R.id.track_text);
        if (titleText != null)
            titleText.setTextColor(accentColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(accentColor);
        
    }

    /**
     * Views are looked up lazily. Exactly one of Play and Pause is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) 
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            // The click listener on the container is swapped as well, so a tap anywhere in the
            // button area does the opposite of the current state: pause while playing, play
            // otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Null and empty names never match, so the "" returned when no episode is shown cannot match
     * an empty broadcast extra.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }
    
    /**
     * False when the cache service is not bound. Otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String uri) 
    {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(uri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
            state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }
    
    /**
     * Used by the context menu and onPrepareOptionsMenu to offer Cancel. updateMenuItems uses the
     * narrower isDownloading below, so the two differ for QUEUED.
     */
    private boolean isQueuedOrDownloading(String uri) 
    {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }
    
    /**
     * True only for DOWNLOADING. Used by updateMenuItems for the Cancel item.
     */
    private boolean isDownloading(String uri) 
    {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(uri);
        return state == CacheState.DOWNLOADING;
    }
    
    /**
     * Returns the seek bar's progress, which is in milliseconds because its max is set from
     * durations in milliseconds. Returns 0 when the bar is absent. startPlayMode sends this as
     * SEEK_TO.
     */
    private int getSeekPosition() 
    {
        int seekPos = 0;
        if (getSeekBar() != null)
        {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Checks only that the service holds this playlist and sits on trackIndex. It does not say
     * whether audio is actually playing, so it is also true while paused or stopped on this track.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Same playlist, any track. Used to gate Stop, Rewind and following track changes.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Compares against the playlist's own current index, not the service's. updateGotoMenu uses it
     * to decide whether the shown track already is the current one.
     */
    private boolean isCurrentTrack() 
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, for example while it is -1.
     * Every broadcast filter rejects empty URIs, so "" matches nothing.
     */
    private String getCurrentFileUri() 
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * The service is started as well as bound, so playback continues after onStop unbinds it.
     * Binding happens only when not yet connected, and serviceBindRequested tells onStart not to
     * bind again and tells onStop to unbind.
     */
    private void startAudioService(Intent intent) 
    {
        // Android delivers this intent to onStartCommand; the bind intent only connects.
        startService(intent);
        if (!serviceConnected)
        {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * A toolbarColor of 0xFFFFFFFF leaves both backgrounds untouched. swatchColor is passed on in
     * every case, and applyToolbarColor handles its own sentinel.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) 
    {
        if (toolbarColor != 0xFFFFFFFF)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(swatchColor);
    }

    /**
     * Starts playback in the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener 
    {
        public void onClick(View view) 
        {
            startPlayMode(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625001576_ef88b2f153");
        }
    }
    
    /**
     * Pauses only when the service is on this episode; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener 
    {
        public void onClick(View view) 
        {
            pausePlayback();
        }
    }
    /**
     * Set only by onToolbarSwatchReady, with any color other than the sentinel, and used there for
     * the control and header backgrounds.
     */
    private int toolbarColor;
    
    /**
     * One instance of each listener is created per activity. updatePlayPauseButtons swaps them on
     * buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Bind bookkeeping for the audio service. The requested flag is set before bindService and the
     * connected flag in the callback. onStop unbinds if either is set and then clears both, so a
     * bind is never issued twice or left open.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;
    /**
     * The same bookkeeping for the cache service, read by onStart and onStop.
     */
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * On connect, this callback reconciles this screen's playlist with the one the service holds.
     * When this screen has no playlist, it may adopt the service's playlist instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The binder holds a reference to the service. If that reference returns null, the
            // callback gives up and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            serviceConnected = true;
            
            updateSeekBar();
            if (playlist != null)
            {
                // Three cases follow. An empty service takes this playlist. The same playlist
                // means this screen adopts the service's instance. A different playlist replaces
                // the service's one only when it is not preparing, playing or paused.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The field now points at the service's object, so later getCurrentIndex reads
                    // reflect where the service really is.
                    playlist = servicePlaylist;
                }
                // if we're already playing something else, don't change
                //  the current playlist
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && 
                         servicePlaylist.playbackState != AudioService.PlaybackState.Playing && 
                         servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // When the service is paused on this very item, the time text stops blinking and
                // stays steady.
                if (audioService != null && 
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, is of player type 2, and names this activity by class or owner.
                // The screen then jumps to that playlist's current track.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    String activityName = getClass().getName();
                    if (activityName.equals(existingPlaylist.activityClassName) || 
                        activityName.contains(existingPlaylist.ownerName))
                    {
                        playlist = existingPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        // Clearing the reference makes every null check treat the service as absent.
        public void onServiceDisconnected(ComponentName className) 
        {
            serviceConnected = false;
            audioService = null;
        }
    };
    
    /**
     * Same pattern for the cache service, followed by loading this podcast's cache file and
     * restoring the episode's status and position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before the null check, so onStop still unbinds even when the binder
            // returned no service.
            cacheConnected = true;
            if (cacheService == null)
                return;

            // onStart repeats these same two calls when the service is already connected, so the
            // cache is set up the same way whether the bind is new or reused.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast_1625001576_ef88b2f153_cache.dat");

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    updateCacheStatus(item.uri);
                    // When the service is already on this track, updateSeekBar takes the live
                    // position. Otherwise the position saved in the cache is put on the bar.
                    boolean restored = audioService != null && 
                        playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        audioService.currentTrackIndex == trackIndex;
                    if (!restored)
                    {
                        restoreSeekPosition(item.uri);
                    }
                }
                updateMenuItems();
            }
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * Polls the service once a second, reposting itself only while audio is playing. It stops
     * after a pause, once the service is gone, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() 
    {
        public void run() 
        {
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;
            
            // The bar moves only when the service's track is this one. Polling continues otherwise
            // while the service plays.
            boolean showingThisFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (showingThisFile)
            {
                int currentPosition = audioService.getPosition();
                // A zero or negative position shows as "0:00" with the bar at 0.
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Paused playback is read once and not reposted. updateSeekBar or startAudioService
            // restart the loop.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Inflates the episode controls into the stub, wires Play, Pause and the button area with
     * click listeners and context menus, and works out which track to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1625001576_ef88b2f153_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The layout goes into the stub. Setting the inflated id to NO_ID lets the inflated
            // root keep the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
            buttonsView = (View)findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        
        // The index is looked up once by class name and kept for the analytics labels.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153");
        
        // if this activity is recreated with previous state, 
        //  get the relevant info back:
        if (savedInstanceState != null) {
            // The saved index is restored first. When playlist is still null here, onStart fetches
            // it and shows this index.
            trackIndex = savedInstanceState.getInt("Track");
            // populate views with info from current track:
            if (playlist != null)
            {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }
        // This path replaces the playlist with the manager's current one and shows the index from
        // the intent. An absent extra gives -1, and showTrack ignores it.
        if (playlist != null && trackIndex == -1) {
            // get track index from extras:
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1625001576_ef88b2f153_PlaylistManager.getCurrentPlaylist();    
                showTrack(intentTrackIndex);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Make sure this becomes the Media Volume Key Target when active in the activity:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The theme color is applied until onToolbarSwatchReady supplies the real swatch.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Loads the banner again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }
    
    /**
     * Keeps references to the menu items, so that updateMenuItems, updateGotoMenu and
     * onPrepareOptionsMenu can toggle them later without looking them up again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is promoted to an always-visible action with its icon. It is removed only if
        // sharing is turned off.
        if (shareEnabled) 
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } 
        else 
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    
    /**
     * Share and Preferences build an intent and break out to the startActivity call at the end.
     * Every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) 
        {
            case R.id.share:
                // The shared text is the title followed by optional details in parentheses, a
                // space and the item URI. For example, title "Ep 5", artist "Host", album "Show"
                // and no date give "Ep 5 (Host, Show) " plus the URI. A date that cannot be parsed
                // is left out.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        shareText = shareItem.title;
                        
                        String trackArtist = shareItem.artist;
                        String trackAlbum = shareItem.album;
                        String trackPubDate = shareItem.date;
                        boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean havePubDate = trackPubDate != null && trackPubDate.length() > 0;
                        if (haveArtist || haveAlbum || havePubDate)
                        {
                            shareText += " (";
                            if (haveArtist)
                            {
                                shareText += trackArtist;
                                if (haveAlbum)
                                    shareText += ", " + trackAlbum;
                                if (havePubDate)
                                {
                                    Date date = DateParser.parse(trackPubDate);
                                    if (date != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum)
                            {
                                shareText += trackAlbum;
                                if (havePubDate)
                                {
                                    Date date = DateParser.parse(trackPubDate);
                                    if (date != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (havePubDate)
                            {
                                Date date = DateParser.parse(trackPubDate);
                                if (date != null)
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += shareItem.uri;
                    }
                    // With a playlist, the title is always replaced, even by the empty shareText
                    // when no item exists at trackIndex. The activity title is used only when
                    // there is no playlist.
                    title = shareText;
                }
                // A plain-text ACTION_SEND intent is built, with the text wrapped in the
                // listening_to template. It is started directly at the end of the method.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            // Jumps to the playlist's current index. -1 means nothing is current and shows a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(Podcast_1625001576_ef88b2f153_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1625001576_ef88b2f153_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // When the cache service is bound, it is called directly. Otherwise a DOWNLOAD intent
            // with FROM_URI and AUTOPLAY false starts the service to do the same work.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUri(), false);
                    return true;
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Delete follows the download pattern: a direct call when bound, otherwise a DELETE
            // intent with FROM_URI.
            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // STOP is sent as an intent, and only while the service holds this playlist.
            case R.id.stop:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, 
                        getApplicationContext(), AudioService.class));
                }
                return true;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may differ from trackIndex. The bar and time are reset only when the service
            // is on the shown track.
            case R.id.rewind:
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Ids 11 to 19 match those added in onCreateContextMenu. Cases 11 (when the item exists), 14
     * and 15 break out to the analytics logging at the end. Every other case returns without
     * logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        Intent intent;
        int requestCode;
        PendingIntent nextIntent;
        switch (item.getItemId()) 
        {
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        // The PendingIntent that plays this track is handed to the cache service
                        // for autoplay, either directly or as the AUTOPLAY_INTENT extra with
                        // AUTOPLAY true.
                        requestCode = RequestCodes.next();
                        nextIntent = Podcast_1625001576_ef88b2f153.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentFileUri(), false, true, nextIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", nextIntent);
                            startService(intent);
                        }
                        // Without a playlist item nothing is started, and the method returns true
                        // without logging.
                        break;
                    }
                }
                return true;
            case 12: // download
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUri(), false);
                    return true;
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            case 13: // cancel download
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14: // stream
                // Streaming is forced here, whatever the preferred play mode is.
                startPlayMode(PlayerType.STREAM);
                break;
            case 15: // play
                startPlayMode(playbackMode);
                break;
            case 16: // pause
                // Pauses only when the service is on this episode. Otherwise the item is consumed
                // silently.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, 
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
        // The return value is not used here; only the trackEvent call records the Play.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1625001576_ef88b2f153");
        return true;
    }
    
    /**
     * Builds the menu for the Play, Pause and button-area views. Without both the cache service
     * and a playlist, only the header is shown. Remote items that are not downloaded get download,
     * cancel, stream, pause and stop entries. Local, asset or downloaded items get play, pause and
     * stop. Rewind and Delete are decided for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Both services and the playlist are checked once here. cacheService can then be used
        // without further checks inside this block.
        if (cacheService != null && playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && 
                !cacheService.isDownloaded(getCurrentFileUri()))
            {
                if (downloadsAllowed && isDownloadable(getCurrentFileUri()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused. So NONE, QUEUED, CANCELLED or ERROR allow it.
                CacheState cacheState = getCacheStatus(getCurrentFileUri());
                boolean couldStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && 
                    cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
                
                if (couldStream)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                
                // isPlayingCurrentTrack is true only with a bound service, so audioService is
                // non-null when isPlaying is called.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                
            }
            else
            {
                // With no audio service, isPlayingCurrentTrack is false and the condition
                // short-circuits to true. Play is then always offered, and audioService is never
                // dereferenced.
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar is past 0, even if nothing is playing. Its handler
            // then does nothing unless the service holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered only for a downloaded file, independent of the branch above.
            if (cacheService.isDownloaded(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The lookup by id ensures that no entry appears twice in the menu, even if the same id is
     * added more than once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) 
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleRes);
    }

    /**
     * Returns NONE when the cache service is not bound. Otherwise it returns the stored state of
     * the URI.
     */
    private CacheState getCacheStatus(String uri) 
    {
        return cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
    }

    /**
     * Acts only when the service holds this playlist and sits on the shown track.
     */
    private void pausePlayback() 
    {
        boolean showingCurrentTrack = audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (showingCurrentTrack)
        {
            // The cache is marked PAUSED before the PAUSE intent is sent, so the stored state is
            // already set before the service broadcasts its state change.
            if (cacheService != null)
                cacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
            startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, 
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The status view is looked up lazily. onStop clears it, so it is found again after a restart.
     */
    private void setStatusMessage(String message) 
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            statusView.setText(message);
        }
    }

    private void updateCacheStatus(String uri) 
    {
        if (cacheService != null)
        {
            CacheState state = cacheService.getState(uri);
            showCacheStatus(state);
        }
    }
    
    /**
     * Turns a cache state into the status line. No text is shown for STOPPED and READY, and every
     * other state shows its own description.
     */
    private void showCacheStatus(CacheState cacheState) 
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            // A stopped or ready episode shows an empty status line rather than a label.
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(cacheState.getDescription(this));
        }
    }

    /**
     * Brings Download, Cancel and Delete in line with the current cache state. It invalidates the
     * options menu only if at least one visibility actually changed. Without a cache service or
     * playlist, all three are hidden.
     */
    private void updateMenuItems() 
    {
        boolean updated = false;
        if (cacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Streamable means remote and not yet downloaded. Download also needs isDownloadable,
            // while Delete depends only on the file being downloaded.
            boolean streamable = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = streamable && isDownloadable(uri);
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows Cancel. A QUEUED episode shows it once
                // onPrepareOptionsMenu runs.
                boolean shouldBeVisible = streamable && isDownloading(uri);
                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    updated = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isDownloaded(getCurrentFileUri());
                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    updated = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        
        // Skipping the invalidation when nothing changed avoids rebuilding the menu on every
        // progress broadcast.
        if (updated)
            supportInvalidateOptionsMenu();
    }
    
    /**
     * The progress bar is looked up lazily and hidden whenever a download ends, fails, is
     * cancelled, or the shown episode is not downloading.
     */
    private void hideDownloadProgress() 
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only a positive saved position moves the bar. With 0 the bar keeps its current value, which
     * showTrack has just reset to 0.
     */
    private void restoreSeekPosition(String uri) 
    {
        if (cacheService != null)
        {
            int restoredProgress = cacheService.getProgress(uri);
            if (restoredProgress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(restoredProgress);
                setCurrentTime(TimeFormatter.formatMillis(restoredProgress));
            }
        }
    }
    
    /**
     * The item is shown when the service holds this playlist, a track is shown, and the playlist's
     * current index differs from it. The menu is invalidated only when visibility flips.
     */
    private void updateGotoMenu()
    {
        if (gotoCurrentItem != null)
        {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && 
                isPlayingThisPlaylist() && !isCurrentTrack();
            if (visible != shouldBeVisible)
            {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Dispatches play for the shown episode. An invalid index does nothing. Local or asset items
     * and downloaded remote items are played. Remote items that are not downloaded are streamed in
     * STREAM mode, and downloaded first in any other mode.
     */
    private void startPlayMode(PlayerType type) 
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // When the service is bound, it takes this playlist, player type 2 and the active flag
        // before the PLAY intent arrives.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Each PLAY intent carries TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO from the bar. The
            // same position is first written to the cache, so the bar, the cache and the service
            // start from the same point.
            if (item.isLocalFile() || item.isAsset())
            {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The bar position is in milliseconds, as are the cache progress and SEEK_TO.
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                if (cacheService != null)
                    cacheService.setProgress(item.uri, seekPos);
                showCacheStatus(CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (!item.isLocalFile() && item.isRemote())
            {
                if (cacheService == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // A downloaded remote file plays through the same PLAY intent as a local file.
                if (cacheService.isDownloaded(item.uri))
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(item.uri, seekPos);
                    // This is an initial guess: STREAMING if the service is already streaming this
                    // very file, PLAYING otherwise. The next STATE_CHANGED broadcast replaces it.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() 
                        ? CacheState.STREAMING : CacheState.PLAYING);
                    startAudioService(intent);
                }
                else
                {
                    // Streaming mode plays the remote URI directly. The guessed status is PLAYING
                    // only if the service already plays this file locally.
                    if (type == PlayerType.STREAM)
                    {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(item.uri, seekPos);
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() 
                            ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(intent);
                    }
                    else
                    {
                        // if it should be downloaded, then start the download but don't disturb
                        //  the current stream (if any)
                        if (isDownloadable(item.uri))
                        {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                // A download starts only with external storage available. Each
                                // failure path shows its own toast.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // The bar position is saved first, so playback after the
                                    // download resumes where the user left the bar.
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // Unlike the menu's download call, this passes true. A false
                                    // result means the cache service did not start the download.
                                    boolean started = cacheService.download(uri, true);
                                    if (!started)
                                    {
                                        Toast.makeText(this, 
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, 
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Puts the bar at 0 and the time at "0:00". The bar's max and the total time are left
     * unchanged.
     */
    private void resetProgress() 
    { 
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Loads the seek bar from the service's live position when possible, otherwise from the
     * position saved in the cache. It then reinstalls the drag listener and syncs the Play and
     * Pause buttons.
     */
    private void updateSeekBar() 
    { 
        // The view is looked up again on every call, not lazily, so the field is refreshed after
        // onStop has cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean showingThisFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the service is prepared and on this track. Otherwise
            // the cache's saved progress is used.
            if (audioService.isPrepared() && showingThisFile)
            {
                
                // The service duration becomes the bar's max. showTrack sets it from item.duration
                // times 1000, so both are in milliseconds.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // The once-a-second progressUpdater loop starts only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Without a cache service or item, the bar is zeroed and the time text is left
                // unchanged.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null)
                {
                    int currentPosition = cacheService.getProgress(item.uri);
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call. Only user drags are acted
            // on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
            {
                public void onStopTrackingTouch(SeekBar seekbar) 
                {   
                }

                public void onStartTrackingTouch(SeekBar seekbar) 
                {   
                }

                // A drag seeks the service only when it is on this track. The time text and the
                // cache's saved progress are always updated, so the next Play (SEEK_TO from the
                // bar) resumes there.
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) 
                {
                    if (fromUser && audioService != null)
                    {
                        boolean showingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (showingCurrentTrack)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null)
                        {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            
            // showingThisFile is the check computed above. The Pause button shows only when the
            // service is playing this very track.
            boolean isPlaying = audioService.isPlaying() && showingThisFile;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The current time view is looked up lazily. Assigning it here is also what lets the blink
     * runnable and startBlink start working.
     */
    private void setCurrentTime(String time) 
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) 
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Does nothing until currentTimeView has been found, because the blink runnable needs that
     * view. It forces the view visible when blinking starts.
     */
    private void startBlink() 
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Only stops the timer. The view's visibility is not changed here.
     */
    private void stopBlink() 
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Shows the episode at index and makes it the current trackIndex. An index without an item is
     * ignored, and trackIndex stays as it was. Texts are filled first, then cache status and
     * progress, and the live service state last, so it overrides the cached status.
     */
    private void showTrack(int index) 
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                
                String title = item.title;
                String trackDescription = item.description;
                
                String relativeDate = "";
                // A parsable date becomes an abbreviated relative span such as "3 days ago". A
                // date that cannot be parsed is shown as it stands, and an empty or missing one
                // hides the date view.
                if (item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                    {
                        CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(
                            date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        relativeDate = relativeTimeSpan.toString();
                    }
                    else
                    {
                        relativeDate = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);
                
                String trackText;
                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The "x of y" text is 1-based. For example, trackIndex 0 in a 12-item
                    // playlist gives 1 and 12.
                    trackText = getString(R.string.x_of_y, (this.trackIndex+1), playlist.size());
                    if (trackView != null)
                    {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackView != null)
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(relativeDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // Only a null description gets the placeholder. An empty string is shown as it
                    // is.
                    if (trackDescription == null)
                    {
                        trackDescription =  getString(R.string.no_description);
                    }
                    descriptionText.setText(trackDescription);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artistName = item.artist;
                if (artistName != null && artistName.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The progress bar stays visible only while this episode is DOWNLOADING, so a bar
                // left over from another episode is hidden.
                updateCacheStatus(item.uri);
                CacheState state = getCacheStatus(item.uri);
                if (state != CacheState.DOWNLOADING)
                {
                    // hide download progress if not downloading:
                    hideDownloadProgress();
                }
                // item.duration is in seconds and is scaled to milliseconds. For example, 1800
                // gives 1800000 for both the total text and the bar's max. With 0, the previous
                // values stay.
                int duration = item.duration;
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(duration * 1000));
                    if (getSeekBar() != null)
                        seekBar.setMax(duration * 1000);
                }
                // The reset comes before the restore, so an episode with no saved position starts
                // at 0 instead of keeping the previous episode's position.
                resetProgress();
                restoreSeekPosition(item.uri);
                updateGotoMenu();
                updateMenuItems();
                // The service state is applied last, so the live status and position override what
                // the cache suggested.
                syncWithService();
                
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(Podcast_1625001576_ef88b2f153_Episode.this, podcastId) + ")", "Show Track", title);
            }
        }
        
    }

    /**
     * Applies the service's state directly, for use after a track switch, the same way the
     * STATE_CHANGED handler does. When the service is not on this track, it only shows Play and
     * stops blinking.
     */
    private void syncWithService() 
    {
        if (audioService != null)
        {
            boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack)
            {
                stopBlink();
                return;
            }
            AudioService.PlaybackState serviceState = audioService.getPlaybackState();
            if (serviceState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                CacheState state = getCacheStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
                showCacheStatus(state);
            }
            else if (serviceState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                showCacheStatus(CacheState.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped)
            {
                // Unlike the broadcast handler, the Stopped case here also restores the saved
                // position after zeroing the bar.
                resetProgress();
                restoreSeekPosition(getCurrentFileUri());
                startBlink();
                showCacheStatus(getCacheStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED));
            }
            else if (serviceState == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (cacheService == null || !cacheService.isDownloaded(currentItem.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies the screen title and the "Podcast Episode" type for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Podcast_1625001576_ef88b2f153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() 
    {
        return "Podcast Episode";
    }

    /**
     * Returning false leaves window coloring to the superclass. Toolbar and control colors arrive
     * through onToolbarSwatchReady instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor() 
    {
        return false;
    }

    /**
     * Parent navigation candidates come from a string-array resource, and isParentReachable asks
     * navigationHelper with the "material" key.
     */
    @Override
    public String[] getParentClassNamesArray() 
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs when an existing instance receives a new intent. setIntent makes onStart's getIntent
     * return the new one.
     */
    @Override
    public void onNewIntent(Intent intent) 
    {
    	if (intent != null)
    	{
    		setIntent(intent);

            // The manager's playlist replaces the current one only when it is non-null, and a
            // track is shown only when the intent names one.
            Playlist newPlaylist = Podcast_1625001576_ef88b2f153_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            	this.playlist = newPlaylist;
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1)
            	showTrack(intentTrackIndex);
    	}
    }

    /**
     * Shows the track before the services are bound, so status and position come only from what is
     * cached here. The connection callbacks refresh them once the services connect. It then binds
     * both services and registers the receivers that onStop removes.
     */
    @Override
    public void onStart() 
    {
        super.onStart();

        // If playlist still not fetched, get the current one:
        if (playlist == null)
        {
            this.playlist = Podcast_1625001576_ef88b2f153_PlaylistManager.getCurrentPlaylist();
        }
        // A kept trackIndex wins over the intent's TRACK_INDEX. The intent is used only when no
        // track has been shown yet.
        if (playlist != null) 
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                        showTrack(intentTrackIndex);
                }
            }
        }

        // Default Play Mode:
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. BIND_AUTO_CREATE creates it for the
        // binding, and startAudioService starts it once the user plays.
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // connected, only the cache files are set and loaded again.
        if (!cacheConnected && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && cacheService != null)
        {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast_1625001576_ef88b2f153_cache.dat");
        }

        // Receivers are registered through LocalBroadcastManager, so only broadcasts from this
        // process arrive. onStop sets each field to null, so every start registers them anew.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // The filter includes DOWNLOADED, but FileDownloaderReceiver has no branch for it.
        // Completion is handled through the cache service's DOWNLOADED broadcast.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (cacheReceiver == null)
        {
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
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Does nothing while audioService is still null, which is usual right after binding.
        // audioConnection calls it again on connect.
        updateSeekBar();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs whenever the menu is shown or invalidated, and recomputes every visibility from scratch
     * rather than only the changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null) {

                // Go-to is shown when the service holds this playlist and the playlist has a
                // current index other than the shown track.
                boolean playingThisFile = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentItemIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible((playingThisFile && currentItemIndex != -1 && currentItemIndex != trackIndex));
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Download and Cancel require a remote episode that is not downloaded. Here Cancel also
        // shows for QUEUED, through isQueuedOrDownloading.
        if (downloadsAllowed && cacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamable = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            if (downloadItem != null)
            {
                downloadItem.setVisible(streamable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * trackIndex is saved under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Saves the cache, unbinds both services and unregisters all receivers. Every flag and
     * reference is cleared, so the next onStart binds and registers from scratch.
     */
    @Override
    public void onStop() 
    {
        super.onStop();
        
        // The save is requested before the unbind below sets cacheService to null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceConnected || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Unbinds even if only the request flag is set, so a bind that never connected is still
        // released.
        if (cacheConnected || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes them be looked up again. Clearing seekBar also ends the
        // progressUpdater loop, which returns when seekBar is null.
        statusView = null;
        seekBar = null;
    }

    /**
     * The blink timer is stopped before the activity is torn down.
     */
    @Override
    public void onDestroy() 
    {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Back always finishes this screen before the default handling runs.
     */
    @Override
    public void onBackPressed() 
    {
        finish();
        super.onBackPressed();
    }

}
