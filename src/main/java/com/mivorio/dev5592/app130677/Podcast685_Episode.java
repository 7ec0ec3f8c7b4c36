/*
 * Shows one podcast episode from a shared Playlist and controls its playback and offline caching
 * through two bound services: AudioService plays the audio, and AudioCacheService handles
 * downloads, saved positions and cache state. onStart fetches the playlist, shows the track, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so service references are set only while bound. Most user actions from the buttons,
 * the long-press context menu and the options menu go straight to a bound service, or are sent as
 * service intents when it is not yet connected. Broadcasts about playback state, position, track
 * changes, downloads and cache changes feed back into the same status, seek bar, progress bar and
 * menu helpers, all keyed by the shown track's uri from getCurrentFile.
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

import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

public class Podcast685_Episode extends MivorioActivity {

    /**
     * Static, so every instance shares it. It is not reassigned in this class and gates the
     * download entries in both menus.
     */
    private static boolean downloadAllowed = true;

    private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 as a "not computed" marker. onCreate fills it from AppUtils.getActivityIndex,
     * and showTrack passes it to AppUtils.getActivityName to build the analytics screen name.
     */
    int accentColor = -1;
    private final Handler uiHandler = new Handler();
    /**
     * Created in the constructor because its Runnable reads instance fields. Each tick flips
     * currentTimeView between visible and invisible, and startTimer and stopTimer start and stop
     * it.
     */
    private final BlinkTimer blinkTimer;
	/**
	 * Polls the audio service once a second. It refreshes the seek bar and time label only when
	 * the service is on this activity's playlist and track. It reposts itself only while the
	 * service is playing, so a pause or stop ends the loop.
	 */
	private final Runnable seekUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isPlaylist && (audioService.currentTrackIndex == trackIndex);
                    if (isCurrent) {
                        int pos = audioService.getPosition();
                        // A position of 0 or below is shown as 0:00 with the bar at the start.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
					if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Either the instance from Podcast685_PlaylistManager or, once the audio service connects
     * holding the same playlist, the service's own instance. Sharing one object means the current
     * index and playback state are read from the same place.
     */
    private Playlist playlist;
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is shown yet. It is saved
     * under "Track" when the activity is recreated.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private boolean showShareAction = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Play mode used by the play button and context item 15. It is reread from PodcastPreferences
     * on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean timeBlinkOn;
    private boolean audioBound;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. This keeps
     * onStart from binding twice and still lets onStop unbind a pending binding.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    /**
     * ARGB colour for the control icons and the time and status text. applyColors replaces it from
     * the toolbar theme or swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private Podcast685_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast685_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    private ProgressBar downloadProgress;
    private TextView statusTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private int toolbarColor;

    /**
     * Connection to the playback service. On connect it reconciles this activity's playlist with
     * the one the service already holds.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder's reference may yield no service. In that case audioBound stays false and
            // nothing else runs.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it is given this playlist with player type 2,
                // the same value every intent and check in this class uses.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds the same playlist, so its instance is adopted and
                    // the current index and state are shared rather than duplicated.
                    playlist = servicePlaylist;
                }

				else if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                    // another playlist is active in the service; leave it alone
                }
				else {
                    // A different playlist that is not preparing, playing or paused is replaced by
                    // this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on whether the service holds this playlist, so the menu
                // is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the shown track is the service's paused current item, the time blink is
                    // stopped.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {

                            AudioItem item = playlist.getCurrentItem();
							if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                                stopTimer();
                            }
                        }
                    }
                }

            }

			else {
                // Without its own playlist, the activity adopts a non-empty player-type-2 playlist
                // from the service. This happens only when that playlist's activityClassName
                // equals this class name or its ownerName occurs in it; the service's current
                // track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if ((servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                        String className = Podcast685_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared on disconnect so helpers guarded by audioService != null fall back to their
            // no-service paths.
            audioBound = false;
            audioService = null;
        }
	};
    /**
     * Connection to the cache service. On connect it selects the cache files, then refreshes the
     * status, saved progress and download menu items for the shown track.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
                // The two cache file names. LOADED broadcasts for either name trigger
                // refreshCacheUi in AudioCacheServiceReceiver.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast685_cache.dat");
				if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
                        updateStatus(item.uri);
						// Saved progress is restored only when the audio service is not on this
						// track. When it is, setupSeekBar and seekUpdater already show the live
						// position.
						boolean isCurrent = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
						if (!isCurrent) {

							restoreProgress(item.uri);
						}
					}

					refreshCacheUi();
				}
			}
		}
		@Override
        public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

    public Podcast685_Episode() {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Visibility is applied first and the flag flipped afterwards. With
                    // timeBlinkOn starting false, successive ticks give INVISIBLE, VISIBLE,
                    // INVISIBLE and so on.
                    currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    }

    /**
     * Caches the view lookup. onStop nulls seekBar, so the view is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for the file. It falls back to playingState when there is
     * no service or the state is NONE. For example, if the cache holds DOWNLOADED for the playing
     * file, DOWNLOADED is shown instead of PLAYING.
     */
    private CacheItem.CacheState resolveState(String fileKey, CacheItem.CacheState playingState) {
        CacheItem.CacheState state = (cacheService != null) ? cacheService.getState(fileKey) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : playingState;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast685_activity_title);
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

    @Override protected boolean isDetailActivity() {
        return true;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the menu built in onCreateContextMenu. Ids 11 to 19 are plain numbers shared with
     * that method, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Stream entry: forces PlayerType.STREAM whatever the preferred mode is.
            case 14: {
                startPlayback(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast685");
                return true;
            }
            // Download-and-play entry. A PendingIntent from Podcast685.createPlayPendingIntent is
            // handed to the cache service to start playback later. Without a bound service, the
            // same request is sent as a DOWNLOAD intent with AUTOPLAY set to true.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each call keeps this PendingIntent from
                        // matching, and so replacing, an earlier one built from the same intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast685.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
						else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast685");
                    }
                }
                return true;
            }
            // Download-only entry: the same DOWNLOAD path as above, but with AUTOPLAY false and no
            // play intent.
            case 12: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
				else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }

            // Cancel needs the bound service; without one, nothing is sent.
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            // Play entry: uses the preferred mode from PodcastPreferences.
            case 15: {
                startPlayback(playerType);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast685");
                return true;
            }
            // Pause acts only when the service is on this very track.
            case 16: {
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            // Stop is sent whenever the service holds this playlist, even if another track of it
            // is playing.
            case 17: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            }
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item. The seek bar is reset only when that current item is the one shown.
            case 18: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Deletes the cached copy, either by a direct call or by a DELETE intent when the
            // service is not bound.
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
				else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    this.startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast685_activity_title);
        // Inflates episode_controls in place of the music_controls stub before any control
        // lookups. NO_ID lets the inflated root keep the id from its own layout. The stub is
        // hidden if inflation returns nothing.
        ViewStub mStub = (ViewStub) findViewById(R.id.music_controls);
        if (mStub != null) {
            mStub.setLayoutResource(R.layout.episode_controls);
            mStub.setInflatedId(View.NO_ID);

            if (mStub.inflate() == null) {
                mStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons and the button area all open the context menu on long press.
        // Their click listeners start or pause playback.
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

        if (accentColor == -1) {
            accentColor = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast685");
        }
        // Restores the index saved in onSaveInstanceState; Bundle.getInt gives 0 if the key is
        // absent. onStart then shows trackIndex once the playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index;

                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast685_PlaylistManager.getPlaylist();
                    showTrack(index);
                }

            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds a menu whose entries depend on whether the file can be played now (not remote, or
     * already downloaded) or must first be streamed or downloaded. Every entry goes through
     * addMenuItem, so no id is added twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // Playable now means the item is missing, is not remote, or has a downloaded copy.
            if ((item == null) || !item.isRemote() || cacheService.isDownloaded(getCurrentFile())) {

				// With no audio service, isCurrentPlaying() is false, so only Play is offered.
				if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
				else {
                    // Play is offered when the service is not playing this track, Pause when it
                    // is, and Stop when it is playing or paused.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

			else {
                // Download entries appear only when the file's state allows caching (see
                // isCacheable). Cancel appears while the file is queued or downloading.
                if (downloadAllowed && isCacheable(getCurrentFile())) {

					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheState;
                String fileName = getCurrentFile();
                // p becomes true only when the cache state is none of streaming, downloading,
                // downloaded, playing or paused. Only then is the stream entry added.
                boolean p = false;
                if (cacheService != null) {
                    cacheState = cacheService.getState(fileName);
                    p = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED);
                }
                if (p) {

					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar is past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {

				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

			// Delete is offered only for a downloaded copy.
			if (cacheService.isDownloaded(getCurrentFile())) {

				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the go-to-current, download, cancel and delete items so later helpers
     * can toggle them without re-inflating. Share is pinned as an action with its icon, or
     * removed, depending on showShareAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {

			MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the time blink before the activity is torn down.
        stopTimer();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so onStart's TRACK_INDEX read sees the new extras. It also swaps
     * in the manager's playlist if there is one, and shows the requested track when an index is
     * given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
			Playlist pl = Podcast685_PlaylistManager.getPlaylist();
            if (pl != null) {
                playlist = pl;
            }

			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {

				showTrack(newIndex);
			}
		}

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                // Without a playlist, the window title is shared. With one, headline is rebuilt
                // from the item: the title, an optional parenthesised list of artist, author and
                // date, then the uri. For example, title "Ep 1" with only a parseable date and uri
                // u gives "Ep 1 (<short date>) u". If there is no item at trackIndex, the headline
                // is empty.
                String headline = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    headline = "";
                    if (shareItem != null) {
                        headline = shareItem.title;
                        String artist = shareItem.artist;
                        String author = shareItem.artist;
                        String date = shareItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAuthor || hasDate) {
                            headline += " (";
                            if (hasArtist) {
                                headline += artist;
                                if (hasAuthor) {
                                    headline += ", " + author;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // date. A date string DateParser cannot parse is left out.
                                        headline += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
							else if (hasAuthor) {
                                headline += author;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        headline += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    headline += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            headline += ")";
                        }

						headline += " ";
                        headline += shareItem.uri;
					}
				}
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The headline is placed in the listening_to string and sent as plain text to
                // whichever app handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, headline));
				this.startActivity(intent);
                return true;
            }

			// The same stop rule as context item 17.
			case R.id.stop: {

				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

			// The same steps as context item 18: seek the service to 0, clear saved progress, and
			// reset the bar only for the shown current track.
			case R.id.rewind: {

				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

			case R.id.preferences: {

				intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

			// The same download-only path as context item 12.
			case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
				else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

			case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

			case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
                }
				return true;
            }

			// Jumps to the playlist's current index. When that is -1, a toast explains why, worded
			// by whether a playlist exists at all.
			case R.id.goto_current_track: {

				int pos = (playlist != null) ? playlist.getCurrentIndex() : -1;
				if (pos != -1) {
                    showTrack(pos);
				} else {
					int message = (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputed each time the menu is prepared. Go-to-current shows only when the service holds
     * this playlist and the playlist's current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentItem.setVisible(false);
            }

			else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(samePlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            }
        }

		// Download shows for a remote, undownloaded, cacheable item, and cancel for a remote,
		// undownloaded item that is queued or downloading. Delete shows for a downloaded file.
		// Without the flag, the cache service or a playlist, all three are hidden.
		if (downloadAllowed && (cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable;
            isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(fileName));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isCacheable(fileName));
			}
			if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }

			if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {

		// Order matters: the playlist and track display come first, then service binding and
		// receivers. setupSeekBar comes last and only does its work if the audio service is
		// already connected; otherwise onServiceConnected calls it.
		super.onStart();

		// The manager is asked only when no playlist is held, so a playlist adopted from the
		// service survives a stop and restart.
		if (playlist == null) {
            playlist = Podcast685_PlaylistManager.getPlaylist();
        }
		if (playlist != null) {
            // A saved or previously shown index wins over the launch intent's TRACK_INDEX.
            int index = trackIndex;
            if (index != -1) {
                showTrack(index);
			}
			else {
                Intent startupIntent = this.getIntent();
				if (startupIntent != null) {
                    index = startupIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
                        showTrack(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the playback service if needed. The flag pair prevents a second
		// bind while one is pending.
		if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
		if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. A started service runs until it is
            // stopped, so unbinding in onStop does not end it. BIND_IMPORTANT raises its priority
            // while bound.
            startService(bindIntent);
			bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}

		else if (cacheBound && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast685_cache.dat");
		}

		// Each receiver is registered once through LocalBroadcastManager, so only broadcasts sent
		// within this app's process reach it. onStop unregisters them and nulls the fields so the
		// next onStart registers again.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
		if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {

				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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

		setupSeekBar();

	}

	@Override
	public void onStop() {

		// requestSaveCache runs before cacheService is cleared, so the current service reference
		// can still be passed.
		super.onStop();
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbinds even when the binding was only requested, since a pending bindService still
		// needs a matching unbindService. All flags are reset so onStart binds afresh.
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
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {

			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// statusTextView and seekBar are dropped so they are looked up again after a restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour was found. In that case only the text colours are
		// reapplied.
		if (bgColor != -1) {

			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A textColor of -1 asks for the colour of the toolbar theme attribute; if that attribute does
	 * not resolve, the previous this.textColor is kept. The result tints the play and pause icons
	 * with SRC_IN and colours five text views.
	 */
	private void applyColors(int textColor) {

		int optimal = textColor;
		if (optimal == -1) {
			int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				optimal = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeRef));
				this.textColor = optimal;
			}
		}
		else {
			this.textColor = textColor;
		}
		ImageView img;

		img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {

			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {

			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {

			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.track_text);

		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

	}

	private CacheItem.CacheState getCacheState(String fileKey) {

		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			state = cacheService.getState(fileKey);
		}

		return state;
	}

	/**
	 * Seek bar progress in milliseconds, or 0 without a seek bar. startPlayback sends it as
	 * SEEK_TO, so playback starts where the bar stands.
	 */
	private int getSeekPosition() {

		int pos = 0;
		if (getSeekBar() != null) {

			pos = seekBar.getProgress();
		}

		return pos;
	}

	/**
	 * The shown item's uri, used as the key for every cache call and broadcast match. It is ""
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {

		String uri = "";
		if (playlist != null) {

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * The play intent is started so the service runs the command. If the activity is not bound,
	 * the same intent is also bound so it gets a reference; when already bound, the seek bar is
	 * refreshed instead.
	 */
	private void startAndBind(Intent intent) {

		startService(intent);
		if (!audioBound) {

			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets play at once. Remote non-live
	 * items play at once if downloaded or in STREAM mode; otherwise a download is started. Every
	 * play path saves the seek position as progress and sends it as SEEK_TO.
	 */
	private void startPlayback(PlayerType playerType) {

		// An index the playlist rejects makes this a no-op.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is switched to this playlist before the PLAY intent, so TRACK_INDEX
				// refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPos);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAndBind(playIntent);
					return;
				}

				if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isDownloaded(item.uri)) {

							Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
							cacheService.setProgress(item.uri, seekPos);
							CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
							// The status shows STREAMING instead of PLAYING if the service is
							// already streaming this same file.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isStreaming()) {

									state = CacheItem.CacheState.STREAMING;
								}
							}
							setStatusState(state);
							startAndBind(playIntent);
							return;
						}
						// STREAM mode plays the remote uri directly. The status becomes PLAYING
						// only if the service is already playing this file from local storage.
						if (playerType == PlayerType.STREAM) {
							Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
							cacheService.setProgress(item.uri, seekPos);
							CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isPlayingLocalFile()) {

									state = CacheItem.CacheState.PLAYING;
								}
							}
							setStatusState(state);

							startAndBind(playIntent);
							return;
						}
						// In any other mode the file is downloaded, passing true as the second
						// argument where the plain download entries pass false; the seek position
						// is stored first. A false return, or no external storage, produces a
						// toast instead.
						String addr = item.uri;
						if (isCacheable(addr)) {
							if ((addr != null) && (addr.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {

									cacheService.setProgress(item.uri, getSeekPosition());
									if (!cacheService.download(addr, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote playback needs the cache service; without it, only a toast
						// appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Applies the download, cancel and delete visibility rules, with cancel here checking
	 * DOWNLOADING only. It invalidates the menu only when an item's visibility actually changed,
	 * so repeated broadcasts do not rebuild it each time.
	 */
	private void refreshCacheUi() {

		boolean changed = false;
		if ((cacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(currentFile));

			if (downloadItem != null) {

				boolean show = isDownloadable && isCacheable(currentFile);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {

				boolean show = isDownloadable && isDownloading(currentFile);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {

				boolean show = cacheService.isDownloaded(getCurrentFile());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					changed = true;
				}

			}
		}
		else {
			if (downloadItem != null) {

				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {

				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {

				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Maps a state from a STATE_CHANGED broadcast onto the controls, blink timer and status.
	 * Playing refreshes the seek bar, blinks and uses resolveState with PLAYING. Paused stops
	 * blinking and shows PAUSED. Stopped resets to 0:00, blinks and uses resolveState with
	 * STOPPED. Preparing only blinks and may show the buffering text; other states change nothing
	 * more.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {

		setPlayingControls(state == AudioService.PlaybackState.Playing);

		CacheItem.CacheState displayState = CacheItem.CacheState.NONE;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startTimer();
			String cacheKey = getCurrentFile();
			displayState = resolveState(cacheKey, CacheItem.CacheState.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopTimer();
			displayState = CacheItem.CacheState.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startTimer();
			String cacheKey = getCurrentFile();
			displayState = resolveState(cacheKey, CacheItem.CacheState.STOPPED);
		}
		else {
			if (state == AudioService.PlaybackState.Preparing) {
				startTimer();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering text is shown only for remote items with no downloaded copy, or
					// with no cache service to ask.
					if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusState(displayState);
	}

	/**
	 * Without the audio service on this track the position is unknown (-1), so only the state is
	 * stored and saved progress stays as it was.
	 */
	private void saveCacheState(String fileKey, CacheItem.CacheState state) {

		if ((fileKey != null) && (cacheService != null) && (playlist != null)) {
			int pos;
			if (isCurrentPlaying()) {
				pos = audioService.getPosition();
			}
			else {
				pos = -1;
			}
			if (pos != -1) {
				cacheService.setProgressAndState(fileKey, pos, state);
				return;
			}
			cacheService.setState(fileKey, state);
		}
	}

	/**
	 * STOPPED and READY clear the text; any other state shows its own description.
	 */
	private void setStatusState(CacheItem.CacheState state) {

		if (statusTextView == null) {

			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(state.getDescription(this));
			}
		}
	}

	/**
	 * The max is set before the progress so the new value is not clamped against an old max. The
	 * bar hides once bytesRead reaches totalBytes: 50 of 200 shows it, 200 of 200 hides it.
	 */
	private void setDownloadProgress(int bytesRead, int totalBytes) {
		if (downloadProgress == null) {

			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(totalBytes);
			downloadProgress.setProgress(bytesRead);
			downloadProgress.setVisibility((bytesRead < totalBytes) ? View.VISIBLE : View.GONE);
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
	 * Null or empty uris never match, so broadcasts are ignored while no item is shown
	 * (getCurrentFile then gives "").
	 */
	private boolean isCurrentFile(String fromUri) {

		return (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fileKey) {

		if (cacheService == null) {

			return false;
		}
		CacheItem.CacheState state = cacheService.getState(fileKey);
		return state == CacheItem.CacheState.DOWNLOADING;

	}

	/**
	 * Pauses only when the service is on this track. The cache state is set to PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {

		if ((audioService != null) && (playlist != null)) {

			boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = isPlaylist && (audioService.currentTrackIndex == trackIndex);
			if (isCurrent) {
				if (cacheService != null) {
					cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}

		}
	}

	private boolean isQueuedOrDownloading(String fileKey) {

		if (cacheService == null) {

			return false;
		}
		CacheItem.CacheState state = cacheService.getState(fileKey);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);

	}

	/**
	 * Saved progress is in milliseconds. A value of 0 or less leaves the bar and label unchanged.
	 */
	private void restoreProgress(String fileKey) {

		if (cacheService != null) {

			int pos = cacheService.getProgress(fileKey);
			if ((pos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	/**
	 * Re-finds the seek bar if it was cleared. The label is reset even when there is no seek bar.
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

	private void showStatusText(String text) {

		if (statusTextView == null) {

			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {

			statusTextView.setText(text);
		}
	}

	/**
	 * Makes index the shown track and fills the text views; an index with no item changes nothing.
	 * Progress is reset before being restored, so a track with no saved position shows 0:00 rather
	 * than the previous track's. Menu items and the service state are refreshed afterwards.
	 */
	private void showTrack(int index) {

		if (playlist != null) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String text = item.description;
				String dateStr = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A span relative to now, at minute resolution with abbreviated units. A
						// date that cannot be parsed is shown as the raw string.
						dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateStr = item.date;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// One-based position: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
					String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackInfo);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if ((dateStr != null) && (dateStr.length() > 0)) {
					if (textView != null) {
						textView.setText(dateStr);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(text != null ? text : getString(R.string.no_description));
				}
				textView = (TextView) findViewById(R.id.artist_heading);
				View rule = findViewById(R.id.artist_line);
				TextView artistName = (TextView) findViewById(R.id.artist_text);
				// The artist heading, rule and name are shown or hidden together.
				if (item.artist.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (artistName != null) {
						artistName.setText(item.artist);
						artistName.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (artistName != null) {
						artistName.setVisibility(View.GONE);
					}
				}
				updateStatus(item.uri);
				// The download bar stays visible only while this file is downloading.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// duration is in seconds (formatSeconds), while the seek bar works in
				// milliseconds, so 90 s gives a max of 90000. With no duration, the bar keeps its
				// previous max until setupSeekBar takes the service's duration.
				if (item.duration > 0) {

					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}

				}
				resetProgress();
				restoreProgress(item.uri);
				updateMenuVisibility();
				refreshCacheUi();
				updateStateFromService();

				this.getActivityTitleForAnalytics();
				String screenName = "Podcast (" + AppUtils.getActivityName(this, accentColor) + ")";
				Analytics.trackEvent(screenName, "Show Track", title);

			}
		}
	}

	private void updateStatus(String urlString) {

		if (cacheService != null) {

			CacheItem.CacheState cacheState = cacheService.getState(urlString);
			setStatusState(cacheState);
		}
	}

	/**
	 * The same mapping as applyPlaybackState, but read from the bound service, and Stopped also
	 * restores saved progress. When the service is on another track, the Play button shows and
	 * blinking stops.
	 */
	private void updateStateFromService() {

		if (audioService != null) {
			if (!isCurrentPlaying()) {
				setPlayingControls(false);
				stopTimer();
				return;
			}
			setPlayingControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();

			CacheItem.CacheState displayState = CacheItem.CacheState.NONE;
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startTimer();
				String cacheKey = getCurrentFile();
				displayState = resolveState(cacheKey, CacheItem.CacheState.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopTimer();
				displayState = CacheItem.CacheState.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreProgress(getCurrentFile());
				startTimer();
				String cacheKey = getCurrentFile();
				displayState = resolveState(cacheKey, CacheItem.CacheState.STOPPED);
			}
			else {
				if (state == AudioService.PlaybackState.Preparing) {
					startTimer();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(item.uri))) {
							showStatusText(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			setStatusState(displayState);
		}
	}

	/**
	 * Caching is possible only with a cache service and a state other than queued, downloading,
	 * downloaded or playing.
	 */
	private boolean isCacheable(String fileKey) {

		if (cacheService == null) {

			return false;
		}
		CacheItem.CacheState state = cacheService.getState(fileKey);
		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);

	}

	/**
	 * Always re-finds the seek bar, and does the rest only when the audio service is bound. If the
	 * service is prepared on this track, the duration and position come from it and seekUpdater
	 * starts if playing; otherwise saved progress comes from the cache. It then installs the drag
	 * listener and sets the play and pause controls.
	 */
	private void setupSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null) {

				boolean isPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isPlaylist && (audioService.currentTrackIndex == trackIndex);
				if (audioService.isPrepared() && isCurrent) {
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
					int total = audioService.getDuration();
					setTotalTime((total > 0) ? TimeFormatter.formatMillis(total) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}

				} else {
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					if ((cacheService != null) && (item != null)) {
						int seekPos = cacheService.getProgress(item.uri);
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter.formatMillis(seekPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						// With no cache service or item, the bar goes to 0 and the label is left
						// as it was.
						seekBar.setProgress(0);
					}
				}

				// A new listener on each call replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags act. The service seeks only when it is on this track,
						// but the position is always saved, so the next play starts there via
						// getSeekPosition.
						if (fromUser && (audioService != null)) {
							boolean isPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrent = isPlaylist && (audioService.currentTrackIndex == trackIndex);
							if (isCurrent) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(), progress);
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

				// The pause button shows only while the service is playing this very track.
				setPlayingControls(audioService.isPlaying() && (isPlaylist && isCurrent));
			}
		}
	}

	/**
	 * Go-to-current is shown when the service holds this playlist and the playlist's current track
	 * is not the shown one. The menu is invalidated only on a change.
	 */
	private void updateMenuVisibility() {

		if (goToCurrentItem != null) {

			boolean isVisible = goToCurrentItem.isVisible();
			boolean shouldBe = false;
			if (audioService != null) {
				if (trackIndex != -1) {
					shouldBe = isPlaylistPlaying() && !isCurrentTrack();
				}
			}
			if (isVisible != shouldBe) {

				goToCurrentItem.setVisible(shouldBe);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {

		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service is bound, holds this playlist and is on the shown track index.
	 */
	private boolean isCurrentPlaying() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Shows exactly one of play and pause, and points the button area's click at the matching
	 * listener. Tapping the area therefore pauses while playing and plays otherwise.
	 */
	private void setPlayingControls(boolean isPlaying) {

		if (playButton == null) {

			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {

			buttonsView = findViewById(R.id.buttons);
		}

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

	private void setCurrentTime(String time) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}

	}

	private void stopTimer() {

		if (blinkTimer != null) {

			blinkTimer.stop();
		}

	}

	/**
	 * Needs currentTimeView, which setCurrentTime sets. The view is forced visible as the blink
	 * starts.
	 */
	private void startTimer() {

		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();

			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(time);
		}
	}

	/**
	 * Skips ids already present, so a path that requests the same id twice adds it once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {

		if (menu.findItem(itemId) == null) {

			menu.add(Menu.NONE, itemId, Menu.NONE, stringResId);
		}
	}

	/**
	 * Click handler for the play button and, while not playing, the button area.
	 */
	final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {

            startPlayback(playerType);
            Podcast685_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast685");
        }
	}

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
	}

    /**
     * Receives AudioService broadcasts between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // Applies only when the broadcast is for player type 2 and carries an item, the
                // playlist's current index is the shown track, and the broadcast item matches the
                // playlist's current one. Any other state change resets the display to 0:00 with
                // Play showing.
                boolean isCurrent = (playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem());
                if (isCurrent) {
                    // valueOf needs an exact PlaybackState constant name; an unknown or null extra
                    // throws.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Entering Playing may change whether go-to-current should show.
                        updateMenuVisibility();
                    }
					return;
                }
				resetProgress();
                setPlayingControls(false);
                startTimer();
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the seek bar and save the position, so
                // playback resumes there later.
                String fileKey = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fileKey)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileKey, seekPos);
                    }
                }
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

                // Follows the service to its new track only when the service holds this playlist.
                int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying()) {

					showTrack(index);
				}

			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {

				// The error status is set only while the service is bound.
				if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
			}
        }
	}

    /**
     * Receives cache-service broadcasts. Each action is matched to the shown file through its
     * FROM_URI, FILE or FILENAME extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {

					hideDownloadProgress();
					refreshCacheUi();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					// saveCacheState also records the current position when this track is playing.
					saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {
					// The deleted status shows for 4.5 s. The runnable then restores a status from
					// the service (playing or paused) or from the cache state, and refreshes the
					// menu items.
					showStatusText(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusState(cacheService.getState(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusState(cacheService.getState(getCurrentFile()));
								}
								refreshCacheUi();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast685_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

            }
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {

					setStatusState(CacheItem.CacheState.CANCELLED);
					refreshCacheUi();
				}

			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty message is shown through error_message; otherwise the generic
					// ERROR state text is used.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {

						setStatusState(CacheItem.CacheState.ERROR);
					}
					refreshCacheUi();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (state != null) {
                        // The STATUS extra must be a CacheState constant name, or valueOf throws.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                        setStatusState(cacheState);
                        refreshCacheUi();
                    }
                }
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (isCurrentFile(fromUri)) {
                    refreshCacheUi();
                }

            }
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Refreshes only for loads of the two cache files chosen in the connection
				// callback.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast685_cache.dat"))) {
					refreshCacheUi();
				}
			}

		}
    }

    /**
     * Receives FileDownloader progress, cancel and error broadcasts for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {
					long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
					// With a known total, this shows "x of y" text and the progress bar, both
					// passed through TimeFormatter.toProgressUnits to get ints for ProgressBar.
					// With an unknown total (0), only the byte-count text is shown.
					if (totalBytes > 0L) {
						String message = TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(message);
						setDownloadProgress(TimeFormatter.toProgressUnits(bytesRead), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						String message = TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
						showStatusText(message);
					}
					refreshCacheUi();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {

					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					refreshCacheUi();
				}

			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (isCurrentFile(fromUri)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {

						setStatusState(CacheItem.CacheState.ERROR);
					}
					// The bar is hidden after an error so stale partial progress does not remain
					// on screen.
					hideDownloadProgress();
					refreshCacheUi();
				}
			}

		}
    }

}
