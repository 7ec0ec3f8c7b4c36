/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. onStart fetches the playlist, shows the track at
 * trackIndex, binds the audio and cache services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so service
 * references and receivers are only live between those two calls. Service callbacks, receivers and
 * menu handlers all feed a small set of helpers (showCacheStatus, updateMenuItems, updateSeekBar,
 * updatePlayPauseButtons, blinking) that repaint the controls. Most decisions compare this
 * screen's playlist and trackIndex with the player's playlist and current index, to tell whether
 * the player's state belongs to the track shown here.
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1617131424_1eb07b235c_Episode extends MivorioActivity {

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the
	 * "material" parent can be reached from this screen.
	 */
	private static MivorioActivity.ParentChecker m_themeChecker = new MivorioActivity.ParentChecker();

	/** Whether to show download options. */
	private static final boolean downloadsEnabled = true;

	/** Context menu item ids. */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	/**
	 * Ids 11 to 19 are added by addMenuItemIfAbsent in onCreateContextMenu and matched in
	 * onContextItemSelected; any other id falls through to the superclass handler.
	 */
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Playlist whose item at trackIndex is shown. It stays null until onStart or onNewIntent gets
	 * one from the playlist manager, and onServiceConnected may swap it for the player's own
	 * instance so both sides then share one object. Every helper checks it for null first.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to name the analytics category.
	 */
	int categoryId = -1;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
	 * the item from the menu.
	 */
	private boolean showShare = true;
	/**
	 * Starts as STREAM and is overwritten in every onStart from PodcastPreferences; the Play
	 * button and the Play context item pass it to startPlayback.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Bound to the pause button and, while pause is shown, to buttonsView; pausePlayback does
	 * nothing unless the player is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Bound to the play button and, while play is shown, to buttonsView; starts playback in the
	 * preferred mode and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617131424_1eb07b235c");
		}
	}

	/**
	 * Activity title used for analytics, read from a string resource.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1617131424_1eb07b235c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent activity class names from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return m_themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set only when onToolbarSwatchReady gets a color other than -1; it is then painted behind the
	 * controls and the episode header.
	 */
	private int toolbarColor;

	/**
	 * Index of the shown track in playlist, or -1 when none is shown. Only showTrack sets it, and
	 * only for an index the playlist can resolve. onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	/** Handler for posting delayed tasks. */
	private final Handler handler = new Handler();

	/**
	 * The bind flags pair up: *BindPending is set when bindService is issued and *Connected when
	 * the callback arrives. onStart skips binding if either is set, and onStop unbinds if either
	 * is set and then clears both, so each bind gets exactly one unbind.
	 */
	private boolean serviceConnected;
	private boolean serviceBindPending;
	private boolean cacheConnected;
	private boolean cacheBindPending;

	/**
	 * Accent used for the play and pause icons and the time, status, track and date texts;
	 * applyAccentColor replaces it.
	 */
	private int accentColor = -0x20000001;

	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Service instances taken from the binders; each is null whenever its connection is down, so
	 * every use is preceded by a null check or by a helper that makes one.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why updateGotoItem,
	 * updateMenuItems and onPrepareOptionsMenu each check them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Lazily looked-up views. onStop clears statusText and seekBar, so the next start looks them
	 * up again.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible;

	/**
	 * Play and pause are never both visible; updatePlayPauseButtons toggles them and swaps the
	 * click listener on buttonsView to match.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/** Listener for a Play-button click. */
	private Podcast_1617131424_1eb07b235c_Episode.PlayClickListener playClickListener = new Podcast_1617131424_1eb07b235c_Episode.PlayClickListener();
	/** Listener for a Pause-button click. */
	private Podcast_1617131424_1eb07b235c_Episode.PauseClickListener pauseClickListener = new Podcast_1617131424_1eb07b235c_Episode.PauseClickListener();

	/** A simple blinker for the current time field. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()	{

		// Each tick applies blinkVisible and then flips it; starting from false the first tick
		// hides the current time and the next shows it. It does nothing until currentTimeText has
		// been looked up.
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}
			);

	/**
	 * A toolbarColor of -1 leaves the backgrounds alone. The accent is applied either way, and
	 * applyAccentColor treats -1 as "use the theme's color".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout;

			// Both layouts are optional; a missing view is skipped rather than failing.
			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}
		applyAccentColor(accentColor);
	}

	/**
	 * Lazily finds the seek bar and caches it; it returns null if the layout has none, so callers
	 * must check before using the seekBar field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache service's state for file unless it is NONE or the service is unbound, in
	 * which case fallback is returned. For example, a DOWNLOADED file gives DOWNLOADED, while an
	 * untracked file with fallback PLAYING gives PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState fallback)
	{
		CacheState state = CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getState(file);

		return (state != CacheState.NONE ? state : fallback);
	}

	/**
	 * -1 asks for the theme default: the color is taken from the toolbar_theme attribute. If that
	 * attribute does not resolve (id 0), the field keeps its previous value. The chosen color is
	 * then set as an SRC_IN filter on the play and pause icons and as the text color of five text
	 * views, each skipped if absent.
	 */
	private void applyAccentColor(int accentColor)
	{
		if (accentColor == -1)
		{
			// Revert to default
			int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attributeId != 0)
			{
				accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attributeId));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv;
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.accentColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(this.accentColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.accentColor);
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(this.accentColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(this.accentColor);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// If the binder's reference yields no service, the method returns before
			// serviceConnected is set; serviceBindPending stays true, so onStop still unbinds.
			audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
			if (audioService == null)
				return;

			serviceConnected = true;

			// Run as soon as the service is known, so the seek bar and buttons show its live
			// position and state.
			updateSeekBar();

			if (playlist != null)
			{
				// Share the playlist
				Playlist playerPlaylist = audioService.getPlaylist();
				// There are three cases. If the player has no tracks, it takes this playlist. If
				// it holds an equal playlist, this screen adopts the player's instance, so the
				// player's index changes are seen here. If it holds another playlist that is not
				// preparing, playing or paused, it is replaced. A busy foreign playlist is left
				// alone.
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this class sends with every play intent and
					// checks for in broadcasts and in the else branch below.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(playerPlaylist))
				{
					playlist = playerPlaylist;
				}
				else if (playerPlaylist.playbackState != PlaybackState.Preparing &&
						playerPlaylist.playbackState != PlaybackState.Playing &&
						playerPlaylist.playbackState != PlaybackState.Paused)	{
					// The player holds another playlist that is not in use
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can recompute the goto item
				// with the service now available.
				supportInvalidateOptionsMenu();

				// If the player's current track is the one shown here and playback is paused, reflect the paused state
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem track = playlist.getCurrentItem();
					AudioItem loaded = audioService.getCurrentItem();
					if (track != null && track.isSameAs(loaded))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// Pick up the player's playlist if it belongs to this screen
				Playlist playerPlaylist = audioService.getPlaylist();
				// With no playlist of its own, this screen adopts the player's playlist, but only
				// when it is non-empty, was set with player type 2, and names this class either
				// exactly or through its ownerName. The player's current track is then shown.
				if (playerPlaylist != null && playerPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String currentActivity = getClass().getName();
					if (currentActivity.equals(playerPlaylist.activityClassName) || currentActivity.contains(playerPlaylist.ownerName))
					{
						playlist = playerPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference so no helper calls into a service that is gone.
		public final void onServiceDisconnected(ComponentName componentname) {
			serviceConnected = false;
			audioService = null;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// cacheConnected is set even when the reference yields null; every use below and
			// elsewhere still checks cacheService.
			cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
			cacheConnected = true;

			if (cacheService != null)
			{
				// Selects the shared cache file and then loads this podcast's own cache file if it
				// is not already marked; onStart repeats the same pair when the service is already
				// connected.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1617131424_1eb07b235c_cache.dat");

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						refreshStatus(track.uri);
						// Saved progress is restored only when the player is not on this track;
						// otherwise the live position set by updateSeekBar is kept.
						boolean isActive = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (!(isActive))
							restoreProgress(track.uri);
					}
					updateMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentname) {
			cacheConnected = false;
			cacheService = null;
		}

	};

	/**
	 * Adds the item only when its id is not already in the menu, so overlapping conditions never
	 * produce duplicate entries.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1617131424_1eb07b235c_activity_title);

		// Inflate the music controls
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// Each control is registered for a context menu, so a long press opens onCreateContextMenu
		// with the download, stream and playback options.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only once, while categoryId still holds its initial -1.
		if (categoryId == -1) categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1617131424_1eb07b235c");

		// Restores the index saved under "Track"; onStart then shows that track once the playlist
		// is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			// Restore
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}

		// Try to restore from the launching intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int restoredTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1617131424_1eb07b235c_PlaylistManager.getCurrentPlaylist();
				showTrack(restoredTrack);
			}
		}

		// Load advertisement
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Places a banner in contentAdLayout; onDelayedAdLoad repeats this.
		AdLoader.loadBanner(this, contentAdLayout);

		// Use the music stream for volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme's accent until onToolbarSwatchReady supplies one.
		applyAccentColor(-1);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }

	@Override
	public void onDestroy() {
		// Stops the blinker before teardown so its runnable no longer toggles the current-time
		// view.
		stopBlinking();
		super.onDestroy();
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
	public void onNewIntent(Intent intent) {
		if (intent != null)	{
			// Replacing the stored intent matters because onStart reads TRACK_INDEX from getIntent
			// when no track is shown yet.
			setIntent(intent);

			// Playlist
			Playlist thePlaylist = Podcast_1617131424_1eb07b235c_PlaylistManager.getCurrentPlaylist();
			// The manager's current playlist replaces the one held here only when it is non-null.
			if (thePlaylist != null) playlist = thePlaylist;

			// Select selected item (sent via activity intent)
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the intent named no track, so the shown track is kept.
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" and read back in onCreate; -1 is saved when no track is shown.
		outState.putInt("Track", trackIndex);
	}

	/** Handles audio service broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Reacts to four player broadcasts: state changes, position ticks, track changes and
		 * errors. Each one updates only this screen's views and the cached progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem trackMinded = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				// If the playlist is the one used here and matches the current index, update UI to match the playback state
				if (playerType == 2 && playlist != null && trackMinded != null
						&& playlist.getCurrentIndex() == trackIndex && trackMinded.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the exact name of a PlaybackState constant for
					// valueOf to accept it.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// While playing, a file known to the cache shows its cache state, such as
						// DOWNLOADED; an unknown file shows PLAYING.
						showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING));
						updateGotoItem();
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						// On stop the seek bar and time go back to zero and the time blinks again;
						// cache state, if known, replaces STOPPED.
						resetProgress();
						startBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						// "Buffering" is shown only for a remote track that is not in the cache;
						// local or downloaded tracks keep their current status text.
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				else
				{
					// Show that our playlist isn't active by resetting the view
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Only position ticks for the shown track's URI are applied. Each one also saves
				// the position to the cache service, so the track resumes there when it is shown
				// again.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Show the progress
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null)
						cacheService.setProgress(file, position);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Show the new track
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				// The player moved to another track of the shared playlist, so this screen follows
				// it; ticks for an unrelated playlist are ignored.
				if (newTrackIndex != trackIndex && isPlaylistActive()) showTrack(newTrackIndex);
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}

	}

	/** Handles file downloader broadcasts. */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Reacts to downloader progress, cancellation and error broadcasts. Each branch first
		 * checks that FROM_URI is the shown track's URI; an empty URI never matches, which matters
		 * because getCurrentUrl returns "" when no track is shown.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					long received = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// With an unknown total (0), only the received size is shown and the progress
					// bar is left untouched.
					if (total > 0)	{
						setStatusMessage(TimeFormatter.formatProgress(context, received, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update the progress bar
						int recvKb = TimeFormatter.toProgressUnits(received);
						int totalKb = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)	{
							// Show download progress
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(recvKb);
							downloadProgress.setVisibility(recvKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else	{
						setStatusMessage(TimeFormatter.formatBytes(context, received, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download progress can change which menu items apply, such as Cancel, so they
					// are recomputed on every tick.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))	{
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))	{
					// Error status
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty error text from the sender is shown in the error_message format;
					// otherwise the generic ERROR description is shown.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}

	/** Handles audio cache service broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Reacts to cache service broadcasts about loading, downloading, completion, deletion,
		 * cancellation, errors and status changes, each filtered to the shown track's URI or to
		 * this screen's cache files.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// A load of either cache file used here can change which tracks count as
				// downloaded, so the menu items are recomputed.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1617131424_1eb07b235c_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))  {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			}	else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// Marks the file DOWNLOADED and, when the player is on this track, stores its
					// current position with it. Otherwise position stays -1 and only the state is
					// set.
					if (cacheService != null && playlist != null) {
						int position = -1;
						// isPlayingCurrentTrack checks that audioService is non-null, so reading
						// the position here is guarded.
						if (isPlayingCurrentTrack()) {
							position = audioService.getPosition();
						}
						if (position != -1)	{
							cacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// Show after a delay
					if (handler != null) {
						// The "deleted" message stays for 4500 ms and is then replaced by the live
						// state: PLAYING or PAUSED from the player if it is bound, otherwise the
						// cache state. The toast below shows at once.
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getState(getCurrentUrl()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getState(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}
								, 4500);
					}
					Toast.makeText(Podcast_1617131424_1eb07b235c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// Error status
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Change status
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// The STATUS extra must be the exact name of a CacheState constant; a missing
				// extra leaves the display unchanged.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusName != null) {
						CacheState state = CacheState.valueOf(statusName);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}

	}

	/**
	 * True only for a non-empty name equal to the shown track's URI, so the "" returned when no
	 * track is shown never matches.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl()));
	}

	/**
	 * Compares only the playlist's own current index with the shown track; it does not check which
	 * playlist the player holds.
	 */
	private boolean isCurrentTrack()	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the player holds an equal playlist and its current index is the shown track; it
	 * does not tell whether the player is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack()	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * True when the player holds a playlist equal to this screen's, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Seek bar progress is in milliseconds (showTrack sets the max to duration × 1000), so a 90 s
	 * position returns 90000; it returns 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * URI of the shown track, or "" when there is no playlist or trackIndex does not resolve.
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
	 * NONE is assumed when the cache service is unbound, so this returns false then.
	 */
	private boolean isQueuedOrDownloading(String file) {
		CacheState status = CacheState.NONE;
		if (cacheService != null)
			status = cacheService.getState(file);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	private CacheState getCacheStatus(String file) {
		return (cacheService != null ? cacheService.getState(file) : CacheState.NONE);
	}

	private boolean isDownloading(String file) {
		return (cacheService != null && cacheService.getState(file) == CacheState.DOWNLOADING);
	}

	/**
	 * Download is allowed only with a bound cache service and a state outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING; for example CANCELLED or ERROR allow a retry.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null)
			return false;
		CacheState status = cacheService.getState(file);
		return (status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING);
	}

	private void updateGotoItem()
	{
		// The menu is invalidated only when visibility actually changes, so repeated calls during
		// playback stay cheap.
		if (gotoTrackItem != null)	{
			// Reveal "Goto current track" only if:
			//  1. There is a player
			//  2. A track is shown
			//  3. Our playlist is the player's playlist
			//  4. We're not on the player's current track
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (isVisible != shouldShow)	{
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Recomputes Download, Cancel and Delete visibility and invalidates the menu only if something
     * changed. Without a cache service or playlist all three are hidden. Here Cancel shows only
     * while DOWNLOADING; onPrepareOptionsMenu also shows it for QUEUED and sets visibility again
     * whenever the menu is prepared.
     */
    private void updateMenuItems() {
		boolean refresh = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentUrl();
			AudioItem info = playlist.getItem(trackIndex);
			// Only remote tracks not yet in the cache count as downloadable; Delete, by contrast,
			// depends only on whether the file is cached.
			boolean downloadable = (info != null && info.isRemote() && !cacheService.isDownloaded(currentFile));
			if (downloadItem != null)	{
				boolean wasVisible = downloadItem.isVisible();
				boolean showDownload = (downloadable && canDownload(currentFile));
				if (wasVisible != showDownload)	{
					downloadItem.setVisible(showDownload);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null)	{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = (downloadable && isDownloading(currentFile));
				if (wasVisible != showCancelDownload) {
					cancelDownloadItem.setVisible(showCancelDownload);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean showDelete = (cacheService.isDownloaded(getCurrentUrl()));
				if (wasVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					refresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}

		if (refresh)
			supportInvalidateOptionsMenu();
	}

	/**
	 * showPause true shows Pause and routes taps on buttonsView to pause; false does the reverse.
	 * The views are looked up lazily because this may run before onCreate has found them.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// Swap the click handlers
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// After the header is set, the items depend on the track. A local or cached track gets
		// Play, Pause and Stop according to the player. A remote, uncached track gets Download,
		// Cancel, Stream, Pause and Stop. Rewind and Delete are added in both cases. With no cache
		// service or playlist, only the header is set.
		if (menu == null) return;

		// Set header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			// A missing track, a non-remote track or an already-cached file are all treated as
			// playable without downloading.
			if (track == null || !track.isRemote() || cacheService.isDownloaded(getCurrentUrl()))	{
				// Play/pause/stop
				if (audioService == null)	{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				} else {
					// Play is offered unless the player is currently playing this track; Pause
					// only while it is playing this track; Stop while it is playing or paused on
					// this track.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Downloadable file that is not in the cache yet
				if (downloadsEnabled && canDownload(getCurrentUrl()))	{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				// Stream
				CacheState state = CacheState.NONE;
				boolean showStream = false;
				String currentFile = getCurrentUrl();
				if (cacheService != null)
				{
					state = cacheService.getState(currentFile);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					showStream = (state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED);
				}
				if (showStream)	{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			// Rewind needs a seek bar that is past position 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			if (cacheService.isDownloaded(getCurrentUrl()))
				addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case CONTEXT_MENU_STREAM: {
				startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617131424_1eb07b235c");
				return true;
			}
			// A fresh request code from RequestCodes.next is used for the PendingIntent that
			// reopens this track. With the cache service bound, the download starts directly;
			// otherwise a DOWNLOAD intent with AUTOPLAY and that PendingIntent starts the service.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						int notificationId = RequestCodes.next();
						PendingIntent notificationIntent = Podcast_1617131424_1eb07b235c.buildPlayPendingIntent(this, playlist, trackIndex, track.title, notificationId);
						if (cacheService != null)	{
							cacheService.startDownload(getCurrentUrl(), false, true, notificationIntent);
						} else {
							i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
							i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", notificationIntent);
							startService(i);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617131424_1eb07b235c");
					}
				}
				return true;
			}
			// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false starts the
			// service instead.
			case CONTEXT_MENU_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				}	else {
					i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the item does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case CONTEXT_MENU_PAUSE: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			// Stop goes through a STOP intent to the audio service and only when the player holds
			// this playlist.
			case CONTEXT_MENU_STOP: {
				if (isPlaylistActive()) {
					i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}
			// Seeks the player to 0 and saves 0 for the playlist's current item, which may differ
			// from the shown track. The seek bar is reset only when the player is on the shown
			// track.
			case CONTEXT_MENU_REWIND: {
				// Rewind playback
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null)
							cacheService.setProgress(currentTrack.uri, 0);
					}
					// Reset the seekbar
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// Without a bound cache service, a DELETE intent starts the service to remove the
			// file.
			case CONTEXT_MENU_DELETE: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(i);
				}
				return true;
			}
			// Plays in the preferred mode read in onStart, the same path as the Play button.
			case CONTEXT_MENU_PLAY: {
				// Start service
				startPlayback(playMode);
                getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1617131424_1eb07b235c");
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later updates can toggle
	 * them without a menu lookup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShare set, the share item is always shown as a toolbar action with the share
		// icon.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			// Shows the track the shared playlist points at; -1 means it has none, and a toast
			// explains that.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else	{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Same STOP path as the context menu, only when the player holds this playlist.
			case R.id.stop: {
				if (isPlaylistActive())	{
					i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}
			// Same rewind steps as the context menu: the player seeks to 0, 0 is saved for the
			// playlist's current item, and the bar is reset if it is the shown track.
			case R.id.rewind: {
				// Rewind playback
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null)
							cacheService.setProgress(currentTrack.uri, 0);
					}
					// Reset the seekbar
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// Same download path as the context menu's Download item, without autoplay.
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
					startService(i);
				}
				return true;
			}
			// Builds "title (artist, album, date) uri", keeping only the non-empty parts. For
			// example, artist "A", album "B" and no date give "Ep (A, B) uri". A date that
			// DateParser cannot parse is left out, so a track with only such a date gives "Ep ()
			// uri".
			case R.id.share: {
				String message = "";
				// Falls back to the activity title when there is no playlist; with a playlist but
				// an unresolved track, message stays "" and that is shared.
				String shareText = getTitle().toString();
				// Share title, artist, album and date
				if (playlist != null)	{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)	{
						String title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						message = title;
						if (hasArtist || hasAlbum || hasDate)	{
							message += " (";
							// Artist + album
							if (hasArtist)	{
								message += artist;
								if (hasAlbum)
									message += ", " + album;
								if (hasDate)	{
									Date theDate = DateParser.parse(date);
									if (theDate != null)	{
										message += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								message += album;
								if (hasDate)	{
									Date theDate = DateParser.parse(date);
									if (theDate != null)	{
										message += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate)	{
								Date theDate = DateParser.parse(date);
								if (theDate != null)	{
									message += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						// Add the track URL
						message += " " + track.uri;
					}
					shareText = message;
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND intent.
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(i);
				return true;
			}
			case R.id.preferences: {
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs whenever the menu is about to show, so visibility is recomputed from current state here
	 * rather than relying on the incremental updates elsewhere.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)	{

		if (gotoTrackItem != null)	{
			// Show Goto Current Track only if:
			//  1. There is a playlist engaged
			//  2. The current playlist is the player's playlist
			//  3. There is a current track index in the current playlist
			//  4. We're not on the player's current track
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Goto is shown only when the player holds this playlist and its current index is
				// set and differs from the shown track.
				gotoTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
			}	else	{
				gotoTrackItem.setVisible(false);
			}
		}

		// Downloads are switched on by the downloadsEnabled constant; without the cache service or
		// a playlist, all download items are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentUrl();
			AudioItem info = playlist.getItem(trackIndex);

			boolean downloadable = (info != null && info.isRemote() && !cacheService.isDownloaded(currentFile));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Every start re-reads the playlist and play mode, binds both services when they are not
	 * already bound or pending, and registers the receivers that onStop removed.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Playlist
		if (playlist == null) playlist = Podcast_1617131424_1eb07b235c_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// A known trackIndex, from the saved state or an earlier showTrack, is shown again;
			// otherwise the launching intent's TRACK_INDEX is used.
			if (trackIndex != -1)	{
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// This local variable shadows the field; showTrack sets the field only if the
					// index resolves.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here with BIND_AUTO_CREATE, not started; playback
		// intents start it later through startAndBindAudio.
		if ((!serviceConnected && !(serviceBindPending))) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheConnected && !cacheBindPending)	{
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
		} else	{
			if (cacheConnected && cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast_1617131424_1eb07b235c_cache.dat");
			}
		}

		// Prepare the audio receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Brings the seek bar up to date right away if the audio service is still bound.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the cache upon exiting
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbinds even when only a bind is pending, matching every bindService from onStart or
		// startAndBindAudio, then clears the reference.
		if (serviceConnected || serviceBindPending) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		if (cacheConnected || cacheBindPending) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Release the broadcast receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks these views up again instead of reusing stale
		// references.
		statusText = null;
		seekBar = null;
	}

	/** Shows the specified track. */
	private void showTrack(int trackIndex) {
		// An index the playlist cannot resolve changes nothing, not even trackIndex.
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)	{
				// Keep current track
				this.trackIndex = trackIndex;
				String title = track.title;
				String description = track.description;
				String date = "";
				if (track.date != null && track.date.length() > 0)	{
					Date d = DateParser.parse(track.date);
					Date now = new Date();
					if (d != null)	{
						// Shows a parsed date relative to now, rounded to minutes with abbreviated
						// units; an unparsable date is shown as the raw text.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else	{
						date = track.date;
					}
				}

				// Set title
				TextView titleTV;
				titleTV = (TextView)findViewById(R.id.title_text);
				if (titleTV != null) {
					titleTV.setText(title);
				}

				// Show the track number
				TextView trackTV;
				trackTV = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position is shown 1-based, so index 2 in a 10-track playlist is passed
					// as 3 and 10.
					String trackStr = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
					if (trackTV != null)	{
						trackTV.setText(trackStr);
						trackTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTV != null) {
						trackTV.setVisibility(View.GONE);
					}
				}

				// Show the date
				TextView dateTV;
				dateTV = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTV != null) {
						dateTV.setText(date);
						dateTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTV != null) {
						dateTV.setVisibility(View.GONE);
					}
				}

				// Show the desc
				TextView descTV = (TextView)findViewById(R.id.description_text);
				if (descTV != null) {
					// A null description shows the no_description text; an empty one is shown as
					// it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					// Show description
					descTV.setText(description);
				}

				TextView artistHeadingTV = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTV = (TextView)findViewById(R.id.artist_text);
				// The artist heading, divider line and text are shown or hidden together.
				if (track.artist != null && track.artist.length() > 0) {
					if (artistHeadingTV != null) {
						artistHeadingTV.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTV != null) {
						artistTV.setText(track.artist);
						artistTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTV != null) {
						artistHeadingTV.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTV != null) {
						artistTV.setVisibility(View.GONE);
					}
				}

				refreshStatus(track.uri);

				// The download bar stays visible only while this track is downloading.
				if (getCacheStatus(track.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Show the full time
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null)
						seekBar.setMax(track.duration * 1000);
				}

				// Clears the previous track's position first, then shows this track's saved
				// position, if any.
				resetProgress();
				restoreProgress(track.uri);

				// Update controls
				updateGotoItem();
				updateMenuItems();
				// Play/pause, blinking and status are finally matched to the player's state for
				// this track.
				syncWithService();

				// Track event
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows the cache state of fileName; nothing changes when the cache service is unbound.
	 */
	private void refreshStatus(String fileName) {
		if (cacheService != null) {
			// Retrieve track status
			CacheState cacheStatus = cacheService.getState(fileName);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * Only a saved position above 0 is applied, so after resetProgress a track with no saved
	 * position stays at 0:00.
	 */
	private void restoreProgress(String fileName) {
		if (cacheService != null) {
			// Show progress
			int seek = cacheService.getProgress(fileName);
			if (seek > 0 && getSeekBar() != null) {
				seekBar.setProgress(seek);
				setCurrentTime(TimeFormatter.formatMillis(seek));
			}
		}
	}

	/**
	 * Finds the seek bar if needed, sets it to 0 and the current time to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Hides the download progress bar, looking it up lazily.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)	{
			// Hide download progress
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setCurrentTime(String time)	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time)	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setStatusMessage(String message) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its own description.
	 */
	private void showCacheStatus(CacheState status)	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)	{
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}

	/**
	 * Needs currentTimeText to be looked up already, and makes the time visible when blinking
	 * starts.
	 */
	private void startBlinking()	{
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()	{
		if (blinker != null) {
			blinker.stop();
		}
	}

	/** Updates the controls to reflect the audio service's playback state. */
	private void syncWithService() {
		// Determine state
		if (audioService != null && !isPlayingCurrentTrack()) {
			// The player is on another track or playlist, so this track shows Play with a blinking
			// time.
			updatePlayPauseButtons(false);
			startBlinking();
		} else if (audioService != null) {
			// The player is on this track, so the controls mirror its state; Stopped also restores
			// the saved position and blinks, and Preparing shows buffering for an uncached remote
			// track.
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				CacheState state = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
				showCacheStatus(state);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				showCacheStatus(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				restoreProgress(getCurrentUrl());
				startBlinking();
				CacheState state = resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED);
				showCacheStatus(state);
			} else if (playbackState == PlaybackState.Preparing)	{
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again each time. When the player is prepared on this track it shows
	 * the live position and duration in milliseconds and starts the one-second progressUpdater if
	 * playing; otherwise it shows the position saved in the cache, or 0. Nothing happens without a
	 * seek bar or a bound audio service.
	 */
	private void updateSeekBar()	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)	{
			boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			// Player
			if (audioService.isPrepared() && isActive)	{
				seekBar.setMax(audioService.getDuration());
				String time = "0:00";
				// Show the progress
				int progress = 0;
				progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					time = TimeFormatter.formatMillis(progress);
				} else	{
					progress = 0;
					seekBar.setProgress(progress);
					time = "0:00";
				}
				setCurrentTime(time);
				// Show the duration
				int duration = audioService.getDuration();
				time = "0:00";
				if (duration > 0)	{
					time = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(time);

				// Starts the one-second refresh loop; progressUpdater reposts itself while the
				// player keeps playing.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				// Show saved progress, if any
				if (cacheService != null && track != null)	{
					int seek = cacheService.getProgress(track.uri);
					if (seek > 0) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.formatMillis(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}	else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on each call. User drags always update the time and the
			// saved progress of the shown track, but seek the player only when it is on this
			// track, so a later Play starts from the dragged position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null)	{
						boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						// Seek
						if (isActive)	{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null)	{
							cacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only if the player is playing and is on this track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack());
		}
	}

	/** Updates the seek bar and current time every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the bar and time for the shown track while the player is playing or paused,
		// and posts itself again after 1000 ms only while it is still playing, so pausing ends the
		// loop.
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				// Show the progress
				if (isActive)	{
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}
			;

	private void startPlayback(PlayerType playerType) {

		// Nothing happens without a playlist or when trackIndex is outside it.
		if (playlist != null && playlist.isValidIndex(trackIndex))	{

			// The playlist is handed to a bound service first, so the TRACK_INDEX in the PLAY
			// intent refers to this same list.
			if (audioService != null)	{
				// Synced with playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)	{
				String finalUrl = item.uri;

				// Local or cached file
				if (item.isLocalFile() || item.isAsset())	{
					Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seek = getSeekPosition();
					i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seek);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seek);
					showCacheStatus(CacheState.PLAYING);
					startAndBindAudio(i);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null)	{
						boolean isDownloaded = cacheService.isDownloaded(finalUrl);
						if (isDownloaded)	{
							Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
							int seek = getSeekPosition();
							i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seek);
							cacheService.setProgress(item.uri, seek);
							// STREAMING is shown only if the bound player is already on this file
							// and streaming it; otherwise PLAYING.
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBindAudio(i);
						} else {
							if (playerType == PlayerType.STREAM)	{
								Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seek = getSeekPosition();
								i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seek);
								cacheService.setProgress(item.uri, seek);
								// PLAYING is shown only if the bound player is already on this
								// file and playing a local copy; otherwise STREAMING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBindAudio(i);
							} else {
								// Download and play
								if (canDownload(finalUrl))	{
									if (finalUrl != null && finalUrl.length() > 0)	{
										if (StorageUtils.isExternalStorageAvailable())	{
											cacheService.setProgress(item.uri, getSeekPosition());
											boolean started = cacheService.download(finalUrl, true);
											if (!started)
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// No cache service
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the player holds this playlist and is on the shown track. The cache state
	 * is set to PAUSED before the PAUSE intent goes to the audio service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null)
				cacheService.setState(getCurrentUrl(), CacheState.PAUSED);
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

	/**
	 * Starts the service with the given intent and binds only when no connection exists yet; an
	 * existing connection just refreshes the seek bar.
	 */
	private void startAndBindAudio(Intent i) {
		startService(i);
		if (!serviceConnected) {
			serviceBindPending = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}	else {
			updateSeekBar();
		}
	}

	/**
	 * After the superclass step, a banner is loaded into the same contentAdLayout used by
	 * onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

}
