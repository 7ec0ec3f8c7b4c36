/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. When the track resources are expandable, onCreate asks a
 * playlist-manager service to load or expand the playlist; otherwise it builds the playlist
 * directly from string-array resources. Manager results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the player through
 * togglePlaylists and refreshes the list. Both service bindings and the four local receivers are
 * set up in onStart and undone in onStop. CacheSyncTask runs in the background after each
 * connection or cache load and aligns each item's cache state with the files on storage and with
 * the player's current track. Setting a track as a ringtone, notification or alarm passes through
 * write-settings and storage-permission steps, and the pending request is kept in two fields
 * across those asynchronous callbacks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.AdvanceReason;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the PlaylistListener and PlaylistAdapter callback interfaces, so refreshList can
 * pass this activity to the adapter as its click and context-menu listener.
 */
public class Podcast34533 extends MivorioActivity implements View.OnClickListener,
		PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener	{

	/**
	 * These three request codes also serve as the "permission group" held in
	 * pendingPermissionGroup; setSoundWithPermission and onRequestPermissionsResult map them to
	 * ringtone, notification and alarm respectively.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when that screen returns with this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Preferences file used only by setRepeatMode; list position and play state go to the
	 * activity's own getPreferences file instead.
	 */
	static final String PREFS_NAME = "com.mivorio.dev5592.app130677.SoundBoardActivity";

	// Activity-wide preferences
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Repeat mode is stored under this key as the enum's name() string.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Launch-intent extra holding a track index to auto-play; onCreate reads it only on a fresh
	 * start, not on recreation.
	 */
	static final String INITIAL_AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	static final String FROM_NOTIFICATION_KEY = "fromNotification";

	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate, so the
	 * track-info dialog contents, status text and refresh-progress flags survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_BEING_PROCESSED = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_BUTTON_REQUIRED = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Extra that carries the chosen track index to the Podcast34533_Episode activity.
	 */
	private static final String TRACK_INDEX_KEY = "TRACK_INDEX";
	/**
	 * Written by saveListPosition, together with the playlist's playback state under
	 * PLAYER_STATE_KEY.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * Dialog IDs for the deprecated managed-dialog calls (showDialog, onCreateDialog,
	 * onPrepareDialog); the two values must stay distinct.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * When false, onCreateItemContextMenu offers no "download" or "download and play" entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Last error text shown in the title view; it is saved in instance state and shown again by
	 * onCreate.
	 */
	private String statusText;
	
	/**
	 * Set when audioConnection connects and cleared in onDestroy; nearly every caller checks it
	 * for null first, because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A value of -1 means the accent color has not been looked up yet; it is passed to
	 * AppUtils.getAppName when building fallback share text.
	 */
	int accentColor = -1;

    /**
     * Pending sound request (permission group and track index) kept across permission dialogs and
     * the settings screen; -1 in either field means nothing is pending, and every completion or
     * cancel path resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int lastSeekValue = -0x20000001;
	private int lastProgressValue = -0x20000001;

	/**
	 * audioBindRequested is set before bindService is called, so a second onStart cannot bind
	 * again before the connection arrives; onStop unbinds if either flag is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * Feature flags for context-menu groups 1, 2, 3 and 4; while a flag is false, its case in
	 * onContextItemSelected does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Most recently started sync; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Same request/bound pairing as the audio flags, applied to the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private CacheStatusSource adapterSource;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The RecyclerView is found in onCreate; its adapter stays null until refreshList first runs,
	 * so readers of getAdapter check for null.
	 */
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Both views may be null; the progress runnable and the position receiver skip seek-bar
	 * updates while seekBar is null and look up currentTimeView lazily.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView titleView;

	private boolean blinkState = false;
	/**
	 * Each tick shows or hides the current-time view and then flips blinkState, so successive
	 * ticks alternate visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and the elapsed-time text, then re-posts
	 * itself after 1000 ms while the service is playing; it stops rescheduling as soon as playback
	 * is not active.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position; that case shows "0:00"
					// instead of formatting the value.
					if (progress != -1) {
						seekBar.setProgress(progress);

						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						
						if (currentTimeView != null) {
							String timeText = TimeFormatter.formatMillis(progress);
							currentTimeView.setText(timeText);
						}
					}
					else {
						// The -1 is passed through unchanged, and ProgressBar clamps it to its
						// minimum of 0.
						seekBar.setProgress(progress);

						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private int displayRotation = -1;
	
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
		
	/**
	 * Handles the asynchronous audio binding started in onStart or playTrack; pending auto-play is
	 * resolved here once both the service and the playlist exist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service instance, which is unwrapped here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			// Pass the playlist to the service
			if (currentPlaylist != null && audioService != null) {
				Playlist playlistFromPlayer = audioService.getPlaylist();
				// A player with no tracks receives this activity's playlist. A player holding the
				// same tracks keeps its own instance, so its current index and per-track states
				// remain. A player holding some other playlist is left untouched.
				if (playlistFromPlayer == null || playlistFromPlayer.size() == 0) {
					// Player has no playlist so pass the tracklist we loaded to it
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (currentPlaylist.isSamePlaylist(playlistFromPlayer)) {
					// Player already has the same tracks, so use the playlist from the player
					// to keep its play states for those tracks.
					currentPlaylist = playlistFromPlayer;
					audioService.playerType = 2;
					audioService.setActive(true);
					// The adapter is re-pointed so the rows show the adopted instance's states.
					PlaylistAdapter pa = (PlaylistAdapter) listView.getAdapter();
					if (pa != null)
						pa.setPlaylist(playlistFromPlayer);
				}
				
				// Check cache in background
				startCacheSync();
			
				// The service counts as idle when stopped, or when paused on a different playlist.
				// For example, if it is paused on this same playlist, serviceIdle is false and the
				// auto-play request is dropped without restarting that episode.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track index takes precedence over the generic pending flag, which
				// plays track 0.
				if (autoPlayTrack >= 0)
				{
					autoPlayPending = false;
					if (serviceIdle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					if (serviceIdle)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Re-runs onPrepareOptionsMenu so "go to current track" is re-evaluated now that
			// audioService is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
		
	};
	
	/**
	 * Handles the cache binding: it selects the cache files, pushes the service to the adapter as
	 * its status source and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// onStart repeats these two calls when the service is already bound, so the selected
			// cache files are in place on every start.
			cacheService.setCurrentFile("audio_cache.dat");	
			cacheService.loadCacheFileIfNotMarked("Podcast34533_cache.dat");
			
			// Re-activates the player if it already holds the same tracks as this screen.
			if (audioService != null && currentPlaylist != null) {
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setActive(true);
			}
						
			// The adapter may not exist yet; in that case refreshList passes cacheService when it
			// creates the adapter later.
			PlaylistAdapter pa = (PlaylistAdapter) listView.getAdapter();
			if (pa != null)
				pa.setCacheStatusSource(cacheService);
			
			// Check cache in background
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the adapter's status source stops rows from querying a service that has
			// gone away.
			cacheBound = false;
			adapterSource = null;
			PlaylistAdapter pa = (PlaylistAdapter) listView.getAdapter();
			if (pa != null)
				pa.setCacheStatusSource(null);
		}
		
	};

	/**
	 * Wraps the play intent in a service PendingIntent with flags 0. Because equal intents with
	 * the same request code share one PendingIntent, callers pass a fresh RequestCodes.next()
	 * value to keep them distinct.
	 */
	static PendingIntent buildPlayPendingIntent (Context context, Playlist playlist, int index, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id when there is one, and the manager's action prefix. It also carries a
	 * PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist currentPlaylist, int trackIndex, String title) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);

		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

		if (currentPlaylist != null)
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", currentPlaylist.id);

		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast34533_PlaylistManager.getActionPrefix());

		// A title is attached only when it is non-null and non-empty.
		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		Intent reloadPlaylistIntent = Podcast34533_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), reloadPlaylistIntent, 0));
		return playIntent;
	}

	/**
	 * Updated by onToolbarSwatchReady whenever the toolbar reports a color other than -1.
	 */
	private int themeColor;
	
	/**
	 * Builds share text of the form "title (artist, album, date) uri", leaving out missing parts.
	 * For example, title "T", album "B" and a date give "T (B, <abbreviated date>) uri". Without a
	 * title only the uri is used. Every result, even an empty description, is passed through
	 * R.string.listening_to.
	 */
	private String describeTrack (AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasDate = (item.date != null && item.date.length() > 0);
				// With no artist, album or date, the parentheses are left out entirely, giving
				// "title uri".
				if (!hasArtist && !hasAlbum && !hasDate) {
					description = item.title;
				}
				else {
					description = item.title + " (";
					if (hasArtist) {
						description += item.artist;
						if (hasAlbum)
							description += ", " + item.album;
						if (hasDate) {
							Date date = DateParser.parse(item.date);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasAlbum) {
						description += item.album;
						if (hasDate) {
							Date date = DateParser.parse(item.date);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else {
						Date date = DateParser.parse(item.date);
						description += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					description += ")";
				}
				description += " " + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request in the pending fields first, because the permission dialog and system
	 * prompt answer asynchronously. If storage write permission is missing, it shows a rationale
	 * dialog or requests it directly, using the group as request code. If permission is already
	 * granted, it applies the sound at once and clears the pending state.
	 */
	private void setSoundWithPermission(int permissionGroup, int trackIndex) {
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)	{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the parameter, because this
									// listener runs later, when only the stored request is
									// available.
									ActivityCompat.requestPermissions(Podcast34533.this, 
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
									break;
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}						
						}						
					);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
			}
		}
		else {
			// Only the three known groups do anything; any other value falls through and just
			// clears the pending state.
			switch (permissionGroup) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}		
	
	/**
	 * Starts the playlist manager's LOAD for PLAYLIST_FILENAME with the given maximum age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.action.LOAD",
				null, this, Podcast34533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);		
	}
	
	/**
	 * Negative indexes are ignored. The playlist is stored with the manager before the episode
	 * screen is launched, and the launch runs through AdLoader.showInterstitial with an action
	 * that starts the intent. CLEAR_TOP reuses an existing episode activity on the back stack.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0)
			return;
		
		Intent intent = new Intent(this, Podcast34533_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_KEY, index);
		Podcast34533_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * pendingItem is the track whose info is being fetched and currentTask is the task doing the
	 * fetch. Both are cleared on completion, cancel and destroy. pendingItem is also saved in
	 * instance state, and onCreate uses its presence to force a fresh playlist load.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	
	/**
	 * Encodes the action in the menu group ID and the track index in the item ID: 4 share, 11
	 * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
	 * 18 rewind, 19 delete. onContextItemSelected decodes the same pairs.
	 */
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		final int itemPosition = index;
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
			return;

		final AudioItem item = currentPlaylist.getItem(itemPosition);

		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		AudioCacheService localCacheService = cacheService;
		// Without a bound cache service, neither branch below runs, so only the share entry can be
		// added.
		if (localCacheService == null)	{
			// No cache service, so no cache operations are offered
		}
		else if (item != null && item.isRemote() && !item.isLiveStream() && !localCacheService.isDownloaded(item.uri))	{

			if (downloadEnabled) {
				CacheItem.CacheState status = localCacheService.getState(item.uri);
				// "Not working" means the item is not queued, downloading, downloaded or playing.
				// Download is then offered, and download-and-play is offered too unless the item
				// is already streaming.
				final boolean notWorking = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
				if (notWorking) {
					if (localCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
						menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);	
				}
			}

			if (localCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);							
			}
			CacheItem.CacheState streamStatus = localCacheService.getState(item.uri);
			// Streaming is offered only when the item is in none of the four active or finished
			// states.
			if (streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
					&& streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING) {
				menu.add(14, itemPosition, 0, R.string.audio_context_menu_stream);
			}
			// A track counts as current only when the service holds this same playlist and the
			// index is that playlist's current index.
			final boolean isCurrent =	audioService != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			final boolean isCurrentTrack = isCurrent 
				&& currentPlaylist.isCurrentIndex(itemPosition);

			if (isCurrentTrack && audioService.isPlaying())
				menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
			
			if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))	{
				menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
				if (audioService != null) {
					int position = audioService.getPosition();
					if (position > 0)
						menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				int position = localCacheService.getProgress(item.uri);
				if (position > 0)
					menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);		
			}
		}
		else {
			final boolean isCurrent =	audioService != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			final boolean isCurrentTrack = isCurrent 
				&& currentPlaylist.isCurrentIndex(itemPosition);
			final AudioService.PlaybackState playbackState = currentPlaylist.playbackState;
						
			// Play is left out only when this track is current and already playing.
			if (isCurrentTrack && playbackState == AudioService.PlaybackState.Playing)
				;
			else
				menu.add(15, itemPosition, 0, R.string.audio_context_menu_play);
			
			if (isCurrentTrack)	{
				if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
					menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
				if (playbackState != AudioService.PlaybackState.Stopped)
					menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
				if (audioService != null) {
					int position = audioService.getPosition();
					if (position > 0)
						menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// localCacheService cannot be null here, because the null case took the first
				// branch above.
				int position = localCacheService.getProgress(item.uri);
				if (position > 0)
					menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);		
			}
			// Only downloaded items can be deleted from the cache.
			if (item != null && localCacheService.isDownloaded(item.uri))
				menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);	
		}
		if (shareEnabled) {
			menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Applies the mode to both the service and the playlist, then persists its name with commit,
	 * which writes synchronously. The toast is shown only for non-empty text; the options-menu
	 * callers pass null.
	 */
	private void setRepeatMode(RepeatMode newMode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = newMode;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_KEY, newMode.name());
				ed.commit();
			}
		}
		if (text != null && text.length() > 0)	{
			// A single Toast is reused, so rapid taps replace the text instead of queueing more
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, the device has telephony. If all pass,
	 * SetRingtoneService receives the item, the playlist folder and the sound type; each failure
	 * shows its own toast instead.
	 */
	private void setAsSound(int trackIndex, int soundType)	{
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist != null) {
			AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream())	{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String analyticsPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Publishes a playlist shell with this screen's name, source, shuffle order and repeat OFF but
	 * no tracks, then asks the manager to expand it from the four resource arrays and save
	 * afterwards. Refresh progress starts, and the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast34533_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast34533/podcast_playlist_122";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34533_Episode";
		// Unlike onCreate's direct build, no tracks are added here; the resource IDs travel in the
		// intent instead.
		Podcast34533_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34533_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34533_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34533_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34533_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();

	}
	
	/**
	 * Creates the adapter on the first call and re-points it on later calls, then scrolls to the
	 * saved position. Once both the playlist and the service exist, it consumes any pending
	 * auto-play using the same idle rule as onServiceConnected.
	 */
	private void refreshList() {

		Playlist playlist = currentPlaylist;

		if (listView == null)
			return;
	
		if (listView.getAdapter() == null) {
			// The adapter may be created with a null cacheService; the cache connection supplies
			// it later.
			listView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast34533));
		}
		else {
			PlaylistAdapter pa = (PlaylistAdapter) listView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
				if (cacheService != null)
					pa.setCacheStatusSource(cacheService);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null	) {
			// We can now resume the song

			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}

			// Pending auto-play is cleared only once the service is available, so a call made
			// before binding leaves it for onServiceConnected.
			autoPlayPending = false;
		}
		
	}
	
	/**
	 * Sets the playlist's current index and looks up the item through the adapter, so nothing
	 * plays before the adapter exists. It hands the playlist to the service and starts PLAY with
	 * the index and any stored progress, and binds if the activity is not already bound.
	 */
	private void playTrack(int trackNum) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackNum);
		RecyclerView.Adapter adapter = listView.getAdapter();
		AudioItem item = adapter == null ? null : ((PlaylistAdapter) adapter).getItem(trackNum);
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackNum);
			// Check cache to see if track has a stored position.
			if (cacheService != null) {

				int seekPosition = cacheService.getProgress(item.uri);
				// A stored position of 0 or more is sent as SEEK_TO, so 0 explicitly starts from
				// the beginning; negative values add no seek.
				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
			}
			startService(intent);
			// Clearing the cached view makes setStatusText look the title view up again.
			titleView = null;

			// Binding with the play intent covers playback started before onStart's binding has
			// connected.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)	{
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34533_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the write-settings screen returns, a granted permission with a complete pending request
	 * re-enters setSoundWithPermission so the storage check comes next; otherwise the pending
	 * request is dropped. super is called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:	{
			if (canWriteSettings())	{
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)	{
					setSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport and mode buttons by sending actions to the bound service; each button
	 * does nothing when the service is not bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null)	{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 2;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, playback starts at index 0.
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentPlaylist == null ? 0 : currentPlaylist.getCurrentIndex());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);

				analyticsPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast34533");
			}
			break;
		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		// If the service holds this playlist, the service moves to the previous track. Otherwise
		// only the playlist's own index moves and the list is redrawn.
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = ((RecyclerView) listView).getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(
						audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (currentPlaylist != null) {
				currentPlaylist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = ((RecyclerView) listView).getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
			}
			break;
		// Flips between SEQUENTIAL and SHUFFLE. The toast text is chosen from the old value, so an
		// old SEQUENTIAL announces "shuffle on". Only the playlist field is changed here.
		case R.id.indicator_shuffle: {
			ShuffleMode newPlaybackOrder = getPlaybackOrder() == ShuffleMode.SEQUENTIAL
					? ShuffleMode.SHUFFLE
					: ShuffleMode.SEQUENTIAL;
			String text = getPlaybackOrder() == ShuffleMode.SEQUENTIAL
					? getString(R.string.audio_shuffle_is_on)
					: getString(R.string.audio_shuffle_is_off);
			if (currentPlaylist != null) currentPlaylist.shuffleMode = newPlaybackOrder;
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(text);
			toast.show();
			break;
			}
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode counts
		// as OFF, so the first press selects ONE_TRACK.
		case R.id.indicator_repeat: {
			RepeatMode newMode = currentPlaylist != null && currentPlaylist.repeatMode != null
					? currentPlaylist.repeatMode : RepeatMode.OFF;
			String text = "";
			switch (newMode) {
			case OFF:
				newMode = RepeatMode.ONE_TRACK;
				text = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				newMode = RepeatMode.ALL_TRACKS;
				text = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				newMode = RepeatMode.OFF;
				text = getString(R.string.repeat_is_off);
				break;
			}
			setRepeatMode(newMode, text); 
			break;
		}
		}
	}
	
	/**
	 * The group ID picks the action and the item ID is the track index, as set in
	 * onCreateItemContextMenu. An item ID of -1 and unknown groups go to super, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int itemIndex = itemId;		
		int group = item.getGroupId();
		switch (group) {
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the actual
		// info fetch.
		case 6:	{
			if (currentPlaylist != null) { 
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		}
		case 1: {
			if (ringtoneEnabled) {
				// Write-settings access is checked first; requestWriteSettings stores the request
				// and onActivityResult continues it.
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, itemIndex);
				else
					requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, itemIndex);
			}
			break;
		}
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
				else
					requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
			}
			break;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
				else
					requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
			}
			break;
		}
		// Builds a plain-text ACTION_SEND with describeTrack's text and shows a toast if the item
		// or playlist is missing.
		case 4: {
			Intent intent = null;
			if (shareEnabled) {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						if (description.length() == 0)
							description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);  
						intent.setType("text/plain");    
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}			
			break;
		}
		// Download and play: builds a PendingIntent that plays this track once the download
		// finishes. If the cache service is not bound, a DOWNLOAD intent with AUTOPLAY extras
		// starts it; otherwise startDownload is called directly with that intent.
		case 11: {
			// Download and play
			if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {	
					int requestCode = RequestCodes.next();
					String trackName = audioItem.title;
					PendingIntent pi = buildPlayPendingIntent(this, currentPlaylist, itemIndex, trackName, requestCode);
					if (pi != null) {
						AudioCacheService localCacheService = cacheService;

						if (localCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
									true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
									pi);
							startService(intent);
						}
						else {
							localCacheService.startDownload(audioItem.uri, false, true, pi);
						}

						analyticsPrefix();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast34533");
					}
					else
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case 12: {
			// Download
			if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					AudioCacheService localCacheService = cacheService;
					Intent intent;
					if (localCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
								false);
					}
					else {
						localCacheService.download(audioItem.uri, false);
						// Leaves the switch at once, skipping startService, because the bound
						// service already handled the download.
						break;
					}	
					startService(intent);
				}
			}
			break;
		}

		case 13: {
			// Cancel download
			if (currentPlaylist != null) {
				AudioCacheService localCacheService = cacheService;
				if (localCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						// Cancel works only through a bound cache service; without one, nothing
						// happens.
						localCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		// Stream and play both go through playTrack; the cache and service decide how the track is
		// fetched.
		case 15:
		case 14: {
			playTrack(itemIndex);

			analyticsPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast34533");
			break;

		}
		// Pause and stop act only on the current track of the playlist the service holds, so
		// entries on stale menus do nothing.
		case 16: {
			if (audioService != null &&
					currentPlaylist != null) {
				boolean isCurrent =	currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrent
						&& currentPlaylist.isCurrentIndex(itemIndex);

				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		case 17: {
			if (audioService != null &&
					currentPlaylist != null) {
				boolean isCurrent =	currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrent
						&& currentPlaylist.isCurrentIndex(itemIndex);

				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}

		// Rewind: for the current track, the service seeks to 0 and the stored progress resets;
		// for other tracks only the stored progress resets to 0. The list is redrawn when
		// something changed.
		case 18: {
			if (audioService != null &&
					currentPlaylist != null) {
				boolean isCurrent =	currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrent
						&& currentPlaylist.isCurrentIndex(itemIndex);

				boolean needRefresh = false;
				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					AudioCacheService localCacheService = cacheService;
					if (localCacheService != null)
						localCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
					needRefresh = true;
				}
				else {
					AudioCacheService localCacheService = cacheService;
					if (localCacheService != null) {
						localCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						needRefresh = true;
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();	
				}

			}
			break;
		}

		case 19: {
			// Delete from cache
			if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					AudioCacheService localCacheService = cacheService;
					Intent intent;
					if (localCacheService == null)	{
						intent = new Intent(
								"com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
					}
					else {
						// The bound service deletes directly and the break skips the DELETE
						// intent, which is used only when the service is not bound.
						localCacheService.deleteCachedFile(audioItem.uri);
						break;
					}
					startService(intent);
				}
			}
			break;
		}	
		default:	{
			return super.onContextItemSelected(item);
		}
		}

		return true;	
	}
	
	/**
	 * Sets up the list, restores saved dialog and progress state, and reads auto-play only on a
	 * fresh launch. It then either requests the playlist from the manager or builds it inline.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34533_activity_title);
		
		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		if (accentColor == -1)	{
			accentColor = AppUtils.getAccentColor(this);
		}
		
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(TRACK_BEING_PROCESSED);
			// A saved pendingItem means a track-info fetch was interrupted; gettingTrackInfo then
			// forces a fresh playlist load below.
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setStatusText(statusText);
			progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_BUTTON_REQUIRED);
			playlistExpandable =  savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			}
		
		Intent intent = getIntent();
		// Reading auto-play only when there is no saved state keeps a rotation from starting the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(INITIAL_AUTOPLAY_TRACK_KEY, -1);
			boolean wasFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		autoPlayPending = false;

		// If the manager is idle, the path depends on expandability. If the manager is busy, only
		// the flags are restored and progress is shown, and the screen waits for its broadcast.
		if (!Podcast34533_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast34533_track_types, R.array.Podcast34533_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when restoring a track-info dialog, otherwise one day, which is
				// 86,400,000 ms.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else {
				// Non-expandable playlists are built synchronously from resources and shown at
				// once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast34533/podcast_playlist_122";
				expander = expander.addTracks(this, R.array.Podcast34533_track_files,
						R.array.Podcast34533_track_titles,
						R.array.Podcast34533_track_descriptions,
						R.array.Podcast34533_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34533_Episode";
				currentPlaylist = expander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {	
				// On a fresh start while the manager is busy, both the refresh action and
				// expandability follow the resource check.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34533_track_types,
						R.array.Podcast34533_track_files);
			}
			
			if (Podcast34533_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View infoView;
	/**
	 * Set to true when a non-config instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Scroll offset of the info dialog, saved across rotation and reapplied by a scroll posted
	 * from onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * Creates the two managed dialogs. Both the OK button and cancelling clear showingTrackInfo,
	 * so a recreated activity does not show the info dialog again.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG: {
			infoView = LayoutInflater
					.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlgInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();		
		}
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the managed dialog, so
			// the activity does not restore it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Share is shown as an always-visible action, or removed. The refresh item is kept only when
	 * needRefreshAction is set and is captured in refreshItem. Progress requested before the menu
	 * existed is applied now through startProgress.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible)	{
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)	{
				startProgress();
			}
		}
		else	{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any info fetch and drops the service reference; unbinding and receiver cleanup
	 * already happen in onStop.
	 */
	@Override
	public void onDestroy () {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);		
            break;
		}
		// Opens the episode screen on the current track when the service holds this playlist and a
		// current index exists; otherwise it shows a toast.
		case R.id.goto_current_track: {
			boolean	atTop = currentPlaylist == null || audioService == null;

			if (!atTop)	{
				boolean	isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				int trackNum = currentPlaylist.getCurrentIndex();
				atTop = !isCurrentPlaylist || trackNum == -1;
				if (!atTop)	{
					Intent intent = new Intent(this, Podcast34533_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(TRACK_INDEX_KEY, trackNum);
					Podcast34533_PlaylistManager.setCurrentPlaylist(currentPlaylist);
					startActivity(intent);
				}
			}

			if (atTop)	{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

            break;
		}
		case R.id.refresh: {
			// The list position is saved before expanding, so refreshList can scroll back when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			
			analyticsPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast34533");
            break;
		}
		// With an active service, the text is "listening to <now playing>" followed by a space and
		// the item uri. Without one, it is describeTrack of the playlist's current item. An empty
		// result falls back to the app name.
		case R.id.share: {
			String description = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
					
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (description.length() > 0)
						description = description += " ";
					description = description + audioItem.uri;
				}
			}
			else {
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					description = describeTrack(audioItem);
				}
			}
			
			if (description.length() == 0)
				description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			
			Intent share = new Intent(Intent.ACTION_SEND);  
			share.setType("text/plain");    
			share.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(share);
			break;
		}
		case R.id.stop: {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		}
		// The shuffle items set the mode and still leave handled false, so super also sees the
		// selection.
		case R.id.shuffle_mode_off: {
			if (currentPlaylist != null) currentPlaylist.shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			if (currentPlaylist != null) currentPlaylist.shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off: {
			if (currentPlaylist == null)
				handled = false;
			else {
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (currentPlaylist == null)
				handled = false;
			else {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (currentPlaylist == null)
				handled = false;
			else {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * The list position is saved on every pause, so the next refreshList scrolls back to it.
	 */
	@Override
	public void onPause () {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * For the info dialog, each section's header, divider and text are shown only when that field
	 * has text, and the title falls back to a "no title" string. For the progress dialog, the
	 * fetch starts here.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!showingTrackInfo || infoView == null)
				return;
			TextView titleView = (TextView) infoView
					.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView
						.setText(trackInfoTitle == null
								|| trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title)
								: trackInfoTitle);
			}

			{
				View artistHeader = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoView
						.findViewById(R.id.artist_text);
				boolean hasArtist = trackInfoArtist != null
						&& trackInfoArtist.length() > 0;

				if (hasArtist) {
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
				}
				else {
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					if (hasArtist) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
					else
						artistView.setVisibility(View.GONE);
				}
			}

			{
				View albumHeader = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoView
						.findViewById(R.id.album_text);
				boolean hasAlbum = trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0;

				if (hasAlbum) {
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
				}
				else {
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					if (hasAlbum) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
					else
						albumView.setVisibility(View.GONE);
				}
			}

			{
				View yearHeader = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoView
						.findViewById(R.id.year_text);
				boolean hasYear = trackInfoYear != null
						&& trackInfoYear.length() > 0;

				if (hasYear) {
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
				}
				else {
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					if (hasYear) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
					else
						yearView.setVisibility(View.GONE);
				}
			}

			{
				View shoutcastHeader = infoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoView
						.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0;

				if (hasShoutcast) {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
				}
				else {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					if (hasShoutcast) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
					else
						shoutcastView.setVisibility(View.GONE);
				}
			}

			{

				View descriptionHeader = infoView
						.findViewById(R.id.description_heading);
				View descriptionLine = infoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoView
						.findViewById(R.id.description_text);
				boolean hasDescription = trackInfoDescription != null
						&& trackInfoDescription.length() > 0;
				if (hasDescription) {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
				}
				else {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					if (hasDescription) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would have nothing to move.
						final ScrollView scroll = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							final Runnable scroller = new Runnable() {
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							};
							scroll.post(scroller);
						}
					}
					else
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;
		}

		// Chooses the fetcher by item type. Live streams use Downloader unless their uri matches
		// lastBadHtml, in which case the dialog shows at once with an empty result. Assets use
		// AssetInfoTask on an opened file descriptor. All other items use RemoteInfoTask on the
		// uri.
		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem audioItem = pendingItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						Downloader.DownloadListener listener = new Podcast34533TrackInfoDownloadListener(this, audioItem);
						Downloader task = new Downloader(listener);
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else
						showTrackInfo(audioItem, DownloadResult.empty());
				}
				else {
					pendingItem = audioItem;
					TrackInfoTask.Listener listener = new Podcast34533TrackInfoLoadedCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String filePath = audioItem.uri;
							String folder = currentPlaylist == null ? null : currentPlaylist.folder;
							// The folder is prefixed only when non-empty; for example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(audioItem, DownloadResult.empty());
									}

								});
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else {
				// With no pending item, as after a cancel, the progress dialog is removed through
				// a posted runnable and no fetch starts.
				if (handler == null)
					return;
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}

				});
				return;
			}
			break;
		}
		}	
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and that playlist
	 * has a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem mi = menu.findItem(R.id.goto_current_track);
		if (mi != null)	{
			boolean	visible = currentPlaylist != null && audioService != null;

			if (visible)	{
				boolean	isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				int trackNum = !isCurrentPlaylist ? -1 : currentPlaylist.getCurrentIndex();
				visible = trackNum != -1;
			}

			mi.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the permission group. If granted, the pending track becomes that sound
	 * type. Denial or an empty result array, as with an interrupted request, does nothing, and the
	 * pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}
	
	/**
	 * For expandable playlists, the manager's last status is read again. EXPANDED triggers a new
	 * expansion, SAVED a load with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast34533_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored value is kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		AudioItem trackBeingProcessed = pendingItem;
		if (trackBeingProcessed != null)
			savedInstanceState.putParcelable(TRACK_BEING_PROCESSED, trackBeingProcessed);
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View v = infoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
		savedInstanceState.putBoolean(REFRESH_ACTION_BUTTON_REQUIRED, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);


	}

	/**
	 * Binds to the audio service with a START action, which binds without starting it. The cache
	 * service is started and bound. Each of the four local receivers is registered only if not
	 * already registered, and onStop unregisters and clears them.
	 */
	@Override
	public void onStart () {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The two flags together prevent a second bind while the first one is still pending.
		if (!audioBound && !audioBindRequested)	{
			audioBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startCacheIntent = new Intent(
					"com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);

			// Because the cache service is started as well as bound, unbinding in onStop does not
			// by itself end it.
			startService(startCacheIntent);
			bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast34533_cache.dat");
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
			}
		}

		// Service broadcast
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		// Ringtone broadcast
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		// Playlist broadcast
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync, unbinds both services, unregisters all receivers and drops view references
	 * and progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
	
		if (playlistExpandable && !Podcast34533_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null)	{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBindRequested) {
			this.unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		PlaylistAdapter pa = (PlaylistAdapter) listView.getAdapter();
		if (pa != null)
			pa.setCacheStatusSource(null);
		
		// The cache save is requested while cacheService still holds the bound instance; a few
		// lines later the field is cleared.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null)	{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		
		seekBar = null;

		stopProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int index) {
		// A swatch of -1 is ignored and leaves the previous theme color.
		if (swatchColor != -1) {
			themeColor = swatchColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Ignores every broadcast unless the service holds this playlist. A state change redraws the
	 * list, a position change updates the seek bar and time text, and an error shows its message
	 * in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent) {		
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);

					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					
					if (currentTimeView != null) {
						String timeText = TimeFormatter.formatMillis(progress);
						currentTimeView.setText(timeText);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}

		}
		
	}

	// Brings the cache states of the playlist items in line with storage and the player
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		/**
		 * Runs off the main thread and returns a Boolean telling whether any cache state changed.
		 * When the service is bound, it also aligns per-track playing states with the service.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;

			Playlist playlist = currentPlaylist;
			final AudioCacheService cacheService = Podcast34533.this.cacheService;
			// With no playlist or no bound cache service, there is nothing to reconcile and false
			// is returned.
			if (playlist == null || cacheService == null) {
				return updated;
			}

			boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
			boolean transfersEnabled = StorageUtils.isDownloadAllowed();
			
			if (audioService != null) {
				boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// When the service holds another playlist, an empty item is compared instead, so
				// no track counts as playing.
				AudioItem currentAudioItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				
				int size = currentPlaylist.size();
				// The cancellation check on each pass lets onStop's cancel end a long loop early.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem audioItem = currentPlaylist.getItem(i);
					if (audioItem == null)
						continue;
					String filePath = audioItem.uri;

					boolean trackIsPlaying = audioItem.isSameAs(currentAudioItem);
					
					if (cacheService.isTracked(filePath)) {
						CacheItem item = cacheService.getItem(filePath);
						// A pinned entry whose file is missing, or whose storage is unavailable,
						// is unpinned.
						if (item.pinned) {
							// The downloaded file is gone from storage, so it is no longer marked as downloaded
							if (!(cacheEnabled && isCachedFileOnStorage(item.fileName))) {
								cacheService.setPinned(filePath, false);
								updated = true;
							}						
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean existsOnStorage = cacheEnabled
									&& isCachedFileOnStorage(item.fileName);
							if (existsOnStorage)
								cacheService.setPinned(filePath, true);
							else
								cacheService.setState(filePath, CacheItem.CacheState.NONE);
							updated = true;
						}
						CacheItem.CacheState status = item.state;
						// Queued downloads are restarted when transfers are allowed, but only for
						// remote, non-live items.
						if (transfersEnabled && status == CacheItem.CacheState.QUEUED) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								cacheService.download(audioItem.uri, false);
						}
						else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								&& !(playingCurrentPlaylist && trackIsPlaying)) {
							cacheService.setState(filePath, CacheItem.CacheState.STOPPED);
							updated = true;
						}
					}
					
					// The track the service is on gets STREAMING, PLAYING or PAUSED from the
					// service. A stopped service takes the continue and changes nothing.
					if (playingCurrentPlaylist && trackIsPlaying) {
						CacheItem.CacheState status;
						
						if (audioService.isPlaying())
							status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						else if (audioService.isPaused())
							status = CacheItem.CacheState.PAUSED;
						else
							continue;
						cacheService.setState(filePath, status);
						updated = true;
					}
				}
			}
			else {
				int size = currentPlaylist.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem audioItem = currentPlaylist.getItem(i);
					if (audioItem == null)
						continue;
					String filePath = audioItem.uri;

					if (cacheService.isTracked(filePath)) {
						CacheItem item = cacheService.getItem(filePath);
						if (item.pinned) {
							// The downloaded file is gone from storage, so it is no longer marked as downloaded
							if (!(cacheEnabled && isCachedFileOnStorage(item.fileName))) {
								cacheService.setPinned(filePath, false);
								updated = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean existsOnStorage = cacheEnabled
									&& isCachedFileOnStorage(item.fileName);
							if (existsOnStorage)
								cacheService.setPinned(filePath, true);
							else
								cacheService.setState(filePath, CacheItem.CacheState.NONE);
							updated = true;
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something actually changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (listView != null) {
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each call creates a new task, since an AsyncTask runs only once, and starts it on
	 * AsyncTask's default executor.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)	{
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Returns false when the cache service is unbound or the name is null or empty; otherwise it
	 * checks the service's path for the file.
	 */
	private boolean isCachedFileOnStorage(String fileName) {
		final AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the playlist to the player, keeping the player's current track and state when it plays the same tracks
	private void togglePlaylists(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.ensureInitialized();
				// When the player's playlist does not match, the new one is adopted only if it has
				// the same tracks; otherwise the method returns and the player keeps its own list.
				if (!playerPlaylist.matches(currentPlaylist)) {
					if (!playerPlaylist.isSamePlaylist(playlist))
						return;
					int index = playerPlaylist.getCurrentIndex();
					// The player's index is trusted only if it still points at the item the
					// service is playing. Otherwise the service's item is found in the new list by
					// identity, then by uri. For example, if the playing item now sits at index 5,
					// index becomes 5.
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The player's playback state is copied into the new playlist before the handover.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL.
	 */
	private ShuffleMode getPlaybackOrder() {
		ShuffleMode order = null;
		if (order == null) {
			if (currentPlaylist != null)
				order = currentPlaylist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = ShuffleMode.SEQUENTIAL;
		}
		return order;
	}
	
	/**
	 * Reads from the activity's own preferences and defaults to position 0 when nothing is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}	
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {

					ed.putInt(LIST_INDEX_KEY, firstVisible);

					if (currentPlaylist != null) {
						ed.putString(PLAYER_STATE_KEY,
								currentPlaylist.playbackState.name());
						ed.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
					}

					ed.commit();
				}
			}		
		}
	}
	
	/**
	 * Returns true whenever the service holds the same tracks, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()	{
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no write-settings permission exists, so it counts as granted.
	 */
	private boolean canWriteSettings()	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; its result returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettings(int pendingAction, int pendingItem) {
		pendingPermissionGroup = pendingAction;
		pendingPermissionItem = pendingItem;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}						
				}						
			);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isStorageMounted ()	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());	
	}

	private MenuItem refreshItem;
	private boolean progressActive;
	private boolean needRefreshAction;

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise progressActive
	 * records the request, and onCreateOptionsMenu applies it once the item is created.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else {
			progressActive = true;
		}
	}
	
	/**
	 * Collapses the refresh action if present and always clears the pending flag.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}
	
	private boolean playlistExpandable;
	
	/**
	 * The playlist is stored with the manager before SAVE starts, so the service has the object
	 * the save refers to.
	 */
	private void savePlaylist()	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.action.SAVE", null, this, Podcast34533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast34533_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	private static final String PLAYLIST_FILENAME = "Podcast34533_playlist.json";

	private Playlist currentPlaylist;

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace
	 * currentPlaylist, with repeat reset to OFF and the previous shuffle order kept, then go to
	 * the player and the list. A missing saved playlist triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no playlist or holds the
				// same tracks as the old currentPlaylist.
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before currentPlaylist changes, so the old playlist's shuffle order carries
				// over.
				ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist playlist = Podcast34533_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {	
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					togglePlaylists(currentPlaylist);
					
					refreshList();

					// After a load the playlist is saved again, through the manager's SAVE action.
					savePlaylist();
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Forces the first download to occur.
				expandPlaylist();				
			}
			else if ("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// No save here; the expand request already asked the manager to save after
				// expanding.
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist playlist = Podcast34533_PlaylistManager.getCurrentPlaylist(); 
				if (playlist != null) {					
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					togglePlaylists(currentPlaylist);
					
					refreshList();
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress stops even when the manager returned no playlist.
				stopProgress();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.Podcast34533.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown name. Only
					// ERROR_EXPANDING stops the progress indicator.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}

			}
		}
		
	}
	
	/**
	 * A status change redraws the list. Deletion of a file in this playlist shows a toast. Loading
	 * either of this screen's cache files starts a sync and redraws. Errors with text are shown as
	 * a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filePath = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0	)	{
					if (currentPlaylist != null)
						currentPlaylist.indexOfUri(filePath);	
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String filePath = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {

					if (currentPlaylist != null
							&& currentPlaylist.indexOfUri(filePath) != -1) {
						Toast.makeText(Podcast34533.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two file names set in onStart and in the cache connection trigger a
				// sync.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast34533_cache.dat"))) {

					startCacheSync();

					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast34533.this, message,
							Toast.LENGTH_LONG).show();
				}

			}
		}

	}

	/**
	 * Returns false for null or for the uri last recorded in lastBadHtml; live streams with that
	 * uri skip the download.
	 */
	private boolean isNewHtml(String newString) {
		return newString != null && !newString.equals(lastBadHtml);
	}
	
	/**
	 * Volatile, so writes made on other threads are seen when the main thread reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the fetch state at once, then on the main thread replaces the progress dialog with
	 * the info dialog, scrolled back to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		currentTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(audioItem, downloadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}

			});
	}

	/**
	 * With a non-empty download result, the title adds the song title two line breaks below, for
	 * example "Radio", blank line, "Song". A multi-line block then lists status, listeners, peak,
	 * maximum and bitrate, and a nonzero status reads as online. Artist, album and year are always
	 * cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
		String shoutcast;
		// The empty result is recognized by identity with DownloadResult.empty(), not by its
		// contents.
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = downloadResult.getSongTitle().length() > 0
					? audioItem.title + newline + newline + downloadResult.getSongTitle()
					: audioItem.title;
			String status = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners,
					Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners));
			String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners));
			String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
			
			shoutcast = status + newline
					+ currentListeners + newline
					+ peakListeners + newline
					+ maxListeners + newline
					+ bitrate;
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button value passed to
	 * onClick; dismissal goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Stores the text so it survives recreation, and finds the title view lazily because playTrack
	 * and onStop clear the cached reference.
	 */
	private void setStatusText(String text)	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; neither
	 * branch changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
}
