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
 * Detail screen for one podcast episode, picked by playlist and trackIndex. It binds AudioService
 * and AudioCacheService in onStart and unbinds them in onStop. While visible, it keeps controls,
 * status and menus in step through local broadcasts.
 */
public class Podcast35813_Episode extends MivorioActivity
{
    // Context Menu:
    private static final int CONTEXT_MENU_BASE_ID = 10; // Base id for this context menu
    /**
     * Context menu ids run from CONTEXT_MENU_BASE_ID + 1 to + 9, that is 11 to 19.
     * onContextItemSelected switches on these values.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = CONTEXT_MENU_BASE_ID + 1;
    private static final int CONTEXT_MENU_DOWNLOAD = CONTEXT_MENU_BASE_ID + 2;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = CONTEXT_MENU_BASE_ID + 3;
    private static final int CONTEXT_MENU_PLAY_STREAMING = CONTEXT_MENU_BASE_ID + 4;
    private static final int CONTEXT_MENU_PLAY = CONTEXT_MENU_BASE_ID + 5;
    private static final int CONTEXT_MENU_PAUSE = CONTEXT_MENU_BASE_ID + 6;
    private static final int CONTEXT_MENU_STOP = CONTEXT_MENU_BASE_ID + 7;
    private static final int CONTEXT_MENU_REWIND = CONTEXT_MENU_BASE_ID + 8;
    private static final int CONTEXT_MENU_DELETE_FILE = CONTEXT_MENU_BASE_ID + 9;

    // Player type id used by the audio service for podcast playback:
    private static final int PLAYER_TYPE_PODCAST = 2;

    // Menu Items:
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	// Handler for UI updates:
	private final Handler handler = new Handler();

	// Whether downloads are enabled:
	private static boolean downloadEnabled = true;

	private boolean showShareItem = true;

    // toolbar color and accent color:
    private int toolbarColor;
    /**
     * Accent used until applyToolbarColor first runs.
     */
    private int accentColor = 0xdfffffff;

    // Id of this podcast within the app:
    int podcastId = -1;

    /**
     * One checker is shared by all instances of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast35813_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int darkVibrantColor)
    {
        // 0xffffffff serves in this class as the "no colour" marker. With that value the controls
        // and header keep their layout background.
        if (defaultColor != 0xffffffff)
        {
            toolbarColor = defaultColor;

            // Modify music_controls background:
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }

            // Modify episode_header background:
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }

        // The accent is applied even when defaultColor was rejected; the marker value makes it
        // fall back to the theme.
        applyToolbarColor(darkVibrantColor);
    }

    /**
     * Searches for accented items and applies accent color to them.
     * @param accentColorMaybe Accent color candidate. If not valid color, a value from theme is used.
     */
    private void applyToolbarColor(int accentColorMaybe)
    {
        // The theme is used for the marker value. If toolbar_theme does not resolve, accentColor
        // keeps its previous value.
        if (accentColorMaybe == 0xffffffff)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                android.content.res.Resources.Theme style = ThemeUtils.resolveTheme(this, resId);
                accentColor = ThemeUtils.extractColor(style);
            }
        }
        else
        {
            accentColor = accentColorMaybe;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(accentColor);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(accentColor);

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(accentColor);

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(accentColor);
    }

	// Player Type:
	private PlayerType playerType = PlayerType.STREAM;

	// Playlist information:
	private Playlist playlist; // The playlist to be played (the supplied playlist for this episode)
	/**
	 * -1 means no track loaded. The value is saved as "Track" and read back in onCreate.
	 */
	private int trackIndex = -1; // INDEX of this episode (within playlist)

	// Binding stuff for AudioService:
	private ServiceConnection audioServiceConnection; // Connection for AudioService connection
	/**
	 * Pending and bound flags together stop duplicate bind calls; onStop resets both.
	 */
	private boolean audioBindPending; // Whether binding is underway to AudioService
	private boolean serviceBound; // True if AudioService is bound
	private AudioService audioService; // Reference to bound Audio Service
	private AudioServiceReceiver audioServiceReceiver; // Receiver for broadcast updates from AudioService

	// Receiver for broadcast updates from the file downloader:
	private FileDownloaderReceiver downloaderReceiver;

	// Binding stuff for AudioCacheService:
	private ServiceConnection cacheServiceConnection; // Connection for CacheService connection
	private boolean cacheBindPending; // Whether binding is underway to CacheService
	private boolean cacheServiceBound; // True if AudioCacheService is bound
	private AudioCacheService cacheService; // Reference to bound AudioCacheService
	private AudioCacheServiceReceiver cacheReceiver; // Receiver for broadcast updates from AudioCacheService

	// Views:
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;

	private LocalBroadcastManager broadcastManager;

	private boolean blinkVisible;

	// Blinker thread used to blink current playback time when in "preparing" state:
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each tick flips visibility, so the current time flashes. The flag does not
				// change while the time view is not found.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    private SeekBar getSeekBar()
    {
        // Lookup is lazy because onStop clears seekBar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The cache state wins unless it is NONE or the service is unbound. A DOWNLOADED file
     * therefore shows DOWNLOADED rather than the default PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null)
            state = cacheService.getState(file);
        if (state != CacheItem.CacheState.NONE)
            return state;
        return defaultState;
    }

	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast35813");
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// =========================================================================================== //
	//                               L I F E C Y C L E   E V E N T S                               //
	// =========================================================================================== //

    /* (non-Javadoc)
         * @see com.mivorio.dev5592.app130677.MivorioActivity#onCreate(android.os.Bundle)
         */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35813_activity_title);

		audioServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service. Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                if (audioService == null)
                    return;

                // Signal service is now bound and available:
                serviceBound = true;

                // Init control safe is possible:
                updateSeekBar();

                // With an episode playlist set, the service's own playlist instance is adopted
                // when it is the same list. Then the current index and state seen here are the
                // ones the service is changing.
                if (playlist != null)
                {
                    // If service is already playing my playlist, try to continue from there:
                    Playlist aPlaylist = audioService.getPlaylist();
                    if (aPlaylist != null && aPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(aPlaylist))
                        {
                            // Service playlist is same for my playlist, use it:
                            playlist = aPlaylist;
                        }
                        else
                        {
                            // If service is playing, don't set new playlist:
                            AudioService.PlaybackState state = aPlaylist.playbackState;
                            // A different playlist replaces the service's only while the service
                            // is not Preparing, Playing or Paused. This screen never takes over
                            // audio that is already running for another list.
                            if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused)
                            {
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE_PODCAST;
                            }
                        }
                    }
                    else
                    {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();

                    // If the service is paused on this very item, the current time stops blinking
                    // so the paused position reads steadily.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        AudioService.PlaybackState state = audioService.state;
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                AudioItem audioServiceItem = audioService.getCurrentItem();
                                if (currentItem.isSameAs(audioServiceItem))
									stopBlink();
                            }
                        }
                    }
                }
                else
                {
                    // If service is already playing in our playlist, activate it:
                    Playlist aPlaylist = audioService.getPlaylist();
                    // Without a playlist of its own, the screen attaches to the service's
                    // playlist. This happens only when the service is in podcast mode and the
                    // playlist was made for this class, by exact class name or by classNamePart.
                    if (aPlaylist != null && aPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST)
                    {
                        String className = Podcast35813_Episode.this.getClass().getName();
                        if (className.equals(aPlaylist.activityClassName) || className.contains(aPlaylist.ownerName))
                        {
                            playlist = aPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
                audioService = null;
            }
        };

		cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service. Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                // The bound flag is set even when no service came back; later code still checks
                // cacheService for null.
                cacheServiceBound = true;

                // Update info from cacheService, if available:
                if (cacheService != null)
                {
                    // Init cache file:
                    cacheService.setCurrentFile("audio_cache.dat");
                    // Both cache files are selected again in onStart when the service is already
                    // bound. The cache service therefore points at this podcast's files every time
                    // the screen becomes visible.
                    cacheService.loadCacheFileIfNotMarked("Podcast35813_cache.dat");

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Saved progress is restored unless the service is on this same track of
                        // the same playlist. In that case updateSeekBar has already shown the live
                        // position, and restoring would move the bar back.
                        boolean needRestore = true;
                        if (item != null)
                        {
                            updateStatus(item.uri);

                            if (audioService != null)
                            {
                                Playlist aPlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(aPlaylist))
                                {
                                    int trIndex = audioService.currentTrackIndex;
                                    if (trIndex == trackIndex)
                                        needRestore = false;
                                }
                            }

                            if (needRestore)
                                restoreSavedProgress(item.uri);
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

		// NO_ID keeps the root id given in episode_controls. If inflation yields no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the button row opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The id is looked up once per instance.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast35813");
		}

        // The track is reloaded here only when a playlist is already set. Otherwise onStart loads
        // the restored index.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            // Get index from intent. We must have it in intent extras:
            Intent checkIntent = getIntent();
            if (checkIntent != null)
            {
				// This local hides the field. loadTrack sets the field only when the index has an
				// item.
				int trackIndex = checkIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast35813_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
            }
        }

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Configure hardware buttons to set music volume:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Apply custom colors (go to the theme):
        applyToolbarColor(0xffffffff);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev5592.app130677.MivorioActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Items are added only when the cache service is bound and a playlist is set. Otherwise
		// the menu has just its header.
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile()))
			{
				// Not downloaded yet, add download option to context menu (if it is not already running):
				if (downloadEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				String currentFile = getCurrentFile();
				boolean showStream = true;
				CacheItem.CacheState state = getCacheStatus(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING
						|| state == CacheItem.CacheState.PAUSED)
					showStream = false;
				if (showStream) addMenuItem(menu, CONTEXT_MENU_PLAY_STREAMING, R.string.audio_context_menu_stream);

				if (isCurrentPlaying() && audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				// Not playing:
				if (!isCurrentPlaying() || !audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				// 'play' is shown always when audio service is present (even if playing, but not from my file):
				if (!isCurrentPlaying() || !audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				if (isCurrentPlaying() && audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() ||audioService.isPaused())) addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only once the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

			if (cacheService.isDownloaded(getCurrentFile())) addMenuItem(menu, CONTEXT_MENU_DELETE_FILE, R.string.audio_context_menu_delete);
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev5592.app130677.MivorioActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		Intent intent;

		switch (menuitem.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Media is downloadable, not loaded yet and not busy downloading specific file.
						int requestId = RequestCodes.next();
						// Each download-and-play gets a fresh request code. Its PendingIntent is
						// then separate from earlier ones instead of matching and reusing them.
						PendingIntent intentToPlayOnDownload = Podcast35813.pendingPlayIntent(this, playlist, trackIndex, item.title, requestId);
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFile(), false, true, intentToPlayOnDownload);
						}
						else
						{
							// Without a bound cache service the same request goes to
							// AudioCacheService as a started-service intent, with the file and
							// autoplay extras.
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intentToPlayOnDownload);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast35813");
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			case CONTEXT_MENU_PLAY_STREAMING:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast35813");
				break;
			case CONTEXT_MENU_PLAY:
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast35813");
				break;
			case CONTEXT_MENU_PAUSE:
				if (isCurrentPlaying()) pausePlayback();
				break;
			case CONTEXT_MENU_STOP:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case CONTEXT_MENU_REWIND:
				if (isPlaylistPlaying())
				{
					// The service is rewound and the stored progress set to 0. The seek bar and
					// time are reset only when the shown track is the one playing.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null) cacheService.setProgress(item.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_FILE:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				// Ids outside this menu go to the base class, so those ids must not overlap 11 to
				// 19.
				return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// The current playlist is kept when the manager has none. An intent without
			// TRACK_INDEX leaves the shown track as it is.
			Playlist playlist = Podcast35813_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	/* Handles menu item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent sendIntent;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track:
			{
				int gotoIndex = -1;
				if (playlist != null)
				{
					gotoIndex = playlist.getCurrentIndex();
					if (gotoIndex != -1) loadTrack(gotoIndex);
					else 
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
			{
				// Preferences presented as internal preference activity:
				sendIntent = new Intent(this, PodcastPreferences.class);
				startActivity(sendIntent);
				return true;
			}
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.share:
			{
				// Get currently playing track:
				String currentTrack = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					// Desired playlist is in use, get trackIndex:
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String trackTitle = currentItem.title;
						String author = currentItem.artist;
						String source = currentItem.album;
						String pubDate = currentItem.date;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasSource = (source != null) && (source.length() > 0);
						boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

						if (hasAuthor || hasSource || hasDate)
						{
							trackTitle += " ("; 
							if (hasAuthor)
							{
								trackTitle += author;
								if (hasSource) trackTitle += ", " + source;
								if (hasDate)
								{
									Date itemDate = DateParser.parse(pubDate);
									if (itemDate != null)
									{
										trackTitle += ", ";
										trackTitle = trackTitle + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasSource)
							{
								trackTitle += source;
								if (hasDate)
								{
									Date itemDate = DateParser.parse(pubDate);
									if (itemDate != null)
									{
										trackTitle += ", ";
										trackTitle = trackTitle + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date itemDate = DateParser.parse(pubDate);
								if (itemDate != null)
								{
									trackTitle = trackTitle + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						currentTrack = trackTitle + " " + currentItem.uri;
					}
					title = currentTrack;
				}

				sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
				return true;
			}
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called when the activity is about to become invisible.
	 * 			
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Called every time the menu is to be displayed to allow for context-sensitive modifications.
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean canShowGoto = false;
			int gotoIndex = -1;
			if (playlist != null && audioService != null)
			{				
				// "Go to current" is shown only when the service holds the same playlist, its
				// current index is known, and that index differs from the shown track.
				canShowGoto = playlist.isSamePlaylist(audioService.getPlaylist()); 
				gotoIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(canShowGoto && gotoIndex != -1 && gotoIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download actions apply only to downloadable items not yet in the cache.
			boolean enableDownloads = (item != null && item.isRemote() && !cacheService.isDownloaded(currentFile));

			if (downloadItem != null)
			{
				downloadItem.setVisible(enableDownloads && canDownload(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(enableDownloads && isQueuedOrDownloading(currentFile));					
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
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

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outData)
	{
		super.onSaveInstanceState(outData);

		outData.putInt("Track", trackIndex);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the manager only when none is set yet.
		if (playlist == null)
		{
			playlist = Podcast35813_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// We have playlist. See if we have trackIndex loaded:
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent checkIntent = getIntent();
				if (checkIntent != null)
				{
					int trackIndex = checkIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Get default play mode:
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Initiate binding to audio service:
		Intent audioServiceIntent;
		// The pending flag stops a second bindService while one is still outstanding. Both flags
		// are cleared in onStop once the service has been bound, so the next onStart binds again.
		if (!serviceBound && !audioBindPending)
		{
			audioBindPending = true;
			audioServiceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. Downloads can go on while the screen is hidden. BIND_IMPORTANT asks the
			// system to treat the binding as important to this client.
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			// Change current file to ours:
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast35813_cache.dat");
		}

		// Register the receiver for broadcast intents from AudioService:
		if (audioServiceReceiver == null)
		{
			// Receivers are registered here and removed in onStop, so updates arrive only while
			// the screen is visible. The null check stops a double registration.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the receiver for broadcast intents from the file downloader:
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register the receiver for broadcast intents from AudioCacheService:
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
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
				
		// Save cache:
		AudioCacheService.requestSaveCache(this, cacheService);

		if (serviceBound || audioBindPending)
		{
			// Unbinding clears the pending flag too, so the next onStart binds afresh.
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindPending)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These might no longer be valid:
		statusText = null;
		seekBar = null;
	}

	// =========================================================================================== //
	//                                         C U S T O M                                         //
	// =========================================================================================== //

	/**
	 * Adds menu item to context menu with specified id and resource id (for the title)
	 * 
	 * @param menu Context menu
	 * @param menuId Id of the menu item
	 * @param resourceId Title string resource id for the title
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int resourceId)
	{
		// An id already in the menu is not added again, so each action appears once even if more
		// than one branch asks for it.
		if (menu.findItem(menuId) == null) menu.add(0, menuId, 0,  resourceId);
	}
	
	/**
	 * Returns current audio track file.
	 * @return CurrentFile
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		// Returns an empty string when no track is loaded. isCurrentFile and the receivers reject
		// empty keys, so no broadcast ever matches then.
		return "";
	}	
	
	/**
	 * Sets the message display, without first checking it from state.
	 * @param state Downloading state
	 */
	private void setStatusText(CacheItem.CacheState state)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show no status text; every other state shows its label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getDescription(this));
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Fills in episode details
	 * @param index Index of the episode in playlist
	 */
	private void loadTrack(int index)
	{
		if (playlist == null) return;
		
		AudioItem item = playlist.getItem(index);
		// An index with no item leaves trackIndex and the display unchanged.
		if (item == null) return;
		
		this.trackIndex = index;

		String title = item.title;
		String desc = item.description;

		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date epDate = DateParser.parse(item.date);
			Date today = new Date();
			if (epDate != null)
				date = android.text.format.DateUtils.getRelativeTimeSpanString(epDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,  DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;
		}

		// Set title (if available):
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) 
			titleText.setText(title);

		// Set track indicator:
		TextView trackText = (android.widget.TextView) this.findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The shown number is 1-based. Index 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			final String trackIndicator = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackIndicator);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				trackText.setVisibility(View.GONE);
			}
		}

		// Optional date display:
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date == null || date.length() <= 0)
		{
			if (dateText != null) dateText.setVisibility(View.GONE);
		}
		else
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		// Set Description (if available):
		TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null)
			descText.setText(desc == null ? getString(R.string.no_description) : desc);

		// Optional author display:
		TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
		View authorLine = findViewById(R.id.artist_line);
		TextView authorText = (TextView) findViewById(R.id.artist_text);
		String author = item.artist;
		if (author != null && author.length() > 0)
		{
			if (authorHeading != null) authorHeading.setVisibility(View.VISIBLE);
			if (authorLine != null) authorLine.setVisibility(View.VISIBLE);
			if (authorText != null)
			{
				authorText.setText(author);
				authorText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (authorHeading != null) authorHeading.setVisibility(View.GONE);
			if (authorLine != null) authorLine.setVisibility(View.GONE);
			if (authorText != null) authorText.setVisibility(View.GONE);
		}

		// Update status and saved progress for this file:
		updateStatus(item.uri);
		// The download bar stays only while this file is actually downloading.
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// Update total time, if available (non-zero or set):
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			// durationSeconds is turned into the millisecond scale the seek bar uses. For example
			// 1800 s gives a max of 1,800,000. Past about 2,147,483 s the int product overflows.
			if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		resetProgress();
		restoreSavedProgress(item.uri);

		// Update goto item state:
		updateGotoItem();

		// Update menu items:
		updateMenuItems();
		updateControls();

		// Track activity:
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}
	
	/**
	 * Checks if specified file is currently downloading
	 * @param file File to be checked
	 * @return true if file is downloading
	 */
	private boolean isDownloading(String file)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) status = cacheService.getState(file);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * @return True if my playlist is the one playing.
	 */
	private boolean isPlaylistPlaying()
	{
		// Does my playlist match audio service playlist:
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Checks if our track is the current track of the playlist
	 * @return True if current episode is the playlist's current track
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * @param file File to be checked
	 * @return True if file is in download queue
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) status = cacheService.getState(file);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * @return True if current playlist and trackIndex are playing.
	 */
	private boolean isCurrentPlaying()
	{
		// Does my playlist match audio service playlist:
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Checks if specified file is current file.
	 * @param file File to be checked
	 * @return true if specified file is current file
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}
	

	/**
	 * Checks if specified track can be downloaded. 
	 * @return  True if track can be downloaded
	 */
	private boolean canDownload(String file)
	{
		if (cacheService == null) return false;
		
		CacheItem.CacheState status = cacheService.getState(file);
		// A file can be downloaded unless it is queued, downloading, downloaded or playing. This
		// is false when the cache service is unbound.
		return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Returns cache state of the specified file.
	 * @return Cache State
	 */
	private CacheItem.CacheState getCacheStatus(String file)
	{
		if (cacheService != null)
		{
			return cacheService.getState(file);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Attempts to start playback (with configured play mode)
	 */
	private void startPlayback(PlayerType playerType)
	{
		// Starts playback of the shown track. Nothing happens without a playlist or when
		// trackIndex is not a valid index. A remote item that is private or not downloadable also
		// gets no action.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		// The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra refers
		// to this list and not the one the service held before.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Live audio and local audio is always streamed:
		if (item.isLocalFile() || item.isLiveStream())
		{
			// Play streamed mode:
			Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

			// Save seekbar position regardless of play mode:
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            if (cacheService != null) cacheService.setProgress(item.uri, seekTo);

			setStatusText(CacheItem.CacheState.PLAYING);
			startAndBindService(playIntent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			// Internet audios can be local or streamed
			if (cacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else
			{
				// A downloaded file is always played, even when the default mode is streaming.
				if (cacheService.isDownloaded(item.uri))
				{
					// Policy: Play downloaded
					// Download is available, play them (but check if they are the same as us)
					Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					// Save seekbar position regardless of play mode:
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);

					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAndBindService(playIntent);
				}
				else if (playerType == PlayerType.STREAM)
				{
					// Play streamed mode:
					Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					// Save seekbar position regardless of play mode:
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);

					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAndBindService(playIntent);
				}
				else
				{
					// Play downloaded mode, but download not started yet.
					// If download is not underway, download:
					if (canDownload(item.uri) && item.uri != null && item.uri.length() > 0)
					{
						if (!StorageUtils.isExternalStorageAvailable())
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The position is stored before the download starts, so it stays with
							// the file's cache entry.
							cacheService.setProgress(item.uri, getSeekPosition());
							if (!cacheService.download(item.uri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts/creates the service and binds to it, should the service not be bound.
	 * 
	 * @param playIntent
	 *            Intent to be used
	 */
	private void startAndBindService(Intent playIntent)
	{
		// See if audio service is available:
		startService(playIntent);
		// The PLAY command goes through startService first, so the service gets it whether or not
		// it is bound yet. When not bound, the same intent is used to bind, and onServiceConnected
		// later syncs the controls.
		if (!serviceBound)
		{
			// Bind, and it will play automatically.
			audioBindPending = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Audio service available, it will start playback:
			updateSeekBar();
		}
	}

	/**
	 * Attempts to pause playback of my own track
	 */
	private void pausePlayback()
	{
		// Check if playlist is set and if our track is it:
		if (audioService == null || playlist == null) return;
		// Only this screen's own track is paused. The cache state is set to PAUSED before the
		// command so status updates show it.
		if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
		{
			// Set to pause updates:
			if (cacheService != null) cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);

			Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(playIntent);
		}
	}
	
	/**
	 * Resets the seek bar and the current time display.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Updates running audio info from audio service. If we are not the current track, initializes to 0 or from saved state.
	 */
	private void updateSeekBar()
	{
		// The seek bar is always looked up again here, replacing any cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		
		// Get state from service:
		boolean itsMine = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		// The live position and duration are used only when the service is prepared and is on this
		// playlist and track. Otherwise the bar shows the progress last stored for this file in
		// the cache, or 0.
		if (audioService.isPrepared() && itsMine)
		{
			// Player has content, and it is the same track as me:
			// Configure seekBar:
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// Configure total time:
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

			// Start updates (if we are updating):
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// Either not prepared or else another content. From cacheService, find current position and duration:
			AudioItem item = null;
			if (playlist != null) item = playlist.getItem(trackIndex);
			if (cacheService != null && item != null)
			{
				// Default progress and current time:
				int progress = cacheService.getProgress(item.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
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

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only set when user wants to change time:
				if (fromUser && audioService != null)
				{
					// If playing item from my playlist, allow seek position to change:
					boolean itsMine = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (itsMine)
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (cacheService != null) cacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// If user has selected to play my playlist, switch to pause button. Else play button:
		updatePlayPauseButtons(audioService.isPlaying() && itsMine);
	}

	/**
	 * Stops blinking the current playback time.
	 */
	private void stopBlink()
	{
		if (blinker != null) blinker.stop();
	}

	/**
	 * Starts a handler that updates time or state every second to notify user that we are still alive
	 */
	private void startBlink()
	{
		// Blinking needs the time view to be found already, via setCurrentTime; otherwise this
		// does nothing.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

    private void updatePlayPauseButtons(boolean playing)
    {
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

    private void updateMenuItems()
    {
        // The options menu is rebuilt only when some visibility really changed. This method runs
        // on every download progress broadcast.
        boolean invalidate = false;

        if (cacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enableDownloads = (item != null && item.isRemote() && !cacheService.isDownloaded(currentFile));

            if (downloadItem != null)
            {
                final boolean enableDownload = enableDownloads && canDownload(currentFile);
                if (downloadItem.isVisible() != enableDownload)
                {
                    downloadItem.setVisible(enableDownload);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                // Only DOWNLOADING counts here, so a QUEUED file does not turn the cancel item on
                // from this path.
                final boolean enableCancel = enableDownloads && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != enableCancel)
                {
                    cancelDownloadItem.setVisible(enableCancel);
                    invalidate = true;
                }
            }
            if (deleteItem != null)
            {
                final boolean enableDelete = cacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != enableDelete)
                {
                    deleteItem.setVisible(enableDelete);
                    invalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
	 * Updates running audio info from audio service.
	 * 
	 */
	private void updateControls()
	{
		// Without a bound audio service the controls keep their last look.
		if (audioService == null) return;

        final boolean ourTrack = isCurrentPlaying();
        updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
        if (!ourTrack) {
            stopBlink();
            return;
        }

        // Update status from playback state:
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			// Update seekBar if already playing it:
            updateSeekBar();
			startBlink();
            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatusText(cacheState);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			restoreSavedProgress(getCurrentFile());
			startBlink(); // Ensure current time is visible and is blinking
            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatusText(cacheState);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink(); // Ensure current time is visible and is blinking

			// If player is not ready for streaming, show "buffering..."
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					boolean downloaded = cacheService != null ? cacheService.isDownloaded(item.uri) : false;
					if (!downloaded)
					{
						String message = getString(R.string.buffering);
						setStatusMessage(message);
					}
				}
			}
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			// The item and the menu are changed only when the visibility differs from the current
			// one.
			boolean isVisible = gotoCurrentTrackItem.isVisible();

			if (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
				)
			{
				boolean toBeVisible = (playlist != null && !isCurrentTrack());
				if (isVisible != toBeVisible)
				{
					gotoCurrentTrackItem.setVisible(toBeVisible);
					supportInvalidateOptionsMenu();
				}
			}
			else
			{
				if (isVisible)
				{
					gotoCurrentTrackItem.setVisible(false);
					supportInvalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Interval of progressUpdater in seconds; it is multiplied by 1000 for postDelayed.
	 */
	private static final int UPDATE_EVERY_SECONDS = 1;

	// Runnable for updating seekbar with elapsed time and progress.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater reposts itself only while the service is playing. Once paused or stopped
			// it runs a last time and ends, and updateSeekBar starts it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Check if audio service is playing our track:
				boolean itsMine = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (itsMine)
				{
					// Service is playing my current file:

					// Check current position:
					int progress = audioService.getPosition();
                    if (progress > 0)
                    {
                        // Update progress and position:
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                }

				// Signal to come again, if still playing:
				if (audioService != null && audioService.isPlaying()) seekBar.postDelayed(this, UPDATE_EVERY_SECONDS * 1000);
			}
		}
	};

	/**
	 * Returns current seek position, or 0 if not available. 
	 * @return Current seek position, or 0 if not available.
	 */
	private int getSeekPosition()
	{
		// Returns the seek bar position in milliseconds, or 0 when the bar is not in the layout.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);	
		}
	}

	private void setCurrentTime(String info)
	{
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(info);
	}

	private void setTotalTime(String info)
	{
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(info);
	}

	/**
	 * Update status text using specified file's cache status
	 * 
	 * @param file File whose status is shown
	 */
	private void updateStatus(String file)
	{
		if (cacheService != null) setStatusText(cacheService.getState(file));
	}

	/**
	 * Attempts to restore saved progress and set seekbar to that position
	 */
	private void restoreSavedProgress(String file)
	{
		// A stored progress of 0, or none at all, leaves the seek bar where it is.
		if (cacheService == null) return;
		
		int time = cacheService.getProgress(file);
		if (time > 0 && getSeekBar() != null)
		{
			seekBar.setProgress(time);
			setCurrentTime(TimeFormatter.formatMillis(time));
		}
	}

	/**
	 * The AudioServiceReceiver is used to update the progress and state based upon messages received from the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerValue = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                boolean updateControls = true;
                if (playerValue == PLAYER_TYPE_PODCAST && playlist != null && currentItem != null)
				{
					// The broadcast is taken as ours only when the podcast player reports the
					// playlist's current item and that item is the track on screen. Every other
					// change resets the controls below.
					if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                    {
                        // The change concerns our track:
                        updateControls = false;
                        // Enum.valueOf throws for a null or unknown name, so STATE_CHANGED must
                        // always carry a valid PlaybackState name.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                        CacheItem.CacheState cacheState;
                        if (state == AudioService.PlaybackState.Playing)
                        {
                            updateSeekBar();
                            startBlink();
                            cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        }
                        else if (state == AudioService.PlaybackState.Paused)
                        {
                            stopBlink();
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        else if (state == AudioService.PlaybackState.Stopped)
                        {
                            resetProgress();
                            startBlink(); // Ensure current time is visible and is blinking
                            cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        }
                        else if (state == AudioService.PlaybackState.Preparing)
                        {
                            startBlink(); // Ensure current time is visible and is blinking

                            // If player is not ready for streaming, show "buffering..."
                            if (playlist != null)
                            {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote())
                                {
                                    boolean downloaded = cacheService != null ? cacheService.isDownloaded(item.uri) : false;
                                    if (!downloaded)
                                    {
                                        String message = getString(R.string.buffering);
                                        setStatusMessage(message);
                                    }
                                }
                            }
                            // In Preparing the buffering message is left in place, so the status
                            // text is not overwritten. Any state other than the four handled
                            // returns without changing the status.
                            return;
                        }
                        else
                        {
							return;
						}
                        setStatusText(cacheState);

                        if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        {
                            // Enable "go to current"
                            updateGotoItem();
                        }
                    }
				}

                // A state change for another playlist or track puts this screen back to a stopped
                // look: progress 0, play button shown, time blinking.
                if (updateControls)
                {
                    // Not for our playlist, stop and reset controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				// Handle player position change.
				String fileKey = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Position updates are applied only for the file on screen. The position is also
				// stored as that file's progress.
				if (isCurrentFile(fileKey))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null)
					{
						// Set position for my own playlist:
						cacheService.setProgress(fileKey, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				// Handle player error.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
				int currentTrack = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// When the service moved to another index of this playlist, the screen follows it.
				// loadTrack leaves the display alone when the index has no item.
				if (currentTrack != trackIndex && isPlaylistPlaying())
					loadTrack(currentTrack);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

					// The bar is used only when the total size is known. Both byte counts go
					// through bytesToProgress to fit the int range of ProgressBar, and the bar
					// hides once progress reaches max. With an unknown total only the byte count
					// is shown.
					if (totalBytes > 0)
					{
						// Total size is known:
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));								
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * The AudioCacheServiceReceiver is used to update the status and menu items based upon messages received from the audio cache service.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only loads of this podcast's two cache files refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35813_cache.dat")))
					updateMenuItems();
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// If this is the file that is downloading, update status:
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// If this is the file that is downloaded, update status:
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null)
					{
						// This is -1 unless the bound service is playing or paused on this track. In
						// that case only the DOWNLOADED state is stored and the saved progress is kept.
						int seekPositionSeconds = isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
						if (seekPositionSeconds != -1)
						{
							// Assume it is playing from there:
							cacheService.setProgressAndState(fromUri, seekPositionSeconds, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);							
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// If this is the file that is deleted, update status:
					setStatusMessage(context.getString(R.string.status_deleted));
					// "Deleted" is shown for 4.5 seconds. After that the status comes back from
					// the player if it is playing or paused, and from the cache state otherwise.
					if (handler != null) handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Restore the status from the player, otherwise from the cache:
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheState.PLAYING);	
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null) setStatusText(cacheService.getState(getCurrentFile()));
									}
								}
								else
								{
									if (cacheService != null) setStatusText(cacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					Toast.makeText(Podcast35813_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (state != null)
						{
							// valueOf throws for a status name that is not a CacheState constant.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
							setStatusText(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
