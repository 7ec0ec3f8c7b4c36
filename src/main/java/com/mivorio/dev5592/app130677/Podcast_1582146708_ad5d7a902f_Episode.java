/*
 * Shows one podcast episode from a playlist, with play, pause, seek and download controls that
 * talk to AudioService for playback and AudioCacheService for downloads and saved positions.
 * onCreate builds both service connections, the blink timer and the progress updater. onStart
 * picks the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache and undoes the binding and registration. The receivers, the service
 * connections and the click handlers all read and change the shared fields playlist,
 * currentTrackIndex, audioService and cacheService. Most of them refresh the screen through
 * showTrack, syncPlaybackState, setupSeekBar and updateMenuVisibility.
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

/*
 * Detail page of a single podcast episode with playback
 * and download controls.
 */
public class Podcast_1582146708_ad5d7a902f_Episode extends MivorioActivity {
    /**
     * Playlist this page browses. It can be replaced by the service's own instance when both
     * describe the same list, or by the playlist manager's current playlist in onStart and
     * onNewIntent.
     */
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons. Its click listener swaps between play and
     * pause, and it is registered for the context menu in onCreate.
     */
    private View buttonsView;
    
    /**
     * True between onServiceConnected and onStop or a disconnect; onStop unbinds when this or
     * audioBindRequested is set.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even if onServiceConnected never ran.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * cacheBound is set in onServiceConnected, even when the binder's service reference turns out
     * null. cacheBindRequested is set when binding starts. onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private BlinkTimer blinkTimer;
    /**
     * Flipped by the blink timer on each tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Index of the shown track in playlist. -1 means no track is shown yet. onSaveInstanceState
     * saves it under "Track", and onStart shows it again.
     */
    private int currentTrackIndex = -1;
    /**
     * Filled in onCreate from AppUtils.getActivityIndex while it is still -1. It is used only to
     * build the analytics label in showTrack.
     */
    int episodeId = -1;
    private boolean showShareAction = true;
    /**
     * Play mode used by the play button and context item 15. onStart overwrites it with the
     * preference value on every start. STREAM plays remote files without downloading them first.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Static switch checked by onPrepareOptionsMenu and the context menu before download actions
     * are offered. While it is true, those actions depend only on cache state.
     */
    private static boolean downloadsEnabled = true;
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Main-thread handler. The DELETED cache broadcast uses it to restore the normal status 4.5
     * seconds after showing the deleted message.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Colour used to tint the play and pause icons and the header texts. applyIconColor replaces
     * it with the toolbar title colour, or with the theme colour when no title colour is known.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * These four menu items are taken from the inflated options menu in onCreateOptionsMenu. They
     * stay null until then, which is why every visibility update checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /*
     * Shows the track at the given index of the playlist and refreshes
     * the playback, cache and menu state for it.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // data
                currentTrackIndex = trackIndex; 
                String title = item.title;
                String description = item.description;
                String subtitle = "";
                // An empty or missing date leaves the subtitle empty, so the date view is hidden.
                // A date that DateParser can read becomes a relative span in minute steps, such as
                // an abbreviated "5 min. ago". A date it cannot read is shown as the raw string.
                if (item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        subtitle = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                        subtitle = item.date;
                }
                String artistContent = item.artist;
                
                // update ui
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);
                
                TextView trackView = (TextView)findViewById(R.id.track_text);
                // The x_of_y string gets a one-based position. For index 2 in a playlist of 10
                // items, its arguments are 3 and 10.
                if (currentTrackIndex != -1 && playlist != null) {
                    String trackNumberText = getString(R.string.x_of_y, currentTrackIndex+1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackNumberText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                
                
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (subtitle != null && subtitle.length() > 0 && dateView != null)
                {
                    dateView.setText(subtitle);
                    dateView.setVisibility(View.VISIBLE);
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                
                // artist
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // The three artist views are shown or hidden together, so the heading and the
                // divider line never appear without artist text.
                if (artistContent.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistContent);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // update cache
                refreshCacheStatus(item.uri);
                
                CacheItem.CacheState cacheState = getCacheState(item.uri);
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                
                // The duration is in seconds, while the seek bar works in milliseconds. For
                // example, 90 seconds gives a total text from formatSeconds(90) and a seek bar
                // maximum of 90000. A duration of 0 or less keeps the previous maximum.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                
                // The order matters. The reset sets progress to 0 and the text to 0:00, then
                // restoreCacheProgress puts back a saved position greater than 0. Reversing the
                // two calls would always show 0.
                resetSeekBar();
                restoreCacheProgress(item.uri);
                
    			updateGotoItemVisibility();
    			updateMenuVisibility();
                
                // Runs last, so button states, blinking and status text reflect the service only
                // after the page fields point at the new track.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
            }
        }
    }
    
    /**
     * Starts the audio service with the given intent and binds to it
     * unless already bound.
     */
    private void startAudioService(Intent intent) {
        // The service is started as well as bound, so playback can go on after onStop unbinds.
        // When the page is already bound, onServiceConnected will not fire again, so the seek bar
        // is set up directly here.
        startService(intent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }
    
    /**
     * Returns the cache state of the file, or the default state
     * when the cache has none.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
    {
        // Example: when the cache reports DOWNLOADED, that state is returned. When it reports
        // NONE, or there is no cache service, the given default is returned, such as PLAYING or
        // STOPPED.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null)
        {
            state = cacheService.getState(fileName);
        }
        if (state == CacheItem.CacheState.NONE)
        {
            state = defaultState;
        }
        return state;
    }
    /**
     * Looks the id up first, so building the context menu again never adds a second entry with the
     * same id, even if the framework passes a menu that already holds it.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int resourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, resourceId);
    }
    
    /**
     * Starts playback in the preferred play mode, then records a Play analytics event. The play
     * button uses it, and so does the button area while nothing plays.
     */
    final class PlayClickListener implements View.OnClickListener {
        
        @Override
        public final void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1582146708_ad5d7a902f");
        }
    };
    
    /**
     * Used by the pause button and by the button area while this track is playing. pausePlayback
     * ignores the click unless the service is on this page's track.
     */
    final class PauseClickListener implements View.OnClickListener {
        
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    };
    
    /**
     * Looks the view up lazily. onStop clears seekBar, so the next call after a restart finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Shows the label of the given cache state; stopped and
     * ready states show no text.
     */
    private void showCacheStatus(CacheItem.CacheState state)
    {
        // STOPPED and READY clear the label. Every other state shows its own description. A
        // missing status view is looked up again on the next call.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getDescription(this));
            }
        }
    }
    
    /**
     * Does nothing without a valid track. For local files and assets, and for remote files already
     * downloaded, it sends a PLAY intent with the track index, player type 2 and the seek bar
     * position. Remote files that are not downloaded are streamed in STREAM mode. In any other
     * mode they are queued for download when canDownload allows it. Live streams match neither
     * branch.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 marks episode playback. AudioServiceReceiver only reacts to state
                // changes with type 2, and the audio connection only adopts a service playlist of
                // that type.
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // File Uri or audio asset
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, 
                            this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    // The position sent to the service is also stored in the cache, so leaving and
                    // reopening the page restores the same seek bar position.
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            // Audio Url downloaded and ready to be played from the local storage
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, 
                                    this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            // If the service is already streaming this same item, the label shows
                            // STREAMING instead of PLAYING, because the running playback is still
                            // the stream even though the file is now local.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && 
                                    audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            showCacheStatus(cacheState);
                            startAudioService(playIntent);
                        }
                        else if (mode == PlayerType.STREAM) {
                            // Streaming a compressed file
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, 
                                    this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            // The mirror case of the downloaded branch. If the service already
                            // plays this item from a local file, the label shows PLAYING rather
                            // than STREAMING.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && 
                                    audioService.isPlayingLocalFile()) {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                            showCacheStatus(cacheState);
                            startAudioService(playIntent);
                        }
                        else if (canDownload(item.uri)) {
                            // Download a compressed file
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition());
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
                    else {
                        // Without a bound cache service, the page cannot tell whether a remote
                        // file is downloaded, so it plays nothing and shows an error.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        /*
         * The whole button area pauses while playing
         * and plays otherwise.
         */
        if (buttonsView != null) {
            // The whole button area acts as a toggle. While playing, a tap pauses. Otherwise it
            // plays.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
            
        if (playButton != null) {
            playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * These listeners are field initialisers, so they exist before onCreate attaches them to the
     * buttons and before updatePlayPauseButtons swaps them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Returns false without a cache service. Otherwise it returns true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED, CANCELLED or ERROR still allow
     * a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && 
                state != CacheItem.CacheState.DOWNLOADED && 
                state != CacheItem.CacheState.PLAYING;
    }
    
    
    /**
     * True when the service holds the same playlist as this page, whichever track it is on. The
     * stop, rewind and goto actions depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Also requires the service's track index to equal the shown index. It says nothing about
     * whether audio is actually playing, so callers combine it with isPlaying or isPaused.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && 
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
    }
    
    /**
     * Only DOWNLOADING counts here. updateMenuVisibility uses this for the cancel item.
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading instead, which also
     * counts QUEUED.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }
    
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Compares the playlist's own current index, the track last played, with the shown index.
     * updateGotoItemVisibility offers the goto action when they differ.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }
    
    /**
     * A null or empty name never matches, so broadcasts without a file extra are ignored even when
     * no track is shown and getCurrentItemUrl returns an empty string.
     */
    private boolean isCurrentItem(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl());
    }
    
    /**
     * Returns the cache state of the given file, or NONE
     * without a cache service.
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) state = cacheService.getState(fileUri);
        return state;
    }
    
    /**
     * Acts only when the service is on this page's track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, so status lookups made while the service reacts already see
     * PAUSED.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, 
                    this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }
    
    /**
     * Returns the seek bar progress in milliseconds, or 0 without a seek bar. For example, a bar
     * dragged to 45000 makes the next PLAY intent start at 45 seconds.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else return 0;
    }
    
    private void setStatusMessage(String statusMessage)
    {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }
    
    /**
     * Returns the uri of the shown item, or an empty string when there is no playlist or the index
     * finds no item. Receivers require a non-empty match, so an empty result matches nothing.
     */
    private String getCurrentItemUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            url = item != null ? item.uri : "";
        }
        return url;
    }
    
    /**
     * Refresh cache status based on currently selected
     * item.
     */
    private void refreshCacheStatus(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fileUri);
            showCacheStatus(state);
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
     * Positions of 0 or less change nothing, so a reset seek bar stays at 0:00 when the cache has
     * no saved position.
     */
    private void restoreCacheProgress(String fileUri) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(fileUri);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatMillis(seekTo));
                }
            }
        }
    }
    
    /**
     * Shows the goto item only when the service plays this page's playlist but on another track.
     * The menu is invalidated only when visibility actually changes, so repeated calls cost
     * nothing.
     */
    private void updateGotoItemVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && currentTrackIndex != -1 && 
				isPlaylistActive() && !isCurrentTrack();
        	if (visible != newVisible) {
            	gotoCurrentTrackItem.setVisible(newVisible);
            	supportInvalidateOptionsMenu();
        	}
    	}
    }
    
    private void setTotalTime(String timeString) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(timeString);
    }
    
    /**
     * manage menu visibility.
     */
    private void updateMenuVisibility()
    {
		// An item counts as online when it is remote and not downloaded. Example: a remote item
		// that is DOWNLOADING shows cancel but not download, while a downloaded item shows only
		// delete. Without a cache service or playlist, all three items are hidden. Either way the
		// menu is invalidated only when something changed.
		boolean menuChanged = false;
    	if (cacheService != null && playlist != null) {
        	String fileName = getCurrentItemUrl();
        	AudioItem item = playlist.getItem(currentTrackIndex);
        	boolean online = item != null && item.isRemote() && !cacheService.isDownloaded(fileName);
	        if (downloadItem != null) {
	            boolean visible = downloadItem.isVisible();
	            boolean newVisible = online && canDownload(fileName);
	            if (visible != newVisible) {
	                downloadItem.setVisible(newVisible);
	                menuChanged = true;
		        }
	        }
	        if (cancelDownloadItem != null) {
	            boolean visible = cancelDownloadItem.isVisible();
	            boolean newVisible = online && isDownloading(fileName);
	            if (visible != newVisible) {
	            	cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
	            }
	        }
	        if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
	            boolean newVisible = cacheService.isDownloaded(getCurrentItemUrl());
	            if (visible != newVisible) {
	            	deleteItem.setVisible(newVisible);
					menuChanged = true;
	            }
	        }
    	}
    	else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
    	}
    	
		if (menuChanged) {
			supportInvalidateOptionsMenu();        	
		}
    }
    
    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(timeString);
    }

    /**
     * Updates the page from the service's current state. If the service is on another track, the
     * buttons show play and blinking stops. Playing sets up the seek bar, Paused blinks the time,
     * and Stopped restores the saved position. Each of these three then shows the cache status.
     */
    private void syncPlaybackState()
    {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack());
            if (!isPlayingCurrentTrack()) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                restoreCacheProgress(getCurrentItemUrl());
                stopBlinking();
                cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering)); 
                    }
                }
                return;
            }
            else {
                return;
            }
            showCacheStatus(cacheState);
        }
    }
    
    /**
     * Unlike setupSeekBar, this never asks the service, so it can also reset the screen while no
     * service is bound.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Always looks the view up again. While the service has this track prepared, progress, maximum
     * and times come from the service. Otherwise the cached position is shown. With no service,
     * nothing is changed, and onServiceConnected calls this method again once bound.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isBoundToRelevantListOfSongs = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActiveTrack = isBoundToRelevantListOfSongs && audioService.currentTrackIndex == currentTrackIndex;
                if ((audioService.isPrepared()) && isActiveTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.formatMillis(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int totalTime = audioService.getDuration();
                    String totalString = "0:00";
                    if (totalTime > 0) {
                        totalString = TimeFormatter.formatMillis(totalTime);
                    }
                    setTotalTime(totalString);
                    // Make sure we run the progress updater if necessary
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(currentTrackIndex);
                    }
                    if (cacheService != null && item != null) {
                        int seekTo = cacheService.getProgress(item.uri);
                        if (seekTo > 0) {
                            seekBar.setProgress(seekTo);
                            setCurrentTime(TimeFormatter.formatMillis(seekTo));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener replaces the old one on each call. This is harmless because it
                // reads only fields, not values captured at setup time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                    @Override       
                    public void onStopTrackingTouch(SeekBar seekBar) { 
                    } 

                    @Override       
                    public void onStartTrackingTouch(SeekBar seekBar) {                     
                    } 

                    @Override   
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                        // Only user drags are handled. Progress set by code, such as
                        // POSITION_CHANGED or the updater, must not seek the player back and
                        // forth.
                        if (fromUser && audioService != null) {
                            /*
                             * Only set seek position if the service is
                             * currently playing this episode.
                             */
                            boolean isBoundToRelevantListOfSongs = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isBoundToRelevantListOfSongs && audioService.currentTrackIndex == currentTrackIndex) {
                                audioService.seekTo(progress);
                            }
                            // The time text and the cached position update even when the service
                            // plays another track. The next play of this episode then starts from
                            // the dragged position through getSeekPosition.
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null)
                                cacheService.setProgress(getCurrentItemUrl(), progress);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack());
            }
        }
    }
    
    /**
     * Handles playback broadcasts from AudioService. State changes update the buttons, seek bar,
     * blinking and status. Position changes move the bar. A track change shows the new track when
     * the service plays this page's playlist. An error shows the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                /*
                 * Only update buttons when state changed involves current episode and expected player type for episodes.
                 */
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // Reacts only to episode playback (type 2) of the item that is both this
                // playlist's current item and the shown track. Any other state change resets the
                // seek bar and buttons on this page.
                if (playerType == 2 && playlist != null && 
                        audioItem != null && 
                        playlist.getCurrentIndex() == currentTrackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold the name of an AudioService.PlaybackState constant;
                    // Enum.valueOf throws on null or an unknown name.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering)); 
                            }
                        }
                        return;
                    }

                    // After a change to Playing, the goto item is checked again, because the
                    // service's track may now differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra names the item whose position changed. It is compared with the
                // shown uri, and the position is written to both the bar and the cache, so leaving
                // the page keeps the latest position.
                String source = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentItem(source)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(source, seekTo);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while the service plays this page's
                // playlist. A missing extra gives -1, and showTrack then finds no item.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }
    
    /**
     * Handles AudioCacheService broadcasts. Each one checks that the uri names the shown item,
     * apart from LOADED, which checks the cache file name. It then updates status text, download
     * bar and menu items, and records DOWNLOADED with the playback position when a download
     * finishes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = "";
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // The two names are the files the cache connection selects and loads. A LOADED
                // broadcast for any other cache file leaves the menu alone.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1582146708_ad5d7a902f_cache.dat"))) {
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || 
            		"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // -1 means the service is not on this track. Otherwise the service
                        // position is stored together with the DOWNLOADED state, so a later local
                        // play resumes where the stream was.
                        int pos = -1;
                        if (isPlayingCurrentTrack())
                            pos = audioService.getPosition();
                        if (pos != -1) {
                            cacheService.setProgressAndState(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (mainHandler != null) {
                        // The deleted message stays for 4.5 seconds. After that, the label shows
                        // PLAYING or PAUSED from the service, or else the cache state, and the
                        // menu is refreshed, because delete is no longer offered.
                        mainHandler.postDelayed(new Runnable() { 
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        CacheItem.CacheState state = cacheService.getState(getCurrentItemUrl());
                                        showCacheStatus(state);
                                    }
                                }
                                else if (cacheService != null) {
                                    CacheItem.CacheState state = cacheService.getState(getCurrentItemUrl());
                                    showCacheStatus(state);
                                }
                                updateMenuVisibility();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1582146708_ad5d7a902f_Episode.this, context.getString(R.string.downloaded_file_deleted), 
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentItemUrl())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheItem.CacheState constant. Enum.valueOf
                        // throws on an unknown name.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusString);
                        showCacheStatus(newState);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader broadcasts for the shown item: progress updates the status text and
     * the download bar, while cancel and error hide the bar and update the status and menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = "";
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) { 
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known size, the text shows progress against the total and the bar is
                    // scaled through toProgressUnits. It hides itself once the scaled progress
                    // reaches the total. With an unknown size, only the byte count is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, 
                                progressBytes,
                                totalBytes, 
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, 
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }
    
    /*
     * Connection to the AudioService. Hands this page's playlist to the
     * service, or adopts the service's playlist when it belongs to this page.
     */
    private ServiceConnection createAudioServiceConnection()
    {
        return new ServiceConnection() {
        
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // When the binder's reference yields no service, the method returns before
                // serviceBound is set. onStop still unbinds, because audioBindRequested is set.
                audioService = (AudioService)binder.serviceReference.get();
                if (audioService == null) return;
                serviceBound = true;
                setupSeekBar();
                
                if (playlist != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    /*
                     * Hand the playlist to the service if it has none.
                     */
                    if (existingPlaylist == null || existingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(existingPlaylist)) {
                        /*
                         * Use the same track list as the service
                         * if it is the same playlist.
                         */
                        playlist = existingPlaylist;
                    }
                    /*
                     * If idle or stopped then set playlist.
                     */
                    else if (existingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            existingPlaylist.playbackState != AudioService.PlaybackState.Playing && existingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the item shown here, the time starts blinking
                    // at once, since no STATE_CHANGED broadcast will come for a pause that already
                    // happened.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
                else {
                    /*
                     * No playlist yet: show the service's playlist if
                     * it was started from this episode page.
                     */
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the page adopts the service's playlist only
                    // when it came from episode playback and names this activity class or its
                    // owner. It then shows the service's current track.
                    if (existingPlaylist != null && existingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String ownClassName = Podcast_1582146708_ad5d7a902f_Episode.this.getClass().getName();
                        if (ownClassName.equals(existingPlaylist.activityClassName) || ownClassName.contains(existingPlaylist.ownerName)) {
                            playlist = existingPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            // called when the connection with the service disconnects unexpectedly
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only an unexpected disconnect reaches here. audioBindRequested stays set, so
                // onStop still unbinds.
                serviceBound = false;
                audioService = null;
            }
        };
    }
    
    private ServiceConnection createCacheConnection()
    {
        return new ServiceConnection() {
        
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                cacheService = (AudioCacheService)binder.serviceReference.get();
                cacheBound = true;
                if (cacheService != null) {
                    // The same two file names are checked by the LOADED broadcast handler, which
                    // refreshes the menu once loading finishes.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadCacheFileIfNotMarked("Podcast_1582146708_ad5d7a902f_cache.dat");
                    
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrackIndex);
                        if (item != null) {
                            refreshCacheStatus(item.uri);
                            /*
                             * Restore the saved position unless the service
                             * is on this track already.
                             */
                            boolean inUse = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
                            // When the service already plays this track, setupSeekBar shows its
                            // live position. Restoring the cached position here would move the bar
                            // backwards.
                            if (!inUse) {
                                restoreCacheProgress(item.uri);
                            }
                        }
                        updateMenuVisibility();
                    }
                }
            }

            // called when the connection with the service disconnects unexpectedly
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheService = null;
            }
        };
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1582146708_ad5d7a902f_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int backgroundTitleColor) {
        // -1 means the swatch gave no background colour, so the player controls and header keep
        // their layout colours. The icon colour is still applied, falling back to the theme colour
        // when the title colour is also -1.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(backgroundTitleColor);
    }
    
    /**
     * Tints the play and pause icons and colours the header texts with one colour. onCreate calls
     * it with -1, and the toolbar swatch callback calls it again with the title colour.
     */
    private void applyIconColor(int titleColor) {
        /*
         * Fetch text color from theme in case toolbar
         * text color is not available.
         */
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme themeResourceId = ThemeUtils.resolveTheme(this, toolbarTheme);
                toolbarIconColor = ThemeUtils.extractColor(themeResourceId);
            }
        }
        else {
            toolbarIconColor = titleColor;
        }
        ImageView playObject = (ImageView)findViewById(R.id.play);
        if (playObject != null) {
            playObject.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseObject = (ImageView)findViewById(R.id.pause);
        if (pauseObject != null) {
            pauseObject.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarIconColor);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(toolbarIconColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarIconColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarIconColor);
        }
     }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist, the menu holds only its header, because download
        // state cannot be judged.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        // Local items, asset items and downloaded remote items get play (15), pause (16) and stop
        // (17) entries. Remote items not yet downloaded get download-and-play (11), download (12),
        // cancel (13), stream (14), pause and stop. Rewind (18) and delete (19) are added for both
        // groups.
        if (item == null || !item.isRemote() || cacheService.isDownloaded(getCurrentItemUrl())) {
	        // With no bound service, isPlayingCurrentTrack is false, so the condition
	        // short-circuits and only the play entry is added.
	        if (audioService == null) {
	            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
	                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
	            }
	        }
	        else { 
	            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
	                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
	            }
	            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
	            }
	            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
	            }
	        }
        }
        else {
            if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = false;
            String fileUri = getCurrentItemUrl();
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getState(fileUri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused. For example, a QUEUED item still offers both
                // stream and cancel.
                canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && 
                        state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
                        && state != CacheItem.CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered only when the bar is past the start, so a bar at 0 never shows it.
        if (seekBar != null) {
	        int progress = seekBar.getProgress();
	        if (progress > 0) {
	            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
	        }
        }
        if (cacheService.isDownloaded(getCurrentItemUrl())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The ids match the entries added in onCreateContextMenu. Cases 11, 14 and 15 leave the
        // switch with break, so only they record the Play analytics event at the end. Every other
        // id returns at once.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        // The pending intent starts playback of this track once the download ends,
                        // and gets a fresh request code each time. It goes to the bound cache
                        // service directly, or is sent in a DOWNLOAD intent when the service is
                        // not bound.
                        PendingIntent autoplayIntent = Podcast_1582146708_ad5d7a902f.createPlayPendingIntent(this, playlist, 
                                currentTrackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentItemUrl(), false, true, autoplayIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, 
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentItemUrl(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, 
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case 14:
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playerMode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, 
                            this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, 
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1582146708_ad5d7a902f");
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only. The receivers registered in onStart hear broadcasts sent inside
        // this app through the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1582146708_ad5d7a902f_activity_title);
        // Both connections are built once and reused, because unbindService in onStop must get the
        // same instance that bindService received in onStart.
        audioConnection = createAudioServiceConnection();
        cacheConnection = createCacheConnection();
        // Toggles the current time on every tick
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentText != null) {
                    timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Refreshes the bar and time once per second while this track plays. When paused it
        // updates once and stops, and on stop it does nothing. setupSeekBar starts it again.
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if (seekBar == null  || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                    return;
                boolean isBoundToRelevantListOfSongs = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isBoundToRelevantListOfSongs && audioService.currentTrackIndex == currentTrackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        };
        // The ViewStub is replaced by the episode controls layout. With NO_ID, the inflated root
        // keeps the id from its layout, so music_controls can still be found and coloured in
        // onToolbarSwatchReady.
        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.episode_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            
            View inflatedView = audioControlsStub.inflate();
            if (inflatedView == null) {
        	    audioControlsStub.setVisibility(View.GONE);
            }
        }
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
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
    		registerForContextMenu(buttonsView);
    	}
    	if (episodeId == -1)
    		episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f");
    	// After recreation, the saved track index is restored. onStart shows it once the playlist
    	// has been looked up.
    	if (savedInstanceState != null) {
    		currentTrackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && currentTrackIndex != -1) {
            	showTrack(currentTrackIndex);
        	}
    	}
    	// When no track index is known, the playlist comes from the playlist manager and the track
    	// from the intent's TRACK_INDEX extra. A missing extra gives -1, which shows nothing.
    	if (playlist != null && currentTrackIndex == -1) {
	        Intent intent = this.getIntent();
	        if (intent != null) {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast_1582146708_ad5d7a902f_PlaylistManager.getCurrentPlaylist();
	        	showTrack(trackIndex);
	        }
    	}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyIconColor(-1);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
    public void onNewIntent(Intent intent) {
		// The new intent is stored so a later onStart reads its TRACK_INDEX. The playlist is
		// switched to the manager's current one when there is one, and a track is shown only when
		// the extra is present.
		if (intent != null) {
			setIntent(intent);
        	Playlist playlistManager = Podcast_1582146708_ad5d7a902f_PlaylistManager.getCurrentPlaylist();
			if (playlistManager != null) {
				playlist = playlistManager;
			}
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
            	showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onStart() {
    	super.onStart();
    	if (playlist == null) {
        	playlist = Podcast_1582146708_ad5d7a902f_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
        	int trackIndex = -1;
        	if (currentTrackIndex != -1) {
        		trackIndex = currentTrackIndex;
        		showTrack(trackIndex);
        	}
        	else {
	            Intent intent = this.getIntent();
	            if (intent != null) {
	                trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (trackIndex != -1) {
	            		showTrack(trackIndex);
	            	}
				}
			}
    	}
    	// Read the default play mode
    	playerMode = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// Bound without starting. AudioService is only started by startAudioService when the user
    	// plays, so a page that is only viewed does not keep the service running after unbinding.
    	if (!serviceBound && !audioBindRequested) {
    		audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    	// The cache service is started and then bound as important. When it is already bound, it
    	// is only told to select and load its cache files again.
    	if (!cacheBound && !cacheBindRequested) {
    	    cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    	else if (cacheBound && cacheService != null) {
    	    /*
    	     * Already bound: load the cache files again.
    	     */
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.loadCacheFileIfNotMarked("Podcast_1582146708_ad5d7a902f_cache.dat");
    	}
        /*
         * Register broadcast receivers
         */
        if (audioReceiver == null) {
            IntentFilter statusIntentFilter = 
                new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }
        /*
         * Setup gui state and track
         */
        setupSeekBar();
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoCurrentTrackItem != null) {
    		if (playlist == null || audioService == null) {
    			gotoCurrentTrackItem.setVisible(false);
    		}
    		else {
		        boolean isRelevantList = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// This local shadows the field. For example, if the service is on track 4 of the
	        	// same playlist while track 2 is shown, goto is visible. If track 4 is shown, it
	        	// is hidden.
	        	int currentTrackIndex = playlist.getCurrentIndex();
	        	gotoCurrentTrackItem.setVisible(isRelevantList && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
    		}
    	}
    	// Unlike updateMenuVisibility, this also checks downloadsEnabled and uses
    	// isQueuedOrDownloading for cancel, so a queued download shows cancel once the menu is
    	// prepared again.
    	if (downloadsEnabled && cacheService != null && playlist != null) {
        	String fileName = getCurrentItemUrl();
        	AudioItem item = playlist.getItem(currentTrackIndex);
        	boolean online = item != null && item.isRemote() && !cacheService.isDownloaded(fileName);
	        if (downloadItem != null) {
	            downloadItem.setVisible(online && canDownload(fileName));
	        }
	        if (cancelDownloadItem != null) {
	            cancelDownloadItem.setVisible(online && isQueuedOrDownloading(fileName));
	        }
	        if (deleteItem != null) {
	            deleteItem.setVisible(cacheService.isDownloaded(getCurrentItemUrl()));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept in fields so the visibility helpers can change them without a menu argument. They
        // stay null until the menu is inflated.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        item.setIcon(R.drawable.ic_share_black_24dp);
    		}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
	@Override
	public void onDestroy() {
		// Stops the blink timer so no more ticks touch the time label once the page is destroyed.
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}
	
    @Override
    public void onStop() {
        super.onStop();
        
        // The cache is saved before cacheService is cleared below. Moving this call after the
        // unbinding would pass null.
        AudioCacheService.requestSaveCache(this, cacheService);    
        // Unbinds whenever a bind was requested, even if the connection never arrived. Binding
        // state and service references are cleared so onStart binds afresh.
        if (serviceBound || audioBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The cached views are dropped, so the lazy lookups in getSeekBar and showCacheStatus
        // fetch them again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        	// Jumps to the playlist's current track, which is the one last played. A toast is
        	// shown when there is no current track or no playlist.
        	case R.id.goto_current_track:
        		if (playlist != null) {
        			int currentTrackIndex = playlist.getCurrentIndex();
        			if (currentTrackIndex != -1) {
        				this.showTrack(currentTrackIndex);
        			}
        			else {
        				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        			}
        		}
        		else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
        		return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The bar is reset only when that track is also the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0); 
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0); 
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent tempIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, 
                            this.getApplicationContext(), AudioService.class);
                    startService(tempIntent);
                }
                return true;
			case R.id.download:
				if (cacheService != null) {
                	cacheService.download(getCurrentItemUrl(), false);
				}
				else {
		            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, 
		                    this.getApplicationContext(), AudioCacheService.class);
		            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
		            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
		            startService(downloadIntent); 
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
            		cacheService.cancelDownload(getCurrentItemUrl());
				}
        		return true;
			case R.id.delete:
				if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentItemUrl());
				}
				else {
		            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, 
		                    this.getApplicationContext(), AudioCacheService.class);
		            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
		            startService(deleteIntent); 
				}
        		return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
	            // The shared text is the title, then artist, album and date in parentheses, then
	            // the uri. For example, with artist A, album B and no readable date, it reads "T
	            // (A, B) uri". The text goes into the listening_to string.
	            String title = getTitle().toString();
	            String trackText = "";
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(currentTrackIndex);
	            	if (audioItem != null) {
	            		trackText = audioItem.title;
	            		String artist = audioItem.artist;
	            		String album = audioItem.album;
	            		String dateOriginal = audioItem.date;
	            		boolean hasArtist = artist != null && artist.length() > 0;
	            		boolean hasCollection = album != null && album.length() > 0;
	            		boolean hasDate = dateOriginal != null && dateOriginal.length() > 0;
	            		if (hasArtist || hasCollection || hasDate) {
	            			trackText += " (";
	            			if (hasArtist) {
	            				trackText += artist;
	            				if (hasCollection) {
	            					trackText += ", " + album;
	            				}
	            				if (hasDate) {
		            				Date publishDate = DateParser.parse(dateOriginal);
		            				if (publishDate != null)
		            					trackText += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 
		            					        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            				}
	            			}
	            			else if (hasCollection) {
	            				trackText += album;
	            				if (hasDate) {
		            				Date publishDate = DateParser.parse(dateOriginal);
		            				if (publishDate != null)
		            					trackText += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 
		            					        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            				}
	            			}
	            			else if (hasDate) {
	            				Date publishDate = DateParser.parse(dateOriginal);
	            				if (publishDate != null)
	            					trackText += DateUtils.formatDateTime(this, publishDate.getTime(), 
	            					        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            			}
	            			trackText += ")";
	            		}
	            		trackText += " " + audioItem.uri;
	            	}
	            	// When the playlist exists but has no item at the index, the title becomes an
	            	// empty string, not the page title.
	            	title = trackText;
	            }
		    	intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		    	startActivity(intent);
		        return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can restore the shown track after recreation. -1 is saved when no
        // track is shown.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    /**
     * Lets the current time blink, e.g. while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }
    
    /**
     * Stops the blinking and shows the current time again.
     */
    private void stopBlinking() {
        // Does nothing until setCurrentTime has looked up the label. Afterwards the label is made
        // visible again, so stopping never leaves it hidden mid-blink.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /*
     * Progress updater.
     */
    private Runnable progressUpdater;
    
}
