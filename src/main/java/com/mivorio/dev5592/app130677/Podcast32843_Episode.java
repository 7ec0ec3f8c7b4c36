/*
 * Shows one podcast episode from a playlist, with play, pause and seek controls plus download,
 * cancel and delete actions for the episode's cached audio file. onStart loads the playlist,
 * displays the episode at trackIndex through showTrack, then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services, unregisters the receivers and drops cached views, so every service reference can
 * be null between those calls. The service callbacks, the receivers and syncWithService each
 * recompute the status text, the play/pause buttons, the seek bar and menu visibility. They do so
 * from the shared fields playlist, trackIndex, audioService and cacheService.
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

public class Podcast32843_Episode extends MivorioActivity {
    /**
     * Shared by every instance of this activity and used only by isParentReachable, which passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Static switch for the download feature. When false, the context menu offers no download
     * entries, and onPrepareOptionsMenu hides the download, cancel and delete options items.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * -1 means not yet resolved. onCreate looks the index up once, and showTrack uses it to build
     * the analytics category label.
     */
    int categoryId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any episode is shown. showTrack
     * changes it only after the playlist returns an item for the new index, so a bad index leaves
     * the previous episode in place. It is saved under KEY_TRACK and compared with the service's
     * currentTrackIndex to decide whether the service is on this episode.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    
    /**
     * Preferred play mode, overwritten from PodcastPreferences on every onStart. The play button
     * and the Play context item pass it to playWithType. For a remote episode that is not
     * downloaded, STREAM streams it and any other value asks the cache to download it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set true only after the binder yields a non-null AudioService. onServiceDisconnected and
     * onStop clear it together with audioService.
     */
    private boolean audioServiceConnected;
    private AudioService audioService;
    
    /**
     * Unlike audioServiceConnected, this is set true as soon as the cache binder arrives, even if
     * its reference is empty. Every use of cacheService therefore still checks it for null.
     */
    private boolean cacheConnected;
    /**
     * True from the bindService call in onStart until onStop. It stops a second onStart from
     * binding again while the first connection is pending, and it tells onStop to unbind even if
     * the connection never completed.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when onStart or startAudioService calls bindService for the audio service, and cleared
     * in onStop after unbinding. It plays the same role for audioConnection that
     * cacheBindRequested plays for the cache.
     */
    private boolean bindRequested;
    private Playlist playlist;
    /**
     * Created on the main thread, so the delayed status restore after a deletion runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blinker applies on its next run. It flips every run, so the current time view
     * alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * The four options items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every visibility update checks each one first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for the control icons and text views. It keeps this initial value only until
     * applyColorScheme resolves a theme color or receives a swatch color.
     */
    private int filterColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Swatch text color that onToolbarSwatchReady also applies as the background of the controls
     * and episode header.
     */
    private int toolbarColor;
    
    /**
     * Single instances, so updatePlayPauseButtons can switch the buttons container between the
     * play and pause actions without allocating listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Each receiver is non-null only while registered. onStart registers it when null, and onStop
     * unregisters it and sets it back to null, which keeps the two calls paired across restarts.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Links the activity to the running audio player. On connect it either adopts the service's
     * playlist or hands ours to the service, then aligns the seek bar, menu and blinking with the
     * live state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference that can be empty. In that case the method returns
            // before marking the connection, and audioService stays null.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;
    
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service is already playing.
            setupSeekBar();
            if (playlist != null) {
                //Are we starting up while another playlist is playing?
                Playlist playingList = audioService.getPlaylist();
                if (playingList != null && playingList.size() != 0) {
                    // Adopting the service's own playlist object means later current-index checks
                    // see the live position rather than a stale copy.
                    if (playlist.isSamePlaylist(playingList)) {
                        //We connected to an existing playlist, sync the view to it
                        playlist = playingList;
                    }
                    else {
                        //We are a different playlist than what is currently playing.
                        //Check if we're in a "playing" state
                        if (playingList.playbackState != AudioService.PlaybackState.Preparing &&
                            playingList.playbackState != AudioService.PlaybackState.Playing &&
                            playingList.playbackState != AudioService.PlaybackState.Paused) {
                            //Not in a playing state, go ahead and start our playlist
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value this activity sends in its play
                            // intents and requires in STATE_CHANGED broadcasts before treating
                            // playback as its own.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    //Nothing playing yet, set our playlist and start it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on audioService, which has only now become
                // available, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();
        
                // When the service is paused on exactly the episode shown, blinking stops so the
                // paused position stays steadily visible. A paused service on any other item
                // leaves the blinker as it was.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, the activity adopts the service's non-empty list
                // only if that list was started as player type 2. The list's activityClassName
                // must also equal this class name, or this class name must contain its ownerName.
                // The activity then shows the list's current index.
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast32843_Episode.this.getClass().getName();
                    if (className.equals(pl.activityClassName) ||
                        className.contains(pl.ownerName)) {
                        playlist = pl;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    
    /**
     * Links the activity to the audio cache, which holds each episode's download state and saved
     * playback position keyed by its URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheConnected = true;
            if (cacheService != null) {
                //Load our cache
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast32843_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The status text comes from the cache state as soon as the cache is
                        // available, because showTrack may have run while cacheService was still
                        // null.
                        updateCacheStatus(audioItem.uri);
                        boolean playingThis = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex);
                        // Saved progress is restored only when the service is not on this episode.
                        // Otherwise setupSeekBar's live position would be overwritten by an older
                        // stored value.
                        if (!playingThis) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            cacheService = null;
        }
    };
    
    /**
     * Each time the blinker runs this runnable, the current time view toggles between visible and
     * invisible. Blinking signals a stopped or loading state, and stopBlinking leaves the view at
     * whatever visibility the last run set.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once a second for the position of this episode and mirrors it on the seek
     * bar and current time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so the next scheduled run ends the polling loop here.
            if (seekBar == null) return;
    
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThis = (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex);
                if (playingThis) {
                    int pos = audioService.getPosition();
                    // A zero or negative position from the service is shown as the start of the
                    // track.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            
                // It reschedules only while playing. After a pause, one last run shows the paused
                // position and the loop ends until setupSeekBar posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Looks the seek bar up once and caches it until onStop clears the field. It returns null when
     * the layout has no seek bar, so callers check the result before using the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32843_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" key. Its
        // result is whatever that helper decides.
        return parentHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * finish() runs before the default back handling, so the activity is closed even if the
     * superclass handles the back press some other way.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Reacts to cache broadcasts. Except for LOADED, every branch first requires the URL extra to
     * be non-empty and equal to getCurrentUrl(), so events for other episodes are ignored. When no
     * episode is shown, getCurrentUrl() is empty, and the non-empty check stops anything from
     * matching.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only loads of this activity's two cache files refresh the menu. Loads of other
                // cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32843_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finishing a download and finding the file already cached are handled the same
                // way. The progress bar is hidden, the status shows DOWNLOADED, and the cache
                // entry is updated.
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        int pos = -1;
                        // The live position is read only when the service is on this episode, so a
                        // download that finishes in the background does not store another track's
                        // position.
                        if (isCurrentTrackPlaying()) {
                            pos = audioService.getPosition();
                        }
                        // A position of -1 means the audio service is not on this track. In that
                        // case only the state is stored, and any saved progress is left untouched.
                        if (pos != -1) {
                            cacheService.setProgressAndState(url, pos, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    // The deleted notice stays for 4500 ms. After that, the status reverts to the
                    // live playback state if the service is playing or paused, or else to the
                    // cache state, and the menu is refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        showStatus(cacheService.getState(getCurrentUrl()));
                                    }
                                }
                                else if (cacheService != null) {
                                    showStatus(cacheService.getState(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status text switches back only after
                    // the delay.
                    Toast.makeText(Podcast32843_Episode.this,
                                   context.getString(R.string.downloaded_file_deleted),
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    // Both the status and the menu change, because a cancelled download makes
                    // Download available again.
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    // A non-empty error message from the cache is embedded in the error_message
                    // string. Otherwise the generic ERROR description is shown.
                    String errorText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0) {
                        String message = context.getString(R.string.error_message, errorText);
                        setStatusText(message);
                    }
                    else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URL in FILE rather than FROM_URI. The STATUS extra must
                // be the exact name of a CacheState constant, because valueOf throws for any other
                // string.
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (stateName != null) {
                        CacheState state = CacheState.valueOf(stateName);
                        showStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to player broadcasts. State changes update the controls only when they concern this
     * episode, position changes move the seek bar and are saved to the cache, and track changes
     * can move the screen to the new episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                
                // All conditions must hold: the broadcast comes from player type 2, its item
                // matches the playlist's current item, and that current index is the one on
                // screen. A state change for any other item resets this screen to its idle look.
                boolean playingThis = (playerType == 2 &&
                                        playlist != null &&
                                        audioItem != null &&
                                        playlist.getCurrentIndex() == trackIndex &&
                                        audioItem.isSameAs(playlist.getCurrentItem()));
                if (playingThis) {
                    // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws on
                    // anything else, including a null extra.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    // The pause button shows only in the Playing state. Preparing, Paused and
                    // Stopped all show the play button.
                    updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);
                    if (playState == AudioService.PlaybackState.Playing) {
                        // Show Playing...
                        setupSeekBar();
                        startBlinking();
                        String url = getCurrentUrl();
                        // cacheStatusOr prefers the stored cache state over PLAYING. A downloaded
                        // episode therefore shows DOWNLOADED while it plays, and one with no cache
                        // entry (NONE) shows PLAYING.
                        CacheState status = cacheStatusOr(url, CacheState.PLAYING);
                        showStatus(status);
                    }
                    else if (playState == AudioService.PlaybackState.Paused) {
                        // Show Paused...
                        stopBlinking();
                        showStatus(CacheState.PAUSED);
                    }
                    else if (playState == AudioService.PlaybackState.Stopped) {
                        // Show Stopped...
                        resetProgress();
                        startBlinking();
                        String url = getCurrentUrl();
                        CacheState status = cacheStatusOr(url, CacheState.STOPPED);
                        showStatus(status);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing) {
                        // The buffering text appears only for a remote episode without a
                        // downloaded copy. A local or downloaded file prepares without it.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playback starts, the goto-current-track item is rechecked, since the
                    // current index may now differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                }
                else {
                    // Playback of something else leaves this episode idle: the seek bar at zero,
                    // the play button shown and the time blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // The position is matched by URL rather than by index, so a different episode's
                // position updates never move this seek bar.
                boolean playingThis = isCurrentItem(url);
                if (playingThis) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        // Each position update is written to the cache, so reopening the episode
                        // later restores this point through restoreSeekProgress.
                        cacheService.setProgress(url, position);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when this activity's playlist
                // is the one playing. A change that lands on the index already shown is ignored.
                int newIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error status is shown only while bound. Errors arriving between disconnect
                // and the next bind are dropped.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Starts playback in the preferred mode and records a Play analytics event for this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithType(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast32843");
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * Looks the status view up lazily, because onStop clears the field. STOPPED and READY show
     * empty text and every other state shows its own description.
     */
    private void showStatus(CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(state.getDescription(this));
            }
        }
    }
    
    /**
     * Download is offered only when the cache is bound and the episode is not already queued,
     * downloading, downloaded or playing. For example, NONE, PAUSED or ERROR give true. With no
     * cache bound the answer is always false, so no download option appears.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            if (state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }
    
    private void pausePlayback() {
        // The pause is sent only when the service is on this playlist and track. The cache entry
        // is marked PAUSED before the PAUSE intent starts the service. The buttons change later,
        // when the matching STATE_CHANGED broadcast arrives.
        if (isCurrentTrackPlaying()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                                        getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    
    /**
     * Returns the URI of the episode at trackIndex, or an empty string when there is no playlist
     * or no item at that index. Broadcast handlers compare incoming URLs against it to decide
     * whether an event concerns this screen.
     */
    private String getCurrentUrl() {
        String result = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                result = audioItem.uri;
            }
        }
        return result;
    }
    
    /**
     * The progress bar is looked up lazily and removed from the layout with GONE rather than
     * INVISIBLE.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Applies the cache's saved position only when it is positive. A zero leaves the bar where it
     * was, which is why showTrack resets progress just before calling this.
     */
    private void restoreSeekProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }
    
    /**
     * Caches the total time view on first use. Nothing happens if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Caches the current time view on first use. startBlinking works only after this lookup has
     * happened.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Returns both the seek bar and the current time text to the start, for example when playback
     * stops or another item plays.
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
     * Does nothing until currentTimeView has been looked up by setCurrentTime. It forces the view
     * visible right after starting, so blinking begins from a shown state.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Only stops the timer, leaving the time view at whatever visibility the last blink set.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }
    
    /**
     * Same lazy lookup as showStatus, for free-form text such as progress, buffering or error
     * messages.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }
    
    /**
     * True for both QUEUED and DOWNLOADING. The context menu and onPrepareOptionsMenu use it to
     * decide when Cancel download appears.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            result = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        }
        return result;
    }
    
    /**
     * Defaults to NONE while the cache is unbound, so showTrack keeps the progress bar hidden in
     * that case.
     */
    private CacheState getCacheStatus(String url) {
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getState(url);
        }
        return state;
    }
    
    /**
     * Null and empty URLs never count as the current item, even when getCurrentUrl() is empty.
     */
    private boolean isCurrentItem(String url) {
        return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
    }
    
    /**
     * Compares against the playlist's own current index, which can hold even when the service is
     * playing a different list.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    /**
     * Stricter than isCurrentTrack. The service must be bound, on this same playlist, and have its
     * own current index at the episode shown. Pause, stop and live progress updates all depend on
     * this.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }
    
    /**
     * Shows the cache state for the URL, or leaves the status untouched while the cache is
     * unbound.
     */
    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            showStatus(state);
        }
    }
    
    /**
     * Exactly one of play or pause is visible at a time. A tap on the surrounding container does
     * whatever the visible button would do.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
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
     * Only DOWNLOADING counts here. A merely QUEUED entry gives false, and updateMenuItems uses
     * this for the cancel item.
     */
    private boolean isDownloading(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            result = (state == CacheState.DOWNLOADING);
        }
        return result;
    }
    
    /**
     * True whenever this playlist is the service's playlist, whatever track it is on. Stop, rewind
     * and track-following rely on this looser check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32843_activity_title);
        // The episode controls are inflated into the stub. setInflatedId(-1) leaves the inflated
        // layout with the id from its own XML, and onToolbarSwatchReady later finds it by
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View downloadLayout = stub.inflate();
            if (downloadLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and their container are all registered for the context menu, so a long press
        // on any of them opens the episode actions.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The category index is resolved only when still -1, and it feeds the analytics label in
        // showTrack.
        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast32843");
        }
        
        if (savedInstanceState != null) {
            // The restored index is also shown by onStart, which displays any trackIndex other
            // than -1 once the playlist is loaded.
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The local variable shadows the field, and showTrack assigns the field only if
                // the playlist has an item at that index.
                int trackIndex = intent.getIntExtra(KEY_TRACK_INDEX, -1);
                playlist = Podcast32843_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        
        // Hardware volume keys adjust the music stream while this screen is in front. Passing -1
        // to applyColorScheme selects the toolbar theme color.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColorScheme(-1);
    }
    
    /**
     * Adds the item only if no item with that id exists yet, so an entry the superclass already
     * added is not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        MenuItem nextItem = menu.findItem(itemId);
        if (nextItem == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The entries below depend on both services. If the cache is unbound or there is no
        // playlist, the menu holds only its header.
        if (menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // A remote episode without a local copy gets the download, cancel, stream, pause and
            // stop choices. Local or already downloaded episodes take the other branch, which
            // offers play, pause and stop.
            if (audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isDownloaded(getCurrentUrl())) {
                if (downloadEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                             R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_DOWNLOAD,
                                             R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu,
                                         CONTEXT_MENU_CANCEL_DOWNLOAD,
                                         R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the cache state is not STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, NONE, QUEUED or ERROR show it.
                String url = getCurrentUrl();
                CacheState state;
                boolean canStream = false;
                if (cacheService != null) {
                    state = cacheService.getState(url);
                    if (state != CacheState.STREAMING &&
                        state != CacheState.DOWNLOADING &&
                        state != CacheState.DOWNLOADED &&
                        state != CacheState.PLAYING &&
                        state != CacheState.PAUSED) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    addMenuItemIfMissing(menu,
                                         CONTEXT_MENU_STREAM,
                                         R.string.audio_context_menu_stream);
                }
                // Pause requires the service to be on this very track and playing. Stop also
                // accepts a paused track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu,
                                         CONTEXT_MENU_PAUSE,
                                         R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu,
                                         CONTEXT_MENU_STOP,
                                         R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service bound, isCurrentTrackPlaying() is false, so the condition
                // short-circuits before audioService is dereferenced and Play is always offered.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_PLAY,
                                             R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_PLAY,
                                             R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_PAUSE,
                                             R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu,
                                             CONTEXT_MENU_STOP,
                                             R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar is past zero. seekBar can be null here after
            // onStop until a later lookup.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu,
                                     CONTEXT_MENU_REWIND,
                                     R.string.audio_context_menu_rewind);
            }
            // Deleting is offered whenever the cache reports a local copy, in either branch above.
            if (cacheService.isDownloaded(getCurrentUrl())) {
                addMenuItemIfMissing(menu,
                                     CONTEXT_MENU_DELETE_DOWNLOAD,
                                     R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * Play, Stream and a started Download & play leave the switch through break and then log a
     * Play analytics event. Every other case returns without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_PLAY:
                playWithType(playerType);
                break;
            case CONTEXT_MENU_STREAM:
                // Streams regardless of the preferred playerType, so a download-first user can
                // still stream on demand.
                playWithType(PlayerType.STREAM);
                break;
            case CONTEXT_MENU_PAUSE:
                pausePlayback();
                return true;
            case CONTEXT_MENU_STOP:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                // Rewinding seeks the service to zero and zeroes the saved progress of the
                // playlist's current item. It resets this seek bar only when the service is on the
                // episode shown.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Uses the bound cache directly, or else starts the cache service with a DELETE
            // intent. Either way, the outcome arrives later as a DELETED broadcast.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            // The download is given a PendingIntent from Podcast32843 that plays this track of the
            // playlist, created with a new request code from RequestCodes.next(). Without a bound
            // cache, the same intent travels to the service in the AUTOPLAY_INTENT extra with
            // AUTOPLAY set to true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        //Create an intent to play the selected track in the list after download
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent =
                            Podcast32843.getPlayPendingIntent(this,
                                                              playlist,
                                                              trackIndex,
                                                              audioItem.title,
                                                              requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, autoPlayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at trackIndex. Nothing is started
                // and no analytics event is logged.
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    // Plain download with no autoplay. When unbound, the DOWNLOAD intent carries
                    // AUTOPLAY false instead.
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel needs a bound cache. Unlike download and delete, it has no intent fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast32843");
        return true;
    }
    
    /**
     * The four items are stored so later code can change their visibility without a Menu argument.
     * When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise it
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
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
    public void onDestroy() {
        // Stops the blink timer before teardown, so it no longer toggles the time view of a
        // destroyed activity.
        stopBlinking();
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast32843_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newIndex = intent.getIntExtra(KEY_TRACK_INDEX, -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's own current index. A toast explains when there is no current
            // track or no playlist at all.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // The share text is "title (album, artist, date)" followed by a space and the episode
            // URI. Missing parts and dates that DateParser cannot parse are left out. For example,
            // album "Show", artist "Host" and no date give "title (Show, Host) " plus the URI.
            // With no album, artist or date, the parentheses are omitted.
            case R.id.share:
                String trackText = "";
                // The window title is used when there is no playlist. With a playlist, shareString
                // becomes trackText, which stays empty if no item is at trackIndex.
                String shareString = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackName = audioItem.title;
                        String author = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasAuthor || hasArtist || hasPubDate) {
                            trackName += " (";
                            if (hasAuthor) {
                                trackName += author;
                                if (hasArtist) {
                                    trackName += ", " + artist;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                                     DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else {
                                if (hasArtist) {
                                    trackName += artist;
                                    if (hasPubDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                         DateUtils.FORMAT_SHOW_DATE |
                                                                                         DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackName += DateUtils.formatDateTime(this, date.getTime(),
                                                                              DateUtils.FORMAT_SHOW_DATE |
                                                                              DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            trackName += ")";
                        }
                        trackName += " ";
                        trackName += audioItem.uri;
        
                        trackText = trackName;
                    }
                    shareString = trackText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is inserted into the listening_to string and handed to any
                // app that accepts plain-text sends.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
    
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same rewind as the context menu. The service is seeked to zero, the saved
                // progress of the current item is cleared, and this seek bar is reset only when on
                // this track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // A STOP intent is sent whenever this playlist is the service's, even if the
                // service is on another track of it.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                isVisible = isSamePlaylist && index != -1 && index != trackIndex;
            }
            gotoCurrentTrackItem.setVisible(isVisible);
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url)) {
                if (downloadItem != null) {
                    boolean enabled = canDownload(url);
                    downloadItem.setVisible(enabled);
                }
                if (cancelDownloadItem != null) {
                    boolean enabled = isQueuedOrDownloading(url);
                    cancelDownloadItem.setVisible(enabled);
                }
            }
            else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null &&
                                      audioItem.isRemote() &&
                                      cacheService.isDownloaded(getCurrentUrl()));
            }
        }
        else {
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
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under KEY_TRACK so onCreate can restore the shown episode after the activity is
        // recreated.
        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        if (playlist == null) {
            playlist = Podcast32843_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    // This shadows the field. A -1 from an intent without the extra is skipped
                    // rather than passed to showTrack.
                    int trackIndex = intent.getIntExtra(KEY_TRACK_INDEX, -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with player type 2 in the START intent. It is
        // started explicitly later, through startAudioService, when the user plays something.
        if (!audioServiceConnected && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                                        getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT. If it is somehow
        // still connected, only its cache files are reselected and loaded.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                                        getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast32843_cache.dat");
        }

        // Each receiver is registered only when its field is null, so a repeated onStart without
        // an onStop never registers it twice. Delivery goes through the in-process
        // LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // With the audio service not yet bound, this only looks up the seek bar. The full setup
        // runs again from the connection callback.
        setupSeekBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    
        // The cache is saved before unbinding, while cacheService may still be non-null.
        AudioCacheService.requestSaveCache(this, cacheService);
        
        // Unbinding also happens when a bind was only requested, matching every bindService call
        // from onStart or startAudioService.
        if (audioServiceConnected || bindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            bindRequested = false;
            audioService = null;
        }
        
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // The cached views are dropped so they are looked up again after restart. A null seekBar
        // also ends the progressUpdater loop at its next run.
        statusView = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int textColor, int bodyTextColor) {
        // -1 means the swatch supplied no title color, so the backgrounds keep their current
        // color. The body color still goes to applyColorScheme, which treats -1 as a request to
        // use the theme color.
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(bodyTextColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * KEY_TRACK is the saved-state bundle key, while KEY_TRACK_INDEX is the intent extra that
     * selects which episode to show.
     */
    private static final String KEY_TRACK = "Track";
    private static final String KEY_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Context menu item ids. They must stay distinct, because onContextItemSelected dispatches on
     * them and addMenuItemIfMissing deduplicates by id.
     */
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    
    /**
     * Reacts to the file downloader's progress, cancel and error broadcasts, in each case only for
     * the URL of the episode shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known size, the status shows "x of y" and the progress bar is scaled
                    // through TimeFormatter.toProgressUnits. The bar hides once progress reaches
                    // the total. With an unknown size (0), only the byte count is shown.
                    if (total > 0) {
                        String message = TimeFormatter.formatProgress(context, progress, total,
                                                                               context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(message);
                        int ip = TimeFormatter.toProgressUnits(progress);
                        int it = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(it);
                            downloadProgress.setProgress(ip);
                            downloadProgress.setVisibility(ip < it ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String message = TimeFormatter.formatBytes(context, progress,
                                                                           context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    // A cancelled download shows the CANCELLED status, hides the progress bar and
                    // refreshes the menu so Download can reappear.
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    url.equals(getCurrentUrl())) {
                    // As in the cache receiver, a non-empty error message is embedded in
                    // error_message, otherwise the generic ERROR description is used. The progress
                    // bar is hidden either way.
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String statusMessage = context.getString(R.string.error_message, message);
                        setStatusText(statusMessage);
                    }
                    else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    
    /**
     * -1 selects the color from the toolbar theme attribute. If that attribute does not resolve
     * (id 0), the previous filterColor is kept. Any other value is used as given. The color tints
     * the play and pause icons with SRC_IN, so their shapes are drawn fully in it, and colors five
     * text views.
     */
    private void applyColorScheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                filterColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            filterColor = textColor;
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(filterColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(filterColor);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(filterColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(filterColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(filterColor);
        }
    }

    private void showTrack(int trackIndex) {
        // Returns without changing anything when there is no playlist or no item at the index.
        // trackIndex is assigned only after the item is found.
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String summary = audioItem.description;
        String pubDate = audioItem.date;

        // A parseable publication date is shown as an abbreviated relative span from now at minute
        // resolution. An unparseable date is shown as the raw string.
        if (pubDate != null && pubDate.length() > 0) {
            Date d = DateParser.parse(pubDate);
            Date now = new Date();
            if (d != null) {
                CharSequence display = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
                                                                           DateUtils.MINUTE_IN_MILLIS,
                                                                           DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                           DateUtils.FORMAT_ABBREV_MONTH);
                pubDate = display.toString();
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        // The position line is one-based. For example, trackIndex 0 in a 12-item playlist passes 1
        // and 12 to the x_of_y string.
        if (this.trackIndex != -1 && playlist != null) {
            String trackMessage = getString(R.string.x_of_y,
                                            this.trackIndex + 1,
                                            playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackMessage);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(pubDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView summaryTextView = (TextView)findViewById(R.id.description_text);
        if (summaryTextView != null) {
            // A missing description is replaced by the no_description string rather than left
            // blank.
            summaryTextView.setText(summary != null ? summary : getString(R.string.no_description));
        }
        // The artist heading, divider and text are shown together for a non-empty artist and
        // hidden together otherwise.
        String authorValue = audioItem.artist;
        if (authorValue.length() > 0) {
            TextView artistHeaderTextView = (TextView)findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView authorTextView = (TextView)findViewById(R.id.artist_text);
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (authorTextView != null) {
                authorTextView.setText(authorValue);
                authorTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            TextView artistHeaderTextView = (TextView)findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView authorTextView = (TextView)findViewById(R.id.artist_text);
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (authorTextView != null) {
                authorTextView.setVisibility(View.GONE);
            }
        }
        updateCacheStatus(audioItem.uri);

        // The download progress bar stays visible only if the episode is still downloading. NONE,
        // returned when the cache is unbound, hides it.
        CacheState state = getCacheStatus(audioItem.uri);
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Durations are in seconds, and the seek bar works in milliseconds. For example, a
        // duration of 90 sets the max to 90000, matching the millisecond positions from the
        // service. A zero duration leaves the previous max and total time.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // The saved cache progress is applied once the max is set. syncWithService below then
        // overrides status and buttons with the live playback state.
        resetProgress();
        restoreSeekProgress(audioItem.uri);
        // Both menu refreshes run after trackIndex changes, because download state and the goto
        // item depend on the new episode.
        updateGotoCurrentItem();
        updateMenuItems();

        //Make sure we are synced to the audio service state
        syncWithService();

        getActivityTitleForAnalytics();
        // Logs a Show Track event under a category that includes the activity name for categoryId,
        // labelled with the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
    }
    
    /**
     * Used from broadcasts and callbacks when the cache state may have changed. It applies the
     * same rules as onPrepareOptionsMenu, except that the cancel item follows isDownloading and
     * downloadEnabled is not consulted. Each item is changed only when its visibility differs, and
     * the menu is invalidated once at the end.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean invalidateOptions = false;
            if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url)) {
                if (downloadItem != null) {
                    boolean enabled = canDownload(url);
                    if (downloadItem.isVisible() != enabled) {
                        downloadItem.setVisible(enabled);
                        invalidateOptions = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    boolean enabled = isDownloading(url);
                    if (cancelDownloadItem.isVisible() != enabled) {
                        cancelDownloadItem.setVisible(enabled);
                        invalidateOptions = true;
                    }
                }
            }
            else {
                if (downloadItem != null && downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptions = true;
                }
                if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean enabled = audioItem != null &&
                                    audioItem.isRemote() &&
                                    cacheService.isDownloaded(getCurrentUrl());
                if (deleteItem.isVisible() != enabled) {
                    deleteItem.setVisible(enabled);
                    invalidateOptions = true;
                }
            }
            if (invalidateOptions) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            boolean invalidateOptions = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
            if (invalidateOptions) {
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * The goto item is shown when the service is bound, an episode is shown, this playlist is the
     * one playing and its current index is elsewhere. The menu is invalidated only when visibility
     * actually flips.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean menuChanged = false;
            boolean isVisible = audioService != null &&
                                    trackIndex != -1 &&
                                    isPlayingPlaylist() &&
                                    !isCurrentTrack();
            if (gotoCurrentTrackItem.isVisible() != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                menuChanged = true;
            }
            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Returns the cache state, or the default when it is NONE or the cache is unbound. For
     * example, DOWNLOADED stays DOWNLOADED, while NONE with a default of PLAYING becomes PLAYING.
     */
    private CacheState cacheStatusOr(String url, CacheState defaultStatus) {
        CacheState state;
        if (cacheService != null) {
            state = cacheService.getState(url);
        }
        else {
            state = CacheState.NONE;
        }
        if (state == CacheState.NONE) {
            state = defaultStatus;
        }
        return state;
    }
    
    /**
     * Needs a playlist with a valid trackIndex. When bound, it hands the service this playlist as
     * player type 2 and marks the service active before the play request. Remote episodes without
     * a cache connection only get an error toast.
     */
    private void playWithType(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            Intent intent;
            // Local files and assets are sent to the player directly, with no cache check.
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The start position comes from the seek bar and is also written to the cache. A
                // position the user dragged to while stopped is therefore where playback begins.
                int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setProgress(audioItem.uri, seekTo);
                }
                showStatus(CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (!audioItem.isLiveStream()) {
                if (audioItem.isRemote()) {
                    if (cacheService != null) {
                        // A downloaded copy is played through the same PLAY intent. The status
                        // reads STREAMING only if the service is still streaming this same item,
                        // and PLAYING otherwise.
                        if (cacheService.isDownloaded(audioItem.uri)) {
                            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                                getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(audioItem.uri, seekTo);
                            if (audioService != null &&
                                isCurrentItem(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                                showStatus(CacheState.STREAMING);
                            }
                            else {
                                showStatus(CacheState.PLAYING);
                            }
                            startAudioService(intent);
                        }
                        else {
                            // In stream mode, a remote episode without a copy plays directly. The
                            // status is PLAYING if the service is already on this item as a local
                            // file, and STREAMING otherwise.
                            if (playerType == PlayerType.STREAM) {
                                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                                    getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(audioItem.uri, seekTo);
                                if (audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile()) {
                                    showStatus(CacheState.PLAYING);
                                }
                                else {
                                    showStatus(CacheState.STREAMING);
                                }
                                startAudioService(intent);
                            }
                            else if (canDownload(audioItem.uri)) {
                                String url = audioItem.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int progress = getSeekProgress();
                                        cacheService.setProgress(audioItem.uri, progress);
                                        if (!cacheService.download(url, true)) {
                                            Toast.makeText(this,
                                                           R.string.error_unable_to_start_download,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this,
                                                       R.string.error_external_storage_not_available,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Aligns buttons, blinking, seek bar and status with the service's current state for the
     * episode shown. If the service is on another track, only the play button shows and blinking
     * stops.
     */
    private void syncWithService() {
        //Make sure we are synced to the audio service state
        if (audioService != null) {
            final boolean ourTrack = isCurrentTrackPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState audioState = audioService.getPlaybackState();
            if (audioState == AudioService.PlaybackState.Playing) {
                // Show Playing...
                setupSeekBar();
                startBlinking();
                String url = getCurrentUrl();
                CacheState status = cacheStatusOr(url, CacheState.PLAYING);
                showStatus(status);
            }
            else if (audioState == AudioService.PlaybackState.Paused) {
                // Show Paused...
                stopBlinking();
                showStatus(CacheState.PAUSED);
            }
            else if (audioState == AudioService.PlaybackState.Stopped) {
                // Show Stopped...
                resetProgress();
                restoreSeekProgress(getCurrentUrl());
                startBlinking();
                String url = getCurrentUrl();
                CacheState status = cacheStatusOr(url, CacheState.STOPPED);
                showStatus(status);
            }
            else if (audioState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again and does nothing more while the service is unbound. When
     * the service is prepared on this episode, the bar uses the service's duration and position
     * and starts polling if playing. Otherwise it shows the cache's saved position.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        
        if (audioService != null) {
            boolean playingThis = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && playingThis) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTime(dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");
    
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or an item, only the bar is zeroed and the time text keeps
                    // its previous value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingThis = (playlist != null &&
                                               playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               audioService.currentTrackIndex == trackIndex);
                        if (playingThis) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Refreshes the buttons in every bound case, so only a playing service on this episode
            // shows the pause button.
            updatePlayPauseButtons(audioService.isPlaying() && playingThis);
        }
    }

    /**
     * The service is started first so it runs independently of the binding. If not yet connected,
     * it is bound with the same intent and the connection callback sets up the seek bar. Otherwise
     * the seek bar is set up at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }
}
