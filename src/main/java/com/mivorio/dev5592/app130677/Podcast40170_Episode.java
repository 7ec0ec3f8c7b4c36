/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, cancel, delete
 * and share it. The activity keeps the shown track in trackIndex and the list in playlist. In
 * onStart it binds two services: AudioService for playback, and AudioCacheService for cached
 * files, saved positions and cache states; onStop releases both, along with three local broadcast
 * receivers. loadTrack fills the views and then matches them to the service through
 * syncWithService. Broadcasts from the player, the file downloader and the cache keep the status
 * line, seek bar, play/pause buttons and download menu items current. Most actions call a bound
 * service directly and otherwise fall back to a startService intent.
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

public class Podcast40170_Episode extends MivorioActivity {
    /**
     * Index of this screen among the app's activities. onCreate looks it up once from the
     * activity's class name, and loadTrack uses it to name the analytics category; -1 means it has
     * not been looked up yet.
     */
    int themeId = -1;

	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView timeCurrentText;
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View buttonsView;

	private TextView timeTotalText;

	private Playlist playlist;
	/**
	 * Position of the shown episode in playlist; -1 while none is shown. It is saved under "Track"
	 * in onSaveInstanceState and set only by loadTrack, after that method has found an item at the
	 * index.
	 */
	private int trackIndex = -1;

	/**
	 * Static, so every instance shares it. It gates the download and delete options in both the
	 * options menu and the context menu.
	 */
	private static boolean downloadEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the context Play item. Each onStart replaces it with the
	 * value from PodcastPreferences, so the STREAM initial value holds only before the first
	 * start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    /**
     * The Bound flags are set in onServiceConnected, while the Requested flags are set when
     * bindService is called. This way onStart does not bind twice while a connection is pending,
     * and onStop still unbinds a binding that never connected.
     */
    private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Local broadcast manager used to register and unregister all three receivers. It is obtained
     * in onCreate, before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Visibility the blinker applies on its next tick. It flips after each tick, so the current
	 * time text alternates between shown and hidden.
	 */
	private boolean timeVisible = false;

	// Toggles the current time text on each tick while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Main-thread handler used to restore the status line a few seconds after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

    /**
     * Ids of the items built in onCreateContextMenu and dispatched in onContextItemSelected. They
     * must stay distinct from each other and from any id the base class handles.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_STREAM_ID = 14;
    private static final int CONTEXT_PLAY_STOPPED_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_REWIND_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;

    private int toolbarColor;
    /**
     * Color applied to the controls and texts by applyAccentColor. It is overwritten there when a
     * color is given or when the toolbar theme yields one.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looks the seek bar up lazily because onStop clears the field. Callers that go on to use the
     * field seekBar rely on this call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns the cache service's state for uri, unless that state is NONE or the service is not
     * bound; then defaultValue is used. Example: for a file that is DOWNLOADED and playing, the
     * status shows DOWNLOADED; with no cache entry it shows the fallback, such as PLAYING.
     */
    private CacheItem.CacheState getCacheStateOr(String uri, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getState(uri)
                : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultValue;
    }

    /**
     * Click handler for the play button and, while playback is not running, for the whole buttons
     * area. It plays the shown track in the current playMode and logs a play event.
     */
    private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			playWithMode(playMode);

            // The returned title is not used here; only the analytics event below records the
            // play.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40170");
		}
	}

	/**
	 * Click handler for the pause button and, while playing, for the buttons area. pausePlayback
	 * ignores the click unless the service is on this track.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * Applies a color to the play and pause icons and to the time, status, track and date texts.
     * The value -1 asks for the color of the toolbar theme attribute; if that attribute cannot be
     * resolved, the previous accentColor is kept. Each view is looked up fresh and skipped when
     * the layout lacks it.
     */
    private void applyAccentColor(int color) {

        // Default case: set theme's default accent color
        if (color == -1) {
            // A resource id of 0 means the theme does not define the attribute, so the color stays
            // as it was.
            int toolbarAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttributeId != 0) {
                android.content.res.Resources.Theme windowColor = ThemeUtils.resolveTheme(this, toolbarAttributeId);
                color = ThemeUtils.extractColor(windowColor);
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        // Set accent colors for controls
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(accentColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(accentColor);
        }

        TextView hintText = (TextView)findViewById(R.id.track_text);
        if (hintText != null) {
            hintText.setTextColor(accentColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }



    /**
     * Builds the screen: inflates the controls, wires the play, pause and buttons views for clicks
     * and long-press menus, restores the saved track index and loads the banner ad. Playlist
     * lookup, binding and receivers are handled in onStart, which also loads the track.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// Must be set here because onStart registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40170_activity_title);

		// The controls layout is placed into a stub. If the stub is absent, the lookups below
		// simply find whatever controls the main layout holds, or null.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1 keeps the ids declared inside the controls layout, so the later
			// lookups of play, pause and seekbar can find them.
			musicControlsStub.setInflatedId(-1);
			View view = musicControlsStub.inflate();
			if (view == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance and kept across later calls.
        if (themeId == -1)
        {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast40170");
        }

		// Only the index comes from the bundle. The playlist comes from
		// Podcast40170_PlaylistManager in onStart, which then loads this index.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		// Reads TRACK_INDEX from the launching intent (default -1) and takes the manager's last
		// playlist before loading that index.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast40170_PlaylistManager.getLastPlaylist();
				
				loadTrack(index);
			}
		}

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's accent; onToolbarSwatchReady may replace it later.
        applyAccentColor(-1);
	}

	/**
	 * Called with colors taken from the toolbar. A toolbar color of -1 leaves the backgrounds
	 * unchanged. The icon color is always passed to applyAccentColor, where -1 again means the
	 * theme default.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {

        // Update colors of text buttons and colors when the toolbar swatch is ready
        if (toolbarColor != -1) {
            // Stored so the controls and header share the toolbar's background color.
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyAccentColor(toolbarIconColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast40170_activity_title);
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * finish is called before the base handler; either one ends the activity.
     */
    @Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

	/**
	 * Finds the playlist, reloads the track, reads the play mode and binds both services, then
	 * registers receivers and sets up the seek bar. Each step checks its own flag or field, so a
	 * start after onStop redoes only what onStop released.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Takes the manager's last list unless a playlist is already held, for example from
		// onNewIntent or an earlier start.
		if (playlist == null)
		{
			playlist = Podcast40170_PlaylistManager.getLastPlaylist();
		}

		if (playlist != null)
		{
			// A saved or earlier index wins over the intent's TRACK_INDEX; with neither, no track
			// is loaded.
			int index = trackIndex;
			boolean loadTrack = false;

			if (trackIndex != -1)
			{
				loadTrack = true;
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						loadTrack = true;
					}
				}
			}

			if (loadTrack)
			{
				loadTrack(index);
			}
		}

		// Read on each start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested)
		{
            audioBindRequested = true;
            // The bind intent carries player type 2. This activity writes the same value to
            // audioService.playerType and checks for it in onServiceConnected and in STATE_CHANGED
            // broadcasts.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while it is bound.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null){
			// Already bound: point the cache service at this module's cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast40170_cache.dat");
		}

		// Each receiver is created only when its field is null. onStop unregisters and clears all
		// three, so a start after a stop registers each again exactly once.
		if (this.audioServiceReceiver == null)	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
        // Progress, cancel and error events for downloads that report through the file downloader
        // broadcasts rather than the cache ones.
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
		if (this.audioCacheServiceReceiver == null)	{
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
		}

		// Runs last, so the seek bar reflects whichever track was loaded above. Until the audio
		// service connects, it does no more than look the bar up.
		setupSeekBar();
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items, so that
	 * updateDownloadMenuItems and updateGotoTrackItem can toggle them between menu rebuilds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is pinned to the action bar with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
			// Add an action bar item to share the currently playing item
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share action item
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Go-to appears only when the service
	 * holds this playlist and its current index is a different track. Download needs a remote item
	 * that is not downloaded and whose state allows it; cancel needs that item to be queued or
	 * downloading; delete needs a downloaded file.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// isSamePlaylist is asked with the service's playlist, which may be null when the
				// service has none.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Example: a remote item in state QUEUED shows Cancel but not Download; once it is
			// DOWNLOADED it shows only Delete.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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

	/**
	 * Saves just the index; the next start fetches the playlist from the manager again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

    /**
     * Handles the options menu. Download and delete fall back to startService intents when the
     * cache service is not bound. Cancel, rewind, stop and go-to do nothing without their service
     * or playlist. Every handled item consumes the click.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
            // Loads the playlist's current index. If that index is -1, a toast says there is no
            // current track; if there is no playlist, a toast says so instead.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // false means download without starting playback afterwards, matching the AUTOPLAY
            // extra sent when the cache service has to be started by intent.
            case R.id.download:
                if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			// Seeks to zero and stores zero as the saved position of the playlist's current item,
			// which may differ from the shown one. The seek bar is reset only when the service is
			// on the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			// The stop intent is sent only when the service holds this playlist.
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Builds text like "Title (Artist, Album, date) uri" and wraps it in the listening_to
			// string. Null or empty parts are left out together with their comma, and the date
			// appears only if DateParser can parse it. Without a playlist, the window title is
			// shared instead.
			case R.id.share:
			{
				String subject = getTitle().toString();
				String message = "";
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						message = shareItem.title;

						String artist = shareItem.artist;
						String album = shareItem.album;
						String pubDate = shareItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						// Example: artist "A", no album and a parsable date give "Title (A, date)
						// uri". When the date is the only part and cannot be parsed, the brackets
						// stay empty.
						if (hasArtist || hasAlbum || hasPubDate) {
							message += " (";
							if (hasArtist) {
								message += artist;
								if (hasAlbum) {
									message += ", " + album;
								}
								if (hasPubDate) {
									// Only show the date without the time
									Date pubDateTime = DateParser.parse(pubDate);
									if (pubDateTime != null) {
										message += ", " + DateUtils.formatDateTime(this, pubDateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								message += album;
								if (hasPubDate) {
									// Only show the date without the time
									Date pubDateTime = DateParser.parse(pubDate);
									if (pubDateTime != null) {
										message += ", " + DateUtils.formatDateTime(this, pubDateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								// Only show the date without the time
								Date pubDateTime = DateParser.parse(pubDate);
								if (pubDateTime != null) {
									message += DateUtils.formatDateTime(this, pubDateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}

						// The uri follows after a single space whether or not the bracketed part
						// was added.
						message += " ";

						message += shareItem.uri;
					}
					// subject becomes the built message even when there is no item at trackIndex,
					// in which case it is empty.
					subject = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

				startActivity(intent);
			} return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the cache, then releases both bindings and all three receivers. Clearing the Requested
	 * flags as well lets onStart bind again. After this no broadcasts reach the screen, so it is
	 * refreshed from the services on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

        // Runs before the unbind below, while audioCacheService may still be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			this.audioService = null; // Force release
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			this.audioCacheService = null; // Force release
		}
		if (audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
        if (fileDownloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
		if (audioCacheServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

        // Clearing these cached views makes later code look them up again; progressUpdater returns
        // early while seekBar is null.
        statusText = null;
        seekBar = null;

    }

	/**
	 * Builds the long-press menu for the play, pause and buttons views from the cache and playback
	 * state. Nothing is added unless both the cache service and a playlist are present. Remote
	 * items that are not yet downloaded get download, cancel and stream options; other items get
	 * play, pause and stop according to the audio service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers remote items that are not downloaded; local, asset and downloaded
			// items fall to the branches below.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD_ID, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
				}
				// Offer streaming unless the item is already streaming, downloading, downloaded, playing or paused
				String uri = getCurrentFile();
				CacheItem.CacheState cacheState;
				if (audioCacheService != null
						&& (cacheState = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
						&& cacheState != CacheItem.CacheState.DOWNLOADING
						&& cacheState != CacheItem.CacheState.DOWNLOADED
						&& cacheState != CacheItem.CacheState.PLAYING
						&& cacheState != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, CONTEXT_STREAM_ID, R.string.audio_context_menu_stream);
				}

				// Pause the currently playing item
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
				}

				// Stop the currently playing item
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {

				// Play if not already playing
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				    // Without an audio service isCurrentTrackPlaying is false, so the first
				    // operand short-circuits and only Play is offered.
				    addMenuItem(menu, CONTEXT_PLAY_STOPPED_ID, R.string.audio_context_menu_play);
				}

			}
			else {

                // Play if not already playing
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PLAY_STOPPED_ID, R.string.audio_context_menu_play);
                }

				// Pause the currently playing item
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
				}

				// Stop the currently playing item
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
				}

			}

			// Rewind the current item to the beginning
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Offered whenever the seek bar has moved, even if the service is on another
				// track; the handler then acts only when the service holds this playlist.
				addMenuItem(menu, CONTEXT_REWIND_ID, R.string.audio_context_menu_rewind);
			}

			// Delete the file from the cache if present
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				// The enclosing check has already made sure the cache service is bound.
				addMenuItem(menu, CONTEXT_DELETE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Dispatches the long-press items. The items that start playback leave the switch with break
	 * and reach the play analytics event at the end; every other item returns straight away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
			
		int itemId = menuItem.getItemId();
		Intent intent;

		switch (itemId)
		{
			case CONTEXT_DOWNLOAD_AND_PLAY_ID:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, so the play intent built for this playlist and track is not merged
						// with another.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast40170.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						// break, not return, so a started download-and-play is logged as a play.
						// Without a playlist or item, the case returns without logging.
						break;
					}
				}
				return true;

			case CONTEXT_DOWNLOAD_ID:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CONTEXT_CANCEL_DOWNLOAD_ID:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Streams whatever the default play mode is; playWithMode still plays a downloaded
			// file from the cache.
			case CONTEXT_STREAM_ID:
                playWithMode(PlayerType.STREAM);
				break;

			case CONTEXT_PLAY_STOPPED_ID:
				playWithMode(playMode);
				break;

            // Pauses only when the service is on the shown track; pausePlayback checks the same
            // condition again.
            case CONTEXT_PAUSE_ID:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_STOP_ID:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case CONTEXT_REWIND_ID:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case CONTEXT_DELETE_ID:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Reached only through the break cases above; the returned title is not used here.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast40170");
		return true;
	}

	/**
	 * Stops the blinker before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handles a relaunch of this activity with a new intent. The intent is kept for later
	 * getIntent calls, the manager's last playlist replaces the current one only when it exists,
	 * and the track is loaded only when TRACK_INDEX is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist possiblePlaylist = Podcast40170_PlaylistManager.getLastPlaylist();
			
			if (possiblePlaylist != null)
			{
				playlist = possiblePlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	/**
	 * Adds the item unless one with the same id already exists, so the menu holds each id at most
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, titleId);
		}
	}

	/**
	 * Starts playback of the shown track. Local files and assets are played directly. A remote
	 * item is played from the cache if downloaded, streamed when the mode is STREAM, or otherwise
	 * handed to the cache service to download with autoplay. Live streams do nothing. Before any
	 * of this, a bound service is given this playlist and marked active.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The same player type value that the bind intent and the PLAY extras carry.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Play media/file
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					// The seek bar value is in milliseconds. It becomes SEEK_TO and the saved
					// position, so playback resumes where the bar stands.
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (item.isLiveStream()) {
					// Playback/download not available
				}
				else if (item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							// Already downloaded
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							// Shows STREAMING only when the service is already streaming this
							// file, otherwise PLAYING. The service's getCurrentItem is read
							// whenever the service is bound.
							CacheItem.CacheState cacheState = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							setStatusState(cacheState);
							startAndBind(intent);
						}
						else if (playerType == PlayerType.STREAM) {
							// Streams the remote uri directly; the cache state is not changed to
							// downloading.
							Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							// The reverse of the downloaded case: PLAYING only if the service
							// already plays this file from a local copy, otherwise STREAMING.
							CacheItem.CacheState cacheState = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							setStatusState(cacheState);
							startAndBind(intent);
						}
						else {
							// Not downloaded - check if we can download it
							if (canDownload(item.uri)) {
								// Reached only when canDownload allows it, so the state is none of
								// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									// Downloads go to external storage, so they are refused with a
									// toast when it is unavailable.
									if (StorageUtils.isExternalStorageAvailable()) {
										int position = getSeekPosition();
										audioCacheService.setProgress(item.uri, position);
										// true asks the cache service to play once the download
										// completes. A false result means the download could not
										// start, and a toast says so.
										boolean result = audioCacheService.download(uri, true);
										if (!result){
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
							else {
								// The file is queued, downloading, downloaded or playing
							}
						}
					}
					else {
						// Cache service not available
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

    /**
     * Starts the service so playback outlives the binding, then binds if not yet bound. The seek
     * bar is then set up in onServiceConnected, or right away when already bound.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            this.audioBindRequested = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Connection for AudioService. On connect it stores the instance and reconciles playlists. An
     * empty service gets this activity's list; a service holding the same list lends its instance;
     * a different list is replaced only while it is not preparing, playing or paused. Without its
     * own playlist, the activity adopts the service's list when that list was started from here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service. If that reference is already gone, the
			// connection is ignored and audioBound stays false.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
            audioBound = true;

        	// Update the seek bar in case playback started before we connected
            setupSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist - load ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same playlist as the service - use the service's instance
					playlist = servicePlaylist;
				}
				else {
					// Replace the service's playlist only if it isn't preparing, playing or paused
                    AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                    // Example: a service playing another list keeps it, while a stopped one is
                    // given this list, so the play button here starts this list.
                    if (playbackState != AudioService.PlaybackState.Preparing
                            && playbackState != AudioService.PlaybackState.Playing
                            && playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Menu items depend on the service's playlist, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// After the swap above, playlist may be the service's own instance, whose
					// current index tracks the service.
					if (playlist != null && playlist.getCurrentIndex() == trackIndex)
					{
						// Current track - check the state from the service
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                        	// Blink the time if the service has paused this same item
							AudioItem current = playlist.getCurrentItem();
							if (current != null && current.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
                        }
					}
				}

				// The adoption branch below therefore runs only when this activity had no
				// playlist.
				return;
			}

			// No playlist yet: take the one from the service if it was started from this activity
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null && servicePlaylist.size() > 0)
			{
				if (audioService.getPlayerType() == 2) {
					String className = Podcast40170_Episode.this.getClass().getName();

					// Only load the playlist/track if this is the same class as the one that started the service
					if (className.equals(servicePlaylist.activityClassName) ||
							className.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						// loadTrack then shows the track the service is currently on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service connection is lost; audioBindRequested is left set here and is
		// cleared in onStop.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it selects the cache files, then refreshes the
	 * status, the saved position and the download items for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Set before the null check below, so the flag is true even if the service reference
            // is gone.
            cacheBound = true;

			if (audioCacheService != null) {

                // Same two calls as onStart makes when the cache service is already bound, so both
                // paths leave it on the same files.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast40170_cache.dat");

				if (playlist != null) {					
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String uri = item.uri;
						refreshStatus(uri);

						// Restore the saved position unless this track is the service's current one
						boolean isCurrent = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

						// When the service is on this track, setupSeekBar applies the live
						// position instead of the saved one.
						if (!isCurrent) {
							restoreProgress(uri);
						}
					}

					// Menu visibility could not be settled until the cache service was known.
					updateDownloadMenuItems();
				}
			}
		}
		
		// Clearing the reference makes the download helpers report false and hide their items on
		// the next update.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * False for a null or empty uri, so an empty current file never matches.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
	}

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex. The receivers require a non-empty broadcast uri before comparing it with this
	 * value.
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
	 * Position in milliseconds, the unit of the seek bar; 0 when the bar is missing.
	 */
	private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
	}

	/**
	 * Used when the service pauses the shown track.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time visible after stopping, so the blinker cannot end on a hidden tick. It does
	 * nothing while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own description.
	 */
	private void setStatusState(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getDescription(this));
			}
		}
	}

	/**
	 * Shows free text such as buffering, byte progress or error messages in place of a state
	 * description.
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
	 * Works like onPrepareOptionsMenu, but changes only items whose visibility differs and
	 * rebuilds the menu once if any changed. Unlike that method, the cancel item here follows
	 * isDownloading, so a QUEUED file hides cancel.
	 */
	private void updateDownloadMenuItems() {
		boolean refreshActionBar = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(uri);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    refreshActionBar = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(uri);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshActionBar = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refreshActionBar = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
            	downloadItem.setVisible(false);
            	refreshActionBar = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            	cancelDownloadItem.setVisible(false);
            	refreshActionBar = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
            	refreshActionBar = true;
            }
		}
		if (refreshActionBar) {
            supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True unless the file is queued, downloading, downloaded or playing; false without a cache
	 * service. Example: STREAMING, PAUSED or NONE allow a download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Used for the cancel option in menus that are rebuilt in full.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Shows the item at the given index: title, position, date, description and artist, then
	 * status, progress, menus and playback state. An index with no item leaves the screen and
	 * trackIndex as they were.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Set before the steps below, since getCurrentFile and the state checks read it.
		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String dateText = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				// Parsed dates are shown as an abbreviated span relative to now, with minutes as
				// the smallest unit.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				// A date that cannot be parsed is shown as given.
				dateText = item.date;
			}
		}
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // One-based for display: index 0 of a 12-item list shows as 1 of 12.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(trackInfo);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		// A null description shows the no_description text instead of leaving the view blank.
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}

			descriptionText.setText(description);
		}

		String artist = item.artist;

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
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

		// The status line and the download bar follow the cache state of the new item.
		String uri = item.uri;
		refreshStatus(uri);

        // Only hide the download progress when this item isn't downloading
        boolean isDownloading = getCacheState(uri) ==  CacheItem.CacheState.DOWNLOADING;
        if (!isDownloading) {
			hideDownloadProgress();
		}

		// Reset the timer and times
		if (item.duration > 0) {
			// Example: a duration of 125 seconds gives a seek bar max of 125000 ms. Items without
			// a positive duration keep the previous max and total time.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000); // duration is in seconds
			}
		}

        // Restores the saved position once the maximum is set. syncWithService below may replace
        // it with the live position when this is the playing track.
        resetProgress();
        restoreProgress(uri);

		// Order matters here: the go-to item and download items are set first, then
		// syncWithService may replace the restored position with the live one.
		updateGotoTrackItem();
		updateDownloadMenuItems();
		syncWithService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
	}

	/**
	 * Brings the buttons, blinking, seek bar and status in line with the service for the shown
	 * track; without a bound service nothing changes. When the service is on another track, play
	 * is shown and blinking stops.
	 */
	private void syncWithService() {
		if (audioService == null) return;

		// Show play or pause depending on whether the service is playing this track
		final boolean ourTrack = isCurrentTrackPlaying();
		setPlayPauseVisible(audioService.isPlaying() && ourTrack);
		if (!ourTrack) {
			stopBlinking();
			return;
		}

        // Each state maps to a status: Playing shows the cache state or PLAYING, Paused blinks and
        // shows PAUSED, Stopped shows the saved position, and Preparing shows buffering for remote
        // items that are not downloaded.
        AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
            setStatusState(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			// A stopped track goes back to its saved position rather than the service's.
			resetProgress();
			restoreProgress(getCurrentFile());
			stopBlinking();
            setStatusState(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
							// Already downloaded
						}
						else {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the bar and time to zero; restoreProgress usually follows to apply a saved position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * A saved position of 0 or less leaves the bar unchanged, which is why callers reset first.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Shows the cache state as is, including NONE; nothing changes without the cache service.
	 */
	private void refreshStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getState(uri);
			setStatusState(cacheState);
		}
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		}
		else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * True when the service holds this playlist, whatever track or state it is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's own current index, whereas isCurrentTrackPlaying uses the
	 * service's index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Shows go-to only while the service holds this playlist and the playlist's current index is a
	 * different track, rebuilding the menu when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets up the seek bar. When the service is prepared on this track, the bar takes the
	 * service's duration and live position and polling starts; otherwise it shows the saved cache
	 * position. Each call installs a fresh change listener and sets the play/pause buttons.
	 */
	private void setupSeekBar() {
        // Looks the bar up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                // The service's duration is in milliseconds, the unit the bar uses throughout.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0
                        ? TimeFormatter.formatMillis(duration)
                        : "0:00");

                // Polling starts only while playing; progressUpdater posts itself again one second
                // later for as long as playback continues.
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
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

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int seekToPosition, boolean fromUser) {
					// Only user drags act here. Progress set by the code itself has fromUser
					// false, so it neither seeks nor saves.
					if (fromUser && audioService != null) {
						boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						// Seeks the service only when it is on the shown track; otherwise the drag
						// just moves the saved start point.
						if (isCurrentTrackPlaying) {
							audioService.seekTo(seekToPosition);
						}
						setCurrentTime(TimeFormatter.formatMillis(seekToPosition));
						if (audioCacheService != null) {
							// The position is saved for the shown file even when the service is on
							// another track, so a later play starts from here.
							audioCacheService.setProgress(getCurrentFile(), seekToPosition);
						}
					}
				}
			});

            // Reached only while the service is bound; otherwise the buttons keep their state.
            setPlayPauseVisible(audioService.isPlaying() && samePlaylist && isCurrentTrack);
        }
	}

	private void setTotalTime(String timeString) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeString);
		}
	}

	/**
	 * Refreshes the bar from the service once a second. It stops rescheduling when playback is not
	 * running, when the service is unbound, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null) return;
			if (audioService == null) return;

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					int currentTime = audioService.getPosition();
					// A position of 0 or less shows as 0:00.
					if (currentTime > 0) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatMillis(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// A paused service gets one last update but no further posts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
	}

	/**
	 * true shows pause and hides play. The buttons area also gets the matching click handler, so a
	 * tap on it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible(boolean setToPause) {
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
            buttonsView.setOnClickListener(setToPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
			playButton.setVisibility(setToPause ? View.GONE : View.VISIBLE);
		}
        if (pauseButton != null) {
            pauseButton.setVisibility(setToPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Pauses only if the service is on the shown track of this playlist. The cache state is set to
	 * PAUSED before the pause intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
		}
	}

	/**
	 * Handles playback broadcasts. STATE_CHANGED updates the controls only for player type 2, this
	 * playlist's current item and the shown track; otherwise it resets them to play.
	 * POSITION_CHANGED moves the bar for the shown file and saves the position. TRACK_CHANGED
	 * follows the service to a new index.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// The playlist's current index must equal trackIndex, and the broadcast item must
				// match the playlist's current item.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
                    // valueOf throws for a name that is not a PlaybackState, and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                    // Stays null for Preparing, so that state either leaves the status line alone
                    // or shows buffering.
                    CacheItem.CacheState status = null;
                    if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlinking();

						status = getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						status = CacheItem.CacheState.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						status = getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
										// Already downloaded
									} else {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
							}
						}
					}

					if (status != null) {
						setStatusState(status);
					}

					// The go-to item depends on which track is playing, so it is refreshed when
					// playback starts.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing){
						updateGotoTrackItem();
					}
				}
				else {
					// Any other STATE_CHANGED, including one for another player type or track,
					// resets the bar, the buttons and the blinking.
					resetProgress();
					setPlayPauseVisible(false);
					stopBlinking();
				}
			}
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if(isCurrentFile(uri)) {
					int currentTime = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.formatMillis(currentTime));
					}

					if (audioCacheService != null) {
						// Saving each reported position lets the track resume from it after the
						// screen or service restarts.
						audioCacheService.setProgress(uri, currentTime);
					}
				}
			}
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now playing text
			}
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Loads the new index only when it differs and the service holds this playlist, so
				// the screen follows the service through this list.
				int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying()) {
                    loadTrack(index);
                }
			}
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Shows an error only while the service is bound; the broadcast is not checked
				// against the shown file.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
			    }
			}
		}
	}

    /**
     * Handles file downloader broadcasts for the shown file. Progress updates the status text and
     * the bar; cancel and error hide the bar; every handled event refreshes the download menu
     * items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown, so only the downloaded bytes
                    // are shown and the bar is left as it is.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts go through toProgressUnits before being cast to int for the
                        // ProgressBar.
                        int currentSize = TimeFormatter.toProgressUnits(progress);
                        int totalSize = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax((int) (totalSize));
                            downloadProgress.setProgress((int) (currentSize));
                            // The bar hides itself once the downloaded units reach the total.
                            downloadProgress.setVisibility(currentSize < totalSize ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown in full; otherwise the generic ERROR
                        // description is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

	/**
	 * Handles cache service broadcasts that name the shown file, plus LOADED for either of the two
	 * cache files this activity selects. Each refreshes the status line or the download menu
	 * items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// These match the file names passed to setCurrentFile and
				// loadCacheFileIfNotMarked.
				if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast40170_cache.dat"))) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null) {
						// -1 marks that the audio service is not on this track. In that case only the
						// DOWNLOADED state is stored and the saved position is left alone.
						int currentTime = -1;
						// isCurrentTrackPlaying being true implies a bound service, which
						// getPosition below needs.
						if (isCurrentTrackPlaying()) {
							currentTime = audioService.getPosition();
						}

						if (currentTime != -1) {
							audioCacheService.setProgressAndState(uri, currentTime, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// After 4500 ms, the temporary deleted message gives way to the current
						// state: playing or paused from the service first, otherwise the cache
						// state.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) setStatusState(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused()) setStatusState(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null) setStatusState(audioCacheService.getState(getCurrentFile()));
								}
								else {
									if (audioCacheService != null) setStatusState(audioCacheService.getState(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// The toast shows right away, while the status line keeps the deleted text
					// until the delayed update.
					Toast.makeText(Podcast40170_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (statusName != null) {
							// valueOf throws for a name that is not a CacheState.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							setStatusState(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

}
