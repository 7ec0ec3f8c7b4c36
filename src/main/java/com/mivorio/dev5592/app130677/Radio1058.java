/*
 * Runs a radio playlist screen. It builds the track list or has it loaded, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to AudioService as
 * intents, while a binding gives direct access for state queries. Radio1058_PlaylistManager does
 * the loading and expanding in the background and hands results back through its static current
 * playlist plus local broadcasts, which PlaylistManagerReceiver picks up. AudioServiceReceiver
 * turns playback broadcasts into button, title, seek bar and blink updates. The binding and the
 * three receivers are set up in onStart and undone in onStop. Track info, ringtone setting with
 * its permission round trips, sharing and cache actions hang off each row's context menu.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter and listener callback interfaces so that PlaylistAdapter can report row
 * taps to onItemClick and ask onCreateItemContextMenu to build row menus. onClick serves the
 * playback buttons that onCreate wires to this activity.
 */
public class Radio1058 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener,
		PlaylistListener.ItemClickListener,
		PlaylistListener.ContextMenuListener
{
	// Context menu groups
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * These values are menu group ids. onContextItemSelected switches on the group to pick the
	 * action, while the item id carries the list index of the row. The values must stay distinct
	 * from each other, or two actions would share one case.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_TRACK_AND_CACHE = 11;
	private static final int CONTEXT_MENU_PUT_TRACK_IN_CACHE = 12;
	private static final int CONTEXT_MENU_TAKE_TRACK_OUT_OF_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_ATTEMPTS = 18;
	private static final int CONTEXT_MENU_DELETE_TRACK_FROM_CACHE = 19;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog. onCreateDialog builds a progress dialog for DIALOG_GET_TRACK_INFO
	 * and the result dialog for DIALOG_TRACK_INFO. onPrepareDialog starts the fetch for the first
	 * and fills in the fields for the second.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Permission request groups
	private static final int MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_RINGTONE = 1;
	/**
	 * Each group value does three jobs: it is the request code given to requestPermissions, the
	 * key switched on in onRequestPermissionsResult, and the value kept in pendingPermissionGroup,
	 * where -1 means no request is pending. The values must differ from -1 and from each other.
	 */
	private static final int MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_NOTIFICATION = 2;
	private static final int MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_ALARM = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to recognise the
	 * return from that screen and resume the pending sound change.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// The ParentChecker helps manage the parent activities in the stack
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
	private static boolean firstLaunch = true;

	// Used to post work to the UI thread
	private final Handler handler = new Handler();

	// Used to send and receive local broadcasts between the activity and service
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field. The null check is what stops a second registration when
	 * onStart runs again without an onStop in between.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Track to play automatically, from the launching intent
	private int autoPlayTrack = -1;

	// Type of player to use when accessing files on the SD card or in
	// the app's assets
	private PlayerType playerMode = PlayerType.STREAM;

	// Default audio service objects
	private boolean serviceBound = false;
	/**
	 * cacheBound is set and cleared only by cacheServiceConnection. bindRequested is set just
	 * before bindService, so that onStart does not bind a second time while a connection is still
	 * pending. onStop unbinds when either serviceBound or bindRequested is true.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	// Audio service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs once the bind completes. It takes the AudioService instance out of the
		// ServiceBinder's reference, refreshes the controls, then reconciles playlists. If the
		// service already holds a non-empty playlist with the same identity, the activity adopts
		// the service's object so both share indexes and state. Otherwise the activity's playlist
		// is handed to the service. Any autoplay still waiting from onCreate is then carried out.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// audioService is non-null from here on, so updatePlaybackUi can restore the title,
			// time and play/pause buttons for a service that is already playing this list.
			updatePlaybackUi();

			// Blink if playback is paused
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// playlist is still null while the manager is loading or expanding it. In that case
			// this block is skipped, and PlaylistManagerReceiver later syncs the list with the
			// service and runs the autoplay step through refreshList.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// Example: the activity was recreated while the service kept playing this
					// station list. The freshly built list has the same identity, so the activity
					// swaps in the service's instance, which keeps the service's current index and
					// playback state, and points the adapter at it.
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						// Assigns the same player type value 3 that this activity uses on every
						// player-type assignment and extra.
						audioService.playerType = 3;
						audioService.setActive(false);

						// Update the list adapter
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				else
				{
					// The service holds no playlist or an empty one, so the activity's list
					// becomes the one the service will play.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setActive(false);
				}

				// The service counts as idle when it is stopped, or when it is paused on a
				// different playlist. Example: paused on this same list gives false, so the user's
				// paused track is not replaced. Paused on another list gives true, so autoplay may
				// start this one.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
					&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A track index from the launching intent takes priority over the plain
				// autoplay-on-start. Both flags are cleared even when the service was busy, so
				// autoplay is attempted once only.
				if (autoPlayTrack >= 0)
				{
					// Play the track requested by the launching intent
					if (serviceIdle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					// Start with the first track
					if (serviceIdle)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. The audioService reference itself stays until
			// onDestroy, so code that checks audioService for null can still reach the old
			// instance.
			serviceBound = false;
		}
	};

	// Audio cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Once connected, the cache service is given the two cache file names it works with.
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Radio1058_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The adapter's cache status source depends on the cache service, so it is dropped
			// when that service goes away.
			adapterSource = null;
		}
	};

	// Playlist
	private Playlist playlist;

	// UI helpers
	private boolean retainingConfig;

	private CacheStatusSource adapterSource;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources contain entries that need expanding. It decides between
	 * loading a saved JSON playlist and building the list directly from resources, and it is saved
	 * across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Builds an empty expander that carries only the playlist's metadata and publishes it through
	 * the manager's static setCurrentPlaylist. It then sends an EXPAND intent naming the four
	 * track resource arrays. setCurrentPlaylist must come before startService so that the manager
	 * finds the playlist when it starts. The expanded list comes back through
	 * PlaylistManagerReceiver's PLAYLIST_EXPANDED branch.
	 */
	private void expandPlaylist()
	{
		// Initiate expanding the playlist in the service.  It will
		// notify the activity when it's ready via a local broadcast.

		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio1058_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Radio1058/radio_playlist_85";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// getShuffleMode carries over the mode of the current list or of the service, so a refresh
		// keeps the user's shuffle setting. Repeat is forced to OFF here and again when results
		// arrive.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		// Set a unique ID for this playlist
		builder.detailActivityClassName = getClass().getName();

		// Save the playlist so we can pick it up when the service is ready
		Radio1058_PlaylistManager.setCurrentPlaylist(builder.build());

		// Tell the service where to get the playlist we're after
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio1058_track_files);
		// Only resource ids travel in the intent. The manager reads the titles, descriptions and
		// track types from resources itself.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio1058_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio1058_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio1058_track_types);

		// LOAD, SAVE and EXPAND all use the same file name. Because SAVE_AFTER_EXPANDING is true,
		// the expanded list is written where a later loadPlaylistFromFile will look for it.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1058_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the options menu is not created yet, this only records refreshInProgress, and
		// onCreateOptionsMenu starts the spinner later.
		startRefreshSpinner();
	}
	/**
	 * -1 means the accent color has not been resolved yet. onCreate fills it in once, and share
	 * text falls back to the app name built with it.
	 */
	int accentColor = -1;
	/**
	 * refreshMenuItem is null until onCreateOptionsMenu finds the refresh item, and stays null
	 * when needRefreshAction removed it. refreshInProgress records a spinner request that could
	 * not be shown yet. All three are restored from the saved state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * The preference file name is fixed, so the shuffle and repeat choices are stored apart from
	 * the activity's own getPreferences file, which holds the scroll position.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in priority order: the activity's playlist, then the bound service's
	 * mode, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		if (result == null)
		{
			// By default use tracks in sequential order
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Sets the mode on both the activity's list and the service's list, which may be the same
	 * object after onServiceConnected adopted it. It then persists the mode's enum name under
	 * PLAYLIST_MODE. commit writes synchronously on the calling thread.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			// Persist player data
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Repeat mode reaches the service through its setter, not through its playlist's field, and is
	 * then mirrored on the activity's list and stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(mode);

		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			// Persist player data
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Track info
	boolean showingTrackInfo;
	/**
	 * The track info fields are filled by showTrackInfo or ShowErrorRunnable and read by
	 * onPrepareDialog. onSaveInstanceState and onCreate carry them across recreation, so an open
	 * dialog shows the same text again after rotation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A non-null pendingItem means a track info fetch has started and not finished. It is saved as
	 * GettingTrackInfo, and onCreate treats a restored one as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so that cancelling the progress dialog or onDestroy can cancel the fetch.
	 */
	TrackInfoTask fetchTask;
	/**
	 * volatile guarantees that a write on one thread is seen by reads on another. The value is
	 * saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null
	 * and any non-null URI, the result is true, so onPrepareDialog fetches the live stream status
	 * instead of showing the empty result.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows the fetched track info.
	 *
	 * @param info AudioItem to use
	 * @param result stream status, if any
	 */
	void showTrackInfo(final AudioItem info, final DownloadResult result)
	{
		// Clearing these first marks the fetch as finished, so onSaveInstanceState stops saving
		// GettingTrackInfo and a rotation does not start the fetch again. The UI work below is
		// posted to handler, so it runs on the thread that created the activity whatever thread
		// delivers the result.
		fetchTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable() { @Override public void run() {
				// Remove the "loading" dialog
				removeDialog(DIALOG_GET_TRACK_INFO);

				String s;
				// The == test compares references, so only null or the very object returned by
				// DownloadResult.empty() takes the no-status branch. onPrepareDialog passes
				// exactly that call's result.
				if (result == null || result == DownloadResult.empty())
				{
					s = "";
					trackInfoTitle = info.title;
				}
				else
				{
					String lineSeparator = System.getProperty("line.separator");
					// Example: an item titled Jazz with the stream song title Tune gives Jazz, two
					// line separators, then Tune. An empty song title leaves just Jazz.
					trackInfoTitle = result.getSongTitle().length() > 0
						? info.title + lineSeparator + lineSeparator + result.getSongTitle()
						: info.title;
					// A non-zero status counts as online. The listener, peak, maximum and bitrate
					// lines follow, one per line separator.
					s = getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
						+ lineSeparator
						+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
						+ lineSeparator
						+ getString(R.string.metadata_peak_listeners,
							result.peakListeners)
						+ lineSeparator
						+ getString(R.string.metadata_max_listeners,
							result.maxListeners)
						+ lineSeparator
						+ getString(R.string.metadata_bitrate, result.bitrate);
				}

				// Artist, album and year are blanked so values left from an earlier dialog cannot
				// show. onPrepareDialog hides each row whose text is empty.
				trackInfoShoutcast = s;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = info.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(info.uri);
			} });
	}

	// Permission management for saving new sound files
	private int pendingPermissionGroup = -1;
	/**
	 * Both stay -1 when no permission request is outstanding. They are set before asking, then
	 * used and reset by onActivityResult or onRequestPermissionsResult, and reset whenever the
	 * user declines.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * Runtime write-settings permission exists only from API 23 (M). Older versions are treated as
	 * already allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * Asks for confirmation before sending the user to the system write-settings screen for this
	 * package. When the user returns, onActivityResult checks the permission again and resumes
	 * with setAudioAs. Cancel, back, or any other button clears the pending request.
	 */
	private void requestWriteSettings(int group, int itemId)
	{
		// Remember the request until the user has answered
		pendingPermissionGroup = group;
		pendingPermissionItem = itemId;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// showConfirmDialog gives the same listener to both buttons, so the button id
					// decides the outcome.
					switch (i)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// User tapped the OK button, show the system settings
							// screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS. The
	 * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist. onCreate passes 0 while the track info dialog is showing or being restored.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.action.LOAD", null,
			this, Radio1058_PlaylistManager.class);

		// Tell the service where to get the playlist we're after
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1058_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private Toast statusToast = null;
	/**
	 * Reuses one Toast, so quick repeated toggles replace the text on screen instead of queueing
	 * several toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		// Show toast
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Almost every method checks it for
	 * null, because playback requests can arrive before the bind completes.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;

	/**
	 * Colors the play, pause and stop icons and the title and time text. -1 means no swatch color
	 * was given, so the primary color comes from the toolbar_theme attribute. If that attribute
	 * does not resolve, primaryColor keeps its previous value.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0)
			{
				android.content.res.Resources.Theme toolbarThemeContext =
					ThemeUtils.resolveTheme(this, toolbarThemeResourceId);
				primaryColor = ThemeUtils.extractColor(toolbarThemeContext);
			}
		}
		else
			primaryColor = swatchColor;

		// secondaryColor starts equal to primary and is replaced only when the toolbar theme
		// resolves.
		secondaryColor = primaryColor;

		int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this,
			R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0)
		{
			android.content.res.Resources.Theme toolbarThemeContext =
				ThemeUtils.resolveTheme(this, toolbarThemeResourceId);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeContext,
				primaryColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) button.setColorFilter(primaryColor,
			PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) button.setColorFilter(primaryColor,
			PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		button = (ImageView) findViewById(R.id.stop);
		if (button != null) button.setColorFilter(primaryColor,
			PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Non-null only after cacheServiceConnection connects. Cache actions fall back to sending
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current blinkVisible value and then flips it, so the time view
		// alternates between visible and invisible. stopBlinking forces it back to visible, so it
		// is not left hidden halfway through a blink.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Cancelled and cleared in onStop so a background sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The last text given to setTrackTitle, kept even when no view exists. It is saved as
	 * StatusText, and the receivers compare it with the no_track string so that message is not
	 * blanked.
	 */
	private String statusText;

	/**
	 * Default tint values that hold until applyToolbarTheme assigns colors from the theme or the
	 * swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Ringtone management
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Formats title, details and URI for sharing. Example: title Song, artist A, no album, year
	 * 1999 on a remote item with URI U gives Song (A, 1999) U. With an empty title the text is the
	 * URI alone. A null item passes an empty string. The listening_to format string wraps the
	 * result in each case.
	 */
	private String buildNowPlayingText(AudioItem info)
	{
		String listeningTo = "";
		if (info != null)
		{
			String s = info.title;
			if (s != null && s.length() > 0)
			{
				String artist = info.artist;
				String album = info.album;
				String year = info.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details inside the parentheses are joined by a comma and a space in the order
				// artist, album, year, skipping any that are empty.
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum) s += ", " + album;
						if (hasYear) s += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							s += album;
							if (hasYear) s += ", " + year;
						}
						else if (hasYear)
							s += year;
					}

					s += ")";
				}

				// Only remote items append their URI, so shared text for bundled files does not
				// expose local paths.
				if (info.isRemote())
				{
					if (s.length() > 0) s += " ";
					s += info.uri;
				}
			}
			else
			{
				String uri = info.uri;
				if (uri != null && uri.length() > 0)
					s = info.uri;
				else
					s = "";
			}

			listeningTo = s;
		}

		listeningTo = getString(R.string.listening_to, listeningTo);

		return listeningTo;
	}

	/**
	 * Saves the request first, because the permission result comes back asynchronously and
	 * onRequestPermissionsResult needs the group and item. Without storage permission it shows a
	 * rationale dialog or asks directly, using the group as the request code. With permission it
	 * maps the group to a RingtoneManager type and acts at once.
	 */
	private void setAudioAs(int group, int itemId)
	{
		// Remember the request until the permission is granted
		pendingPermissionGroup = group;
		pendingPermissionItem = itemId;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// User tapped the OK button, show the system permissions
									// dialog
									ActivityCompat.requestPermissions(Radio1058.this,
										new String[]
											{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionGroup);
									break;
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
						}
					}
				);
			}
			else
			{
				// Request the permission. The result will be received in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					group);
			}
		}
		else
		{
			// Permission is granted. Continue the action.
			switch (group)
			{
				case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_RINGTONE:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_NOTIFICATION:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_ALARM:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Runs its checks in order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a phone radio when the type is ringtone. Each failure shows its own toast.
	 * On success SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back with the broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int itemId, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = ! playlist.isValidIndex(itemId)
					? null
					: playlist.getItem(itemId);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Radio1058.this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Radio1058.this, getString(
								R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio1058.this,
						SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					Toast.makeText(Radio1058.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio1058.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Tell the user the external storage must be mounted for this
			// to work.
			Toast.makeText(Radio1058.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts
		// as having none. Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone
		// entry is hidden and refused.
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Checks whether a cached file is present on the storage
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty. Otherwise the
		// cache service turns the name into a path, and the file's presence on disk decides the
		// result.
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio1058_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so saved state keeps the text even when the
		// view is missing. The view is looked up lazily because onStop and playTrack set
		// trackTitleView to null.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String time)
	{
		// Looked up lazily like the title view. Time text is dropped silently when the layout has
		// no time_current view.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, and it tells them apart by button id. Back or an
		// outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String result;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Lower-cases the literal and appends a suffix, giving radio_event.
	 */
	private static String getEventName() { return "Radio".toLowerCase()
		+ "_event"; }

	@Override
	public final void onItemClick(int listIndex)
	{
		// Negative indexes are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is no
		// longer bound.
		if (listIndex < 0) return;
		// Start playing the selected track
		playTrack(listIndex);
		String event = getEventName();
		String pageName = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio1058");
	}

	/**
	 * The parameter asks for the playing look, but that look is shown only when the service also
	 * holds this playlist. Example: updateControls(true) while the service plays another list
	 * keeps Play visible and Pause gone. Exactly one of the two buttons is visible after the call.
	 */
	private void updateControls(boolean animate)
	{
		boolean playing = animate && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stops only when the time view exists, and then forces it visible again.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekPosition()
	{
		// Resets the bar to 0 and the time text to 0:00 together, so the two cannot disagree after
		// a stop.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService broadcasts into UI changes. Broadcasts are ignored unless the service
	 * holds this activity's playlist, so another station list playing in the background does not
	 * move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore messages about other playlists
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing, so the service must always send
				// a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				if (state == AudioService.PlaybackState.Stopped)
				{
					resetSeekPosition();

					// Reset the controls
					updateControls(false);
					stopBlinking();

					// Clears the title after a stop unless it shows the no_track message, which
					// stays.
					if (statusText != null && !statusText.equals(
						getString(R.string.no_track)))
						setTrackTitle("");
				}
				else if (state == AudioService.PlaybackState.Playing)
				{
					updatePlaybackUi();

					// Change the play/pause buttons
					updateControls(true);
					stopBlinking();
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					// Change the play/pause button
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updateControls(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					// Change the play/pause button
					updateControls(false);

					startBlinking();
				}

				// Every state change redraws the rows so their play indicators follow the service.
				// recyclerView is set in onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Same position value for the bar and the text. When seekBar has not been
					// looked up, only the text moves.
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.formatMillis(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track message. A real text that arrives after a stop
				// is blanked while the title holds something other than no_track, matching the
				// Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		// An invalid index leaves the menu empty. The menu item id is the list index, which is how
		// onContextItemSelected finds the row again.
		if (playlist == null || !playlist.isValidIndex(listIndex))
			return;

		AudioItem info = playlist.getItem(listIndex);
		if (info != null)
		{
			menu.setHeaderTitle(info.title);
			menu.add(Radio1058.CONTEXT_MENU_SHOW_TRACK_INFO, listIndex,
				0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony, since setRingtone refuses the ringtone type
		// without it.
		if (ringtoneAllowed)
		{
			if (hasTelephony())
			{
				menu.add(CONTEXT_MENU_SET_RINGTONE, listIndex,
					0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed)
		{
			menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, listIndex,
				0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(CONTEXT_MENU_SET_ALARM_SOUND, listIndex,
				0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(CONTEXT_MENU_SHARE_TRACK, listIndex,
				0, R.string.audio_context_menu_share);
		}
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
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Downloader listener that passes the finished stream status to showTrackInfo together with
	 * the item it was built for.
	 */
	class TrackInfoCallback
		implements Downloader.DownloadListener
	{
		private AudioItem audioItem;

		TrackInfoCallback(Radio1058 parent, AudioItem item)
		{
			audioItem = item;
		}

		@Override
		public void onDownloadComplete(DownloadResult result)
		{
			showTrackInfo(audioItem, result);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen returns no grant result, so the permission is checked again here. If
		// it is granted, setAudioAs resumes the pending change, which still goes through the
		// storage permission check.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings)
			{
				// Continue the operation we were doing
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
					setAudioAs(pendingPermissionGroup, pendingPermissionItem);
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play first hands the service this activity's playlist, then sends PLAY
						// with the list's current index, or 0 when there is no list.
						audioService.setPlaylist(playlist);

						// Be sure the track button's type matches the playlist
						// being played
						audioService.playerType = 3;

						// Start up the audio service
						Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
						int trackIndex = playlist != null
							? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
						startService(intent);
						String event = getEventName();
						String pageName = getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio1058");
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this list, it moves to the previous track itself.
					// Otherwise only the local selection moves and the rows are redrawn, and
					// nothing starts playing.
					if (isPlayingThisPlaylist())
					{
						// Previous
						Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						// Let the user know there's no playlist
						Toast.makeText(Radio1058.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					// Same split as Previous: the service advances when it holds this list,
					// otherwise the local list advances with reason MANUAL.
					if (isPlayingThisPlaylist())
					{
						// Next
						Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						// Let the user know there's no playlist
						Toast.makeText(Radio1058.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between only two states, SEQUENTIAL and SHUFFLE, and each
					// change shows a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
					// playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Marks the index as current, then takes the item from the adapter. Nothing plays when the
	 * adapter is missing or returns no item. PLAY is sent through startService, so the service
	 * keeps running apart from the binding. If it is not bound yet, the same intent is used to
	 * bind.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
			? adapter.getItem(trackIndex)
			: null;
		if (item != null)
		{
			// Start playing the selected track
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				// Be sure the track button's type matches the playlist
				// being played
				audioService.playerType = 3;
				audioService.setActive(false);

				// Start up the audio service
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// updatePlaybackUi rewrites the title only while trackTitleView is null, so
				// clearing it here makes the new track's now-playing text appear.
				trackTitleView = null;

				if (!serviceBound)
				{
					// Bind to the service
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds a playlist with this list's identity, whether it is playing,
		// paused or stopped.
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService
				.getPlaylist());
	}

	// Hands the loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist list)
	{
		// Hands a freshly loaded list to the service. If the service's list does not match and has
		// a different identity, the method returns without handing it over. For the same identity,
		// the playing item's index is carried into the new list: the service's own index if it
		// still points at the current item, else a lookup by item, else by URI. Example: the
		// current item moved from index 4 to 6 after expansion, so the new list's index becomes 6.
		if (audioService != null && list != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(list))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = list.indexOf(current);
							if (index == -1)
								index = list.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// The new list takes on the service's playback state, so saveScrollPosition
				// records the real state.
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int listIndex = item.getItemId();
		// The item id is the row index set in onCreateItemContextMenu. Items added elsewhere
		// without one carry -1 and go to the superclass.
		if (listIndex == -1)
			// No list index, let the superclass handle it
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_SHOW_TRACK_INFO:
				// Only records the item and opens the progress dialog. The fetch itself starts in
				// onPrepareDialog.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_TRACK:
			case CONTEXT_MENU_CACHE_AND_PLAY_TRACK:
			{
				// Start playing the selected track
				playTrack(listIndex);
				String event = getEventName();
				String pageName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio1058");
				break;
			}
			case CONTEXT_MENU_PAUSE_TRACK:
				// Pause, Stop and Reset act only when the service holds this list and the chosen
				// row is its current track. Otherwise they do nothing.
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisTrack = playlist.isSamePlaylist(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex);
					if (isPlayingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setActive(false);

						// Pause the track in the audio service
						Intent intent =
							new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_TRACK:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisTrack = playlist.isSamePlaylist(
						audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex);
					if (isPlayingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setActive(false);

						// Stop the track in the audio service
						Intent intent =
							new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_PUT_TRACK_IN_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					// Only remote, non-live items can be cached. While unbound, the request goes
					// to AudioCacheService as a DOWNLOAD intent with AUTOPLAY false, and it is
					// handled when that service starts.
					if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent(
								"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.download(audioItem.uri, false);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_TRACK_AND_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream())
					{
						// Two separate RequestCodes.next() values keep the play and load
						// PendingIntents distinct. With flags 0, getService returns any existing
						// matching PendingIntent unchanged, so reused codes could bring back old
						// extras.
						int requestCode = RequestCodes.next();

						Playlist list = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
						if (list != null)
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
							Radio1058_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);

						// The embedded load intent lets the service reload this playlist from its
						// saved file if it needs to after the download finishes.
						Intent loadIntent =
							Radio1058_PlaylistManager.buildLoadIntent(
								this, "Radio1058_playlist.json");
						playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
								loadIntent, 0));

						int flags = 0;
						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode,
								playIntent, flags);
						if (pendingIntent != null)
						{
							// The PendingIntent goes to the cache service, either directly or
							// through AUTOPLAY_INTENT, so playback starts only once the download
							// completes.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
									audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
								// Start playing when the file is downloaded
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(intent);
							}

							String event = getEventName();
							String pageName = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio1058");
						}
						else
						{
							Toast.makeText(Radio1058.this, R.string
									.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_TAKE_TRACK_OUT_OF_CACHE:
				// Cancelling a download needs the bound cache service. While it is unbound, this
				// action does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case CONTEXT_MENU_DELETE_TRACK_FROM_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
					{
						// Deleting works bound or unbound. Unbound, a DELETE intent is sent
						// instead.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_RESET_ATTEMPTS:
				if (audioService != null && playlist != null)
				{
					// On the current row, playback seeks to 0 and the cached progress is zeroed.
					// On other rows only the cached progress is reset. With no cache service and
					// another row, it returns early and skips the redraw.
					boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex);
					if (isPlayingThisTrack)
					{
						audioService.playerType = 3;
						audioService.setActive(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(
								playlist.getUri(listIndex), 0);
					}
					else if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(listIndex), 0);
					else
						return true;

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			case CONTEXT_MENU_SET_RINGTONE:
				// Writing system settings needs its own permission
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setAudioAs(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_RINGTONE,
							listIndex);
					else
						requestWriteSettings(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_RINGTONE,
							listIndex);
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				// Writing system settings needs its own permission
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setAudioAs(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_NOTIFICATION,
							listIndex);
					else
						requestWriteSettings(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_NOTIFICATION,
							listIndex);
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				// Writing system settings needs its own permission
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setAudioAs(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_ALARM,
							listIndex);
					else
						requestWriteSettings(MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_ALARM,
							listIndex);
				}
				break;
			case CONTEXT_MENU_SHARE_TRACK:
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem info = playlist.getItem(listIndex);
						if (info != null)
						{
							String listeningTo = buildNowPlayingText(info);

							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							// Tell the user we don't have a selected track
							Toast.makeText(Radio1058.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Tell the user we don't have a playlist
						Toast.makeText(Radio1058.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			default:
				handled = false;
		}

		// Unknown groups are passed to the superclass. Known ones report handled even when a null
		// check skipped the action.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the controls stub is inflated before the play, pause and stop lookups, or
		// those buttons are never found. recyclerView must exist in the layout, since it is used
		// without a null check.
		super.onCreate(savedInstanceState); // Always call the superclass first

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string
			.Radio1058_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// Using NO_ID keeps the inflated layout's own root id instead of replacing it with the
			// stub's inflated id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		// True when the dialog was showing or a fetch was pending. In either case the saved
		// playlist is loaded with a maximum age of 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay on a fresh start, but not when opened from the notification
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The intent's track index is read only on a fresh start, so rotating does not start
			// the track again.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from the notification passes fromNotification true, so autoPlayOnStart
		// is false and playback the user already has is left alone.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, for instance when the activity is
		// recreated mid-load, no second request starts. The pending broadcast will deliver the
		// list.
		boolean createPlaylist = !Radio1058_PlaylistManager.isLoadingOrExpanding(this);

		if (createPlaylist)
		{
			// See whether the playlist has entries that need expanding
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio1058_track_types,
				R.array.Radio1058_track_files);

			// Expandable lists get the Refresh action and are loaded from JSON with a maximum age
			// of 24 × 60 × 60 × 1000 = 86,400,000 ms.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Refresh the list if it was last updated more than 24 hours ago
				long maxAge = 24 * 60 * 60 * 1000; // in milliseconds
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;

				loadPlaylistFromFile(maxAge);
			}
			else
			{
				// Plain lists are built right away from the four resource arrays. audioService is
				// still null during onCreate, so the autoplay step in refreshList waits and
				// onServiceConnected performs it later.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.name = "Radio1058/radio_playlist_85";

				builder = builder.addTracks(this,
					R.array.Radio1058_track_files,
					R.array.Radio1058_track_titles,
					R.array.Radio1058_track_descriptions,
					R.array.Radio1058_track_types);

				// Be sure this playlist is considered to be part of an
				// automatically-populated collection.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				// Set a unique ID for this playlist
				builder.detailActivityClassName = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// Playlist manager is still loading or expanding the list.  Just
			// refresh the UI.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio1058_track_types,
					R.array.Radio1058_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio1058_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay is called on the WindowManager without a null check on the service
		// itself.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are cached once created, so the progress dialog calls removeDialog when
	 * cancelled and a later showDialog builds a fresh one. trackInfoView is kept so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// A cancel while a fetch is running stops the task and clears the pending
						// item, so a rotation afterwards does not restart it.
						if (fetchTask != null)
						{
							fetchTask.cancel(true);
							fetchTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops onSaveInstanceState from asking to reopen
							// the dialog after recreation.
							Radio1058.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Radio1058.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With showShareAction, share always shows as a toolbar action with its icon. Otherwise
		// the item is removed.
		if (showShareAction)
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
			menu.removeItem(R.id.share);

		// The Refresh item exists only for expandable lists. A spinner request made before the
		// menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				// We didn't have refreshMenuItem when we wanted to
				// start the spinner
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the pending item and the service reference before
	 * the superclass tears down.
	 */
	@Override public void onDestroy()
	{
		if (fetchTask != null)
		{
			fetchTask.cancel(true);
			fetchTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		String event;
		String pageName;

		switch (item.getItemId())
		{
			// This screen always answers with the no_current_track toast.
			case R.id.goto_current_track:
				handled = true;
					Toast.makeText(Radio1058.this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;
			case R.id.refresh:
				handled = true;

				// Save the visible items position to the UI preferences
				saveScrollPosition();

				// Refresh the playlist
				expandPlaylist();

				// Analytics
				event = getEventName();
				pageName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio1058");
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				handled = true;
				String listeningTo = "";

				// Prefers the active service's now-playing text, skipping the no_track message,
				// plus the URI for remote items. Otherwise it uses the local current item. With
				// neither, the text falls back to the app name.
				if (audioService != null
					&& audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, nowPlaying);

					AudioItem info = audioService.getCurrentItem();
					if (info != null && info.isRemote())
					{
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += info.uri;
					}
				}
				else if (playlist != null
					&& playlist.getCurrentIndex() != -1)
					listeningTo = buildNowPlayingText(playlist.getCurrentItem());

				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to,
						AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				break;
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override public void onPause()
	{
		super.onPause(); // Always call the superclass method first

		// The scroll position is saved on every pause so the next refreshList returns the list to
		// the same row.
		saveScrollPosition();

		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the saved fields. Each empty field hides its heading,
				// divider line and text together.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height and can move to the restored position.
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() { @Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								} });
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				AudioItem info = pendingItem;
				if (info != null)
				{
					// For live streams: a URI that is not new shows the dialog at once with an
					// empty result. Otherwise a Downloader fetches the stream status, and its
					// listener calls showTrackInfo.
					if (info.type.isLiveStream())
					{
						if (!isNewHtml(info.uri))
							showTrackInfo(info, DownloadResult.empty());
						else
						{
							pendingItem = info;

							// Fetch the stream status (could take some time)
							Downloader.DownloadListener listener =
								new Radio1058TrackInfoDownloadListener(Radio1058.this, info);
							Downloader task = new Downloader(listener);

							// Save the task so we can cancel it, if the dialog's canceled
							fetchTask = task;
							task.execute(new String[] { info.uri });
						}
					}
					else
					{
						pendingItem = info;

						Radio1058TrackInfoLoadedCallback callback = new Radio1058TrackInfoLoadedCallback(this, info);

						// Asset paths are relative to the playlist folder. Example: folder audio
						// and URI a.mp3 open audio/a.mp3. An empty or null folder uses the URI as
						// is.
						if (info.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);

							// Save the task so we can cancel the fetch if the
							// user dismisses the dialog
							fetchTask = assetTask;

							try
							{
								String uri = info.uri;
								String folder = Radio1058.this.playlist != null
									? Radio1058.this.playlist.folder : null;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								AssetFileDescriptor asset =
									getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[] { asset });
							}
							catch (IOException e)
							{
								// When opening fails, the dialog falls back to the item's title
								// and description only.
								e.printStackTrace();

								// If this fails, just show the title
								// and the description
								fetchTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new ShowErrorRunnable(Radio1058.this, info));
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);

							// Save the task so we can cancel the fetch if the
							// user dismisses the dialog
							fetchTask = remoteTask;
							remoteTask.execute(new String[] { info.uri });
						}
					}
				}
				else if (handler != null)
					handler.post(new ClearPendingRunnable(Radio1058.this));
				break;
		}
	}

	@Override public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// The request code is the permission group, and the row comes from pendingPermissionItem.
		// The pending request is cleared whatever the outcome, so a denial means the user must
		// pick the menu entry again.
		switch (requestCode)
		{
			case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case MODIFY_AUDIO_PERMISSION_GROUP_DEFAULT_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are checked again on restart. EXPANDED starts a new expansion,
		// SAVED reloads with the 24-hour limit, and any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();

			PlaylistStatus status = Radio1058_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// Refresh the list if it was last updated more than 24 hours ago
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume()
	{
		super.onResume(); // Always call the superclass method first
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// A pending fetch is saved so that onCreate treats it as track info being restored.
		super.onSaveInstanceState(savedInstanceState);

		AudioItem item = pendingItem;
		if (item != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view, so the restored dialog opens
		// where the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override public void onStart()
	{
		super.onStart(); // Always call the superclass method first

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Skips binding while already bound or while a bind is pending. onStop clears both flags,
		// so each start after a stop binds again.
		boolean createService = !serviceBound && !bindRequested;
		if (createService)
		{
			// Bind to the service
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a listener for events from the audio service
		if (audioReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service holds this playlist. The title is rewritten only when
		// trackTitleView is null, as it is after onStop or playTrack. The time comes from the
		// service position, with -1 shown as 0:00.
		if (audioService != null
			&& isPlayingThisPlaylist())
		{
			// Playing selected track: restore the status text
			if (audioService.isActive())
			{
				// Restore track title
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Restore seek position
				int currentPosition = audioService.getPosition();
				String time = currentPosition != -1
					? TimeFormatter.formatMillis(currentPosition)
					: "0:00";
				setTimeText(time);

				// Update the progress runnable
				if (audioService.isPlaying()
					&& currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
				setTimeText("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	// Updates seek bar during playback
	private Runnable progressRunnable = new Runnable()
	{
		// Refreshes the time, and the seek bar when one has been looked up, then posts itself
		// again 1000 ms later only while the service is still playing. That makes the loop stop on
		// its own after a pause or stop.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					String seekPos;
					if (currentPosition != -1)
					{
						seekPos = TimeFormatter.formatMillis(currentPosition);
						seekBar.setProgress(currentPosition);
						setTimeText(seekPos);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						// Re-post this method in one second
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					final int currentPosition = audioService.getPosition();
					String seekPos;
					if (currentPosition != -1)
					{
						seekPos = TimeFormatter.formatMillis(currentPosition);
						setTimeText(seekPos);
					}
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						// Re-post this method in one second
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override public void onStop()
	{
		// The activity is no longer visible (it is now "stopped")
		super.onStop();

		// Expandable lists are saved when the screen stops, unless the manager is already saving
		// or expanding, which would write the same file.
		if (playlistExpandable
			&& !Radio1058_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop any sync tasks in progress
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// An established or pending binding is undone.
		if (serviceBound || bindRequested)
		{
			// Unbind from the audio service
			unbindService(audioServiceConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		// Stop listening for events from the audio service
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the view references makes the next lookups and updatePlaybackUi read the views
		// afresh.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears refreshInProgress. A later PLAYLIST_EXPANDED can no
		// longer collapse a spinner on the stopped screen.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		// A muted color of -1 leaves the controls background alone. The vibrant color goes to
		// applyToolbarTheme, where -1 falls back to the theme color.
		if (mutedColor != -1)
		{
			toolbarColor = mutedColor;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(vibrantColor);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	/**
	 * Like expandPlaylist, the list itself reaches the manager through the static
	 * setCurrentPlaylist, which must happen before startService. Completion arrives as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.action.SAVE", null,
			this, Radio1058_PlaylistManager.class);

		// Tell the service where to save the playlist
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1058_playlist.json");

		// Set the playlist
		Radio1058_PlaylistManager.setCurrentPlaylist(playlist);

		// Run the service
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then restores
	 * the scroll position and runs the same autoplay step as onServiceConnected, skipped while the
	 * service is unbound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio1058);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Play the track requested by the launching intent
				boolean listsArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused while holding
				// another list. Example: paused on this list gives false, and the paused track is
				// kept.
				if (audioService.isStopped() || audioService.isPaused() && !listsArePlaying)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				// Start with the first track
				boolean listsArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !listsArePlaying)
					playTrack(0);
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Set in onCreate and cleared the first time refreshList or onServiceConnected reaches an
	 * autoplay decision, whether or not a track actually started.
	 */
	private boolean autoPlayOnStart;
	private void restoreScrollPosition()
	{
		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		// Save the visible items position to the UI preferences
		if (layoutManager != null)
		{
			// Uses the first fully visible row. NO_POSITION for an empty list is stored as 0.
			int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				// This occurs for an empty list
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					// Save the current state of the player
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());

						// Save the current track
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded lists come from the manager's static
	 * getCurrentPlaylist, with repeat reset to OFF and the current shuffle mode kept. Each is then
	 * synced with the service, shown, and, after a load, saved again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the service's
				// list with the previous list. It is also true when the service has no list at
				// all.
				boolean listsArePlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Radio1058_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Save this playlist locally
					savePlaylist();

					if (listsArePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Blink if playback is paused
					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, build it from the resources
				expandPlaylist();
			}
			else if ("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, except there is no savePlaylist call, since the expand
				// request itself asked for saving. The spinner stops even when no list came back.
				boolean listsArePlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle and repeat modes
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Radio1058_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (listsArePlaying)
					{
						audioService.setPlaylist(playlist);

						// Be sure the track button's type matches the
						// playlist being played
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING needs a reaction
				// here, which is stopping the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Example: called from onCreate before the menu exists, it sets refreshInProgress to true, so
	 * onCreateOptionsMenu can start the spinner. With the item present it expands the action view
	 * and leaves the flag false.
	 */
	private void startRefreshSpinner()
	{
		boolean startAnimation = refreshMenuItem == null;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);

		refreshInProgress = startAnimation;
	}

	private void stopRefreshSpinner()
	{
		// Collapses the refresh action view if present. Clearing the flag stops a later
		// onCreateOptionsMenu from restarting it.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshInProgress = false;
	}

	/**
	 * A static nested class holds no implicit reference to the activity. The explicit reference is
	 * dropped after run, so the queued runnable keeps nothing alive once it has fired.
	 */
	static class ClearPendingRunnable implements Runnable
	{
		Radio1058 parent;
		ClearPendingRunnable(Radio1058 parent) { this.parent = parent; }

		@Override
		public void run()
		{
			parent.removeDialog(Radio1058.DIALOG_GET_TRACK_INFO);
			parent = null;
		}
	}

	/**
	 * Shows the track info dialog with only the title and description, used when an asset's
	 * details could not be opened.
	 */
	static class ShowErrorRunnable implements Runnable
	{
		Radio1058 parent;
		AudioItem info;
		ShowErrorRunnable(Radio1058 parent, AudioItem info)
		{
			this.parent = parent;
			this.info = info;
		}

		@Override
		public void run()
		{
			parent.removeDialog(Radio1058.DIALOG_GET_TRACK_INFO);

			parent.trackInfoTitle = info.title;
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
			parent.trackInfoDescription = info.description;
			parent.trackInfoScrollY = 0;
			parent.showingTrackInfo = true;
			parent.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Brings cache entries in line with the files on disk and with the service. Pinned entries
	 * whose file is unusable are unpinned. DOWNLOADED entries become pinned if their file exists,
	 * otherwise NONE. Queued entries start downloading when allowed. PLAYING or STREAMING entries
	 * that are no longer current become STOPPED. A true result asks onPostExecute to redraw the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio1058 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist list = activity.playlist;
			boolean result = false;

			if (list != null && activity.audioCacheService != null)
			{
				// wifiEnabled holds the external storage check and cacheOnWifi the download check.
				// Both are read once for the whole run.
				boolean wifiEnabled = StorageUtils.isExternalStorageAvailable();
				boolean cacheOnWifi = StorageUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean listsArePlaying =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each item is compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem current = listsArePlaying
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();

					// isCancelled is checked on every pass, so onStop's cancel(true) stops the
					// loop between items.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									// The downloaded file is gone or not usable
									if (!(wifiEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(
											uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(
											uri, true);
									else
										activity.audioCacheService.setState(
											uri, CacheItem.CacheState.NONE);
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (cacheOnWifi
									&& state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										// Start downloading if necessary
										activity.audioCacheService.download(
											item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!listsArePlaying || !isCurrent))
								{
									activity.audioCacheService.setState(
										uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (listsArePlaying && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(
											uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(
											uri, CacheItem.CacheState.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(
										uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only pinning is checked. Every tracked item that reaches
					// the end of the loop body marks the result as changed.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
										continue;

									// The downloaded file is gone or not usable
									activity.audioCacheService.setPinned(
										uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(
											uri, true);
									else
										activity.audioCacheService.setState(
											uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Redraws only for an uncancelled run that changed at least one entry, and only while
			// the activity still has its list.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static listener that passes a stream status to showTrackInfo and then drops both references,
	 * so it keeps nothing alive after its first completion.
	 */
	static class TrackInfoDownloadListener implements
		Downloader.DownloadListener
	{
		private Radio1058 parent;
		private AudioItem audioItem;

		public TrackInfoDownloadListener(Radio1058 parent,
			AudioItem audioItem)
		{
			this.parent = parent;
			this.audioItem = audioItem;
		}

		@Override
		public void onDownloadComplete(final DownloadResult result)
		{
			parent.showTrackInfo(audioItem, result);
			parent = null;
			audioItem = null;
		}
	}
}
