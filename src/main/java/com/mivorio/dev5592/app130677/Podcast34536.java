/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through a bound
 * AudioService and AudioCacheService. The playlist is either built directly from array resources
 * or loaded and expanded by Podcast34536_PlaylistManager, which reports back through local
 * broadcasts handled by the inner receivers. onStart binds both services and registers every
 * receiver, and onStop saves state, cancels the cache sync, unbinds and unregisters, so the
 * service fields are only usable between those two calls. Context menu items carry the track index
 * as item id and the action as group id, and onContextItemSelected dispatches on that group.
 * CacheSyncTask reconciles each track's cache entry with the files on disk and with the service's
 * current track off the main thread.
 */
package com.mivorio.dev5592.app130677;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast34536 extends MivorioActivity
		implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
	/**
	 * Each receiver is created and registered in onStart and unregistered and set back to null in
	 * onStop, so a non-null value means it is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	/**
	 * True when the playlist must come from the playlist manager (load or expand) instead of being
	 * built inline; it is saved in the instance bundle and decides whether onStop saves the
	 * playlist file and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Most recently started sync task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean retainingInstance;

	/**
	 * Track info dialog state: onSaveInstanceState writes these fields and onCreate reads them
	 * back, so dialog 2 can be refilled after the activity is recreated. trackInfoItem is the
	 * track whose info is being fetched behind progress dialog 3.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask currentTask;
	boolean trackInfoShowing;
	/**
	 * isNewBadHtml compares a live stream's uri with this value; when they are equal, the info
	 * download is skipped and the dialog opens with an empty result. It is kept across recreation
	 * under the bundle key read in onCreate.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it once.
	 */
	int accentColor = -1;
	private int toolbarSwatch;
	/**
	 * refreshPending decides whether the menu keeps the refresh item; refreshSpinning records a
	 * spinner request made before that item existed, which onCreateOptionsMenu replays.
	 */
	private boolean refreshPending;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * flow; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean playFirstOnConnect;
	private int lastSeekPosition = -536870913;
	private int pendingSeekPosition = -536870913;

	private AudioService audioService;
	/**
	 * audioBound becomes true in onServiceConnected; audioBindRequested is true from bindService
	 * until onStop, so a bind in flight is not repeated.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private AudioCacheService cacheService;
	/**
	 * Same bound and requested pair as for the audio service, reset together in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Context menu groups 1, 2 and 3 only act when the matching flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareEnabled adds the share item to each track's context menu and lets group 4 run;
	 * showShareAction shows share as a toolbar action or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every run of the blink runnable; it decides whether the next run shows or hides
	 * the current time.
	 */
	private boolean blinkOn = false;

	/**
	 * Shared across instances; when false the download and download-and-play items are left out of
	 * the context menu.
	 */
	private static boolean downloadAndPlayEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none, and it is reset to -1 after the first attempt on service connect or in
	 * refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the activity, so posted runnables run on the main thread; the dialog code uses
	 * it to leave the current callback before touching dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run alternates the current time view: with blinkOn false the view is hidden and blinkOn
	 * becomes true, so the next run shows it again. Nothing happens while the view has not been
	 * looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label; a position of -1 shows "0:00".
	 * It reposts itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop until something posts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast34536.this.seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * On connect, keeps the service reference and reconciles playlists: an empty service gets this
	 * playlist, a service already holding the same playlist has its instance adopted here, and a
	 * different non-empty playlist is left playing. It then starts a cache sync and performs any
	 * pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// Adopting the service's instance makes the list and the player share one
					// object, so current index and playback state shown here are the ones the
					// service changes.
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				startCacheSync();
				// Auto play only takes over an idle service: stopped, or paused on some other
				// playlist. Paused on this same playlist counts as busy, so the user's paused
				// episode is not replaced.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					// Cleared even when nothing was played, so a later reconnect does not start
					// the track again.
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					if (serviceIdle) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
			// Rebuilds the menu so the go-to-current item reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * On connect, selects the cache files, points the adapter's status source at the service and
	 * starts a sync; on disconnect, detaches the adapter. The service field itself is only cleared
	 * in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The same two calls onStart makes when the service is already bound, so the selected
			// cache files are identical on either path.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast34536_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatus = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	private int displayRotation = -1;

	private CacheStatusSource cacheStatus;

	/**
	 * The requestCode should differ per call: with flags 0 an existing PendingIntent whose intent
	 * matches (extras are not compared) is returned with its old extras, so callers pass
	 * RequestCodes.next().
	 */
	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist,
												 int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the manager's
	 * action prefix, the playlist id and title when present, and a pending LOAD intent for the
	 * saved playlist file. A null playlist only drops the id extra; an empty title is left out.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34536_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}

		Intent loadIntent = Podcast34536_PlaylistManager.createLoadIntent(context,
				"Podcast34536_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Restores dialog, status and spinner state from the bundle, reads auto play only on a fresh
	 * start, then either asks the playlist manager to load the saved playlist or builds the
	 * playlist inline from resources.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast34536_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// set when the track info dialog is showing or was still being fetched
		boolean trackInfoPending;
		if (bundle != null) {
			// trackInfoPending ends up true when the info dialog was showing or a fetch was
			// running, which later stops the cached playlist load from using the 24-hour age.
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			refreshPending = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only when there is no saved bundle, so a rotation does not
		// trigger auto play a second time.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// When the manager is idle the playlist is requested or built now; when it is already
		// loading, its broadcasts will deliver the result.
		if (!Podcast34536_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34536_track_types,
					R.array.Podcast34536_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// 86400000 ms is 24 hours; 0 is passed instead when a track info dialog was
				// showing or being fetched at recreation.
				loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are assembled from the four resource arrays here, with
				// no manager round trip, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast34536/podcast_playlist_66";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast34536_track_files,
						R.array.Podcast34536_track_titles,
						R.array.Podcast34536_track_descriptions,
						R.array.Podcast34536_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34536_Episode";
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; a restored instance keeps the values
			// read from the bundle.
			if (bundle == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34536_track_types,
						R.array.Podcast34536_track_files);
			}
			// The spinner may not start yet if the menu does not exist; beginRefreshSpinner then
			// records the request.
			if (Podcast34536_PlaylistManager.isExpanding(this)) {
				beginRefreshSpinner();
			}
		}

		// The hardware volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Inflates the list menu, shows or removes the share action, keeps the refresh item only while
	 * refreshPending is set, and starts a spinner that was requested before the item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is left null when the item is removed, which makes the spinner helpers fall
		// back to the refreshSpinning flag.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				beginRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * The go-to-current item is visible only when the service is playing this playlist and the
	 * playlist has a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
		if (goToCurrent != null) {
			boolean showGotoItem = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playingThisPlaylist && currentTrack != -1) {
					showGotoItem = true;
				}
			}
			goToCurrent.setVisible(showGotoItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34536_activity_title);
	}

	/**
	 * Builds the share text inside the listening_to string: the title, then album, artist and
	 * formatted date in parentheses for those present, then the uri. For example title "Ep",
	 * artist "Ann" and nothing else gives "Ep (Ann) " followed by the uri. Without a title only
	 * the uri is used, and a null track gives an empty inner text.
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or date is
				// non-empty, and commas appear only between parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							Date date = DateParser.parse(year);
							title = title + ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title = title + ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title = title + DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title = title + ")";
				}

				// The title is non-empty on this branch, so a space always separates it from the
				// uri.
				if (title.length() > 0) {
					title = title + " ";
				}

				title = title + track.uri;
				text = title;
			} else {
				String url = track.uri;
				String urlText;
				if (url != null && url.length() > 0) {
					urlText = track.uri;
				} else {
					urlText = "";
				}

				text = urlText;
			}
		}

		String message = this.getString(R.string.listening_to, new Object[]{text});
		return message;
	}

	/**
	 * The item id carries the track index and the group id the action, as set in
	 * onCreateItemContextMenu. Every recognised group returns true even when its checks stop it
	 * from doing anything; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 stores the track and opens progress dialog 3, whose preparation starts the
			// info fetch.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						trackInfoItem = track;
						this.showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
				case 1:
					// For groups 1 to 3 the group number doubles as the pending request code;
					// without write-settings access the user is first sent to the system screen,
					// and the flow continues in onActivityResult.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundAfterPermission(1, trackIndex);
						} else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundAfterPermission(2, trackIndex);
						} else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundAfterPermission(3, trackIndex);
						} else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					// Shares the describeTrack text, falling back to the app name wrapped in
					// listening_to; a missing playlist or track only shows a toast.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								String songInfo = describeTrack(track);
								if (songInfo.length() == 0) {
									String appName = AppUtils.getAppName(this, accentColor);
									songInfo = this.getString(R.string.listening_to, new Object[]{appName});
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", songInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// The position of default among the cases has no effect; groups 11 to 19 still
				// reach their own cases.
				default:
					return super.onContextItemSelected(menuItem);

				// Download and play: only for remote tracks that are not live streams. A
				// PendingIntent that plays this track is handed to the cache service so playback
				// starts when the download ends; when the service is not bound, the same request
				// goes out as a DOWNLOAD intent with the auto play extras.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isRemote()) {
							if (!track.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPendingPlayIntent(this,
										playlist,
										trackIndex,
										track.title,
										requestCode);
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.startDownload(track.uri, false, true, pendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
												pendingIntent);
										this.startService(intent);
									}

									analyticsEventName();
									this.getActivityTitleForAnalytics();
									Analytics.trackEvent("Podcast", "Play", "Podcast34536");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Download only: the same remote, non-live check, with AUTOPLAY false on the
				// intent path.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isRemote()) {
							if (!track.type.isLiveStream()) {
								Intent intent;
								if (cacheService == null) {
									intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									cacheService.download(track.uri, false);
								}
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it the item does nothing.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;

				// Stream and play share playTrack, which resumes from any stored cache progress
				// for the track.
				case 14:
				case 15:
					playTrack(trackIndex);
					analyticsEventName();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34536");
					break;

				// Pause and stop only act when the service is playing this playlist and the chosen
				// track is its current one, so an item from a stale menu cannot stop another
				// track.
				case 16:
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Rewind: for the current track the service seeks to 0 and the stored progress is
				// reset; for any other track only the stored progress is reset, which needs the
				// cache service. The list is redrawn only when one of these happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}

							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete goes straight to the bound cache service, otherwise through a DELETE
				// intent that starts it.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
								this.startService(intent);
							} else {
								cacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Play gives the service this playlist and plays its current index (0 with no playlist).
	 * Previous and next go through the service when it plays this playlist, otherwise they only
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34536");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingThisPlaylist has already checked audioService for null, so using it
				// here is covered.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, showing the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				int messageId;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						messageId = R.string.repeating_current_song;
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						messageId = R.string.repeating_all_songs;
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						messageId = R.string.repeat_is_off;
						break;
					default:
						return;
				}

				this.setRepeatMode(mode, this.getString(messageId));
			}
		}

	}

	/**
	 * Walks the playlist off the main thread and corrects cache entries: pinned flags must match
	 * files on disk, queued entries restart downloading, and only the service's current track may
	 * be PLAYING, STREAMING or PAUSED. It returns whether anything changed so the main thread can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		public CacheSyncTask() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a run that changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// A local copy keeps this run's reference even if onStop clears the field while the
			// loop is running.
			final AudioCacheService cacheService = Podcast34536.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean hasValidStorageState = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				// With the audio service bound the loop also fixes playback states; without it
				// only the pinned and downloaded checks run.
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack;
					if (playingThisPlaylist) {
						currentTrack = audioService.getCurrentItem();
					} else {
						// The placeholder's comparison result never matters, because every use of
						// isCurrentTrack is paired with playingThisPlaylist.
						currentTrack = AudioItem.empty();
					}

					int end = playlist.size();

					for (int i = 0; i < end && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (cacheService.isTracked(uri)) {
								CacheItem item = cacheService.getItem(uri);
								// A pinned entry is unpinned when storage is unavailable or its
								// file is gone; an unpinned DOWNLOADED entry is pinned when its
								// file exists, otherwise reset to NONE. For example a downloaded
								// episode whose file was removed becomes NONE and marks the run as
								// changed.
								if (item.pinned) {
									if (!(hasValidStorageState && isCachedFilePresent(item.fileName))) {
										cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasValidStorageState && isCachedFilePresent(item.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// QUEUED entries restart downloading only when downloads are
								// allowed and the track is remote and not live; PLAYING or
								// STREAMING entries that are not the service's current track
								// become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream()) {
										cacheService.download(track.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist ||
										!isCurrentTrack)) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							CacheItem.CacheState value;
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other service state its entry is left as it is.
							if (playingThisPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										value = CacheItem.CacheState.STREAMING;
									} else {
										value = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}

									value = CacheItem.CacheState.PAUSED;
								}

								cacheService.setState(uri, value);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, every tracked entry that is pinned with a missing file,
					// or downloaded and unpinned, is updated and counts as a change; the continue
					// statements skip entries that need nothing.
					int end = playlist.size();

					for (int i = 0; i < end && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem item = cacheService.getItem(uri);
								if (item.pinned) {
									if (hasValidStorageState && isCachedFilePresent(item.fileName)) {
										continue;
									}

									cacheService.setPinned(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (hasValidStorageState && isCachedFilePresent(item.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * Handles the playlist manager's results: LOADED and EXPANDED adopt the manager's playlist,
	 * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean resumeOnNewLoad = true;
				// resumeOnNewLoad is false when there is no service or the service holds a
				// different playlist; a service with no playlist still counts, so it is given the
				// new one.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumeOnNewLoad = false;
				}

				// Both modes are read before the playlist field is replaced, so shuffle carries
				// over from the old playlist while repeat goes back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast34536_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced before the list is redrawn, so the
					// restored current index is already in the playlist the adapter shows. After a
					// load the playlist is also written back to the file.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylistToFile();
					if (resumeOnNewLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resumeOnNewLoad = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumeOnNewLoad = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast34536_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (resumeOnNewLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Expansion results end the spinner whether or not a playlist was available.
				endRefreshSpinner();
			} else if (!"com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.ERROR".equals(action)) {
				// SAVED broadcasts do nothing; only ERROR reaches this status check.
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							endRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, deletions of a track in
	 * this playlist show a toast, loading either of this screen's cache files restarts the sync,
	 * and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri;
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The toast appears only when the deleted uri belongs to this playlist.
				if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
					uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null &&
							playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast34536.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
					// Only the two cache files this screen selects trigger a resync; other loaded
					// files are ignored.
					uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
					if (uri != null && (uri.equals("audio_cache.dat") || uri.equals("Podcast34536_cache.dat"))) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
					if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
						String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Toast.makeText(Podcast34536.this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}

		}
	}

	/**
	 * Ignores every broadcast while the service is unbound or playing another playlist; otherwise
	 * redraws on state changes, moves the seek bar on position changes and shows error messages as
	 * the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A position broadcast without the extra moves the seek bar to 0.
					int newPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(newPosition));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String message;
				if ((message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE")) != null) {
					showStatusText(message);
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Stores scroll and playback state in the activity preferences each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists the manager's stored status decides what happens on return:
	 * EXPANDED expands again and SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast34536_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets an empty playlist with this screen's name, modes and detail activity as the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save
	 * the result to the JSON file. The spinner ends on EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast34536_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast34536/podcast_playlist_66";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34536_Episode";
		Podcast34536_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34536_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34536_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34536_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34536_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34536_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.action.LOAD", null, this,
				Podcast34536_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34536_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four
	 * receivers that onStop unregisters.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// audioBindRequested prevents a second bind between bindService and onServiceConnected.
		// onStop resets it together with audioBound.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding keeps it running after onStop unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast34536_cache.dat");
		}

		// Filters list every action the receiver switches on, plus DEFAULT as a category.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

	}

	/**
	 * Tears down in a fixed order: save the playlist, cancel the sync, unbind audio, detach the
	 * adapter's cache source, save and unbind the cache, unregister receivers, then drop cached
	 * views and the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when it is manager-backed and no save is already in progress.
		if (playlistExpandable && !Podcast34536_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		// This runs before the unbind below because that block sets cacheService to null.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use, so stale references are not kept across a
		// stop.
		trackTitleView = null;
		seekBar = null;
		endRefreshSpinner();
	}

	/**
	 * Cancels any running info fetch so its callback does not reach a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it; the title view is
	 * looked up lazily because onStop and playTrack clear it.
	 */
	private void showStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}

	}

	/**
	 * Looks up the time view lazily and skips the update when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False for a null or empty name or an unbound service; otherwise checks the service's path
	 * for the name on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 &&
				new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Each call starts a new task; the field only keeps the latest, which is the one onStop
	 * cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	// Hands the loaded playlist to the audio service, keeping the track it is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. A service with no playlist simply
		// receives the new one, and the callers shown have already assigned newPlaylist to the
		// playlist field before calling.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				// If the service's list matches the current playlist no index repair is needed; if
				// it is a different playlist altogether, the method returns without handing
				// anything over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept while it still points at the item being played;
					// otherwise the item is looked up in the new playlist by identity, then by
					// uri, and -1 leaves the new playlist's index untouched.
					int playingIndex = serviceList.getCurrentIndex();
					if (playingIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingIndex = newPlaylist.indexOf(currentItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// Copying the service's playback state lets the context menu and list read the
				// real state from this playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service keeps player type 2 for every playlist this screen hands over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist and cache source,
	 * then restores the saved scroll and performs pending auto play with the same idle rule as the
	 * service connection.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The first adapter receives cacheService as it is at that moment, which may still be null
		// before the cache service connects.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast34536));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
		}

		restoreScrollPosition();
		// Auto play waits until both the playlist and the service exist; whichever of refreshList
		// and onServiceConnected sees both first consumes it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstOnConnect) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Marks the track current, then asks the service to play it, resuming from the cache's stored
	 * progress when that is 0 or more. The track is looked up through the adapter, so nothing
	 * plays before the adapter exists.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			// A stored progress below 0 means no SEEK_TO extra, so the service chooses the start
			// position.
			if (cacheService != null) {
				int position = cacheService.getProgress(track.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
				}
			}

			startService(intent);
			trackTitleView = null;
			// Binding with the play intent covers the case where onStart's bind has not completed
			// or was undone by onStop.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}

		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent is started.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.action.SAVE", null,
				this, Podcast34536_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34536_playlist.json");
		Podcast34536_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The current playlist's mode wins, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative indexes are ignored. The playlist goes into the manager's static slot before the
	 * episode screen is launched through the interstitial helper, with CLEAR_TOP set.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast34536_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast34536_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(Podcast34536.this,
				new ActivityLaunchAction(Podcast34536.this, intent));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Share prefers the service's now-playing text plus the current item's uri, falls back to
	 * describeTrack on the selected track, and finally to the app name. Items not marked handled
	 * here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Intent intent;
		if (itemId == R.id.share) {
			handled = true;
			String text = "";
			// Now-playing text equal to the no_track string is skipped, but the uri is still
			// appended when a current item exists.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				text = describeTrack(track);
			}

			// When no text was found, the listening_to string is filled with the app name so the
			// shared text is never empty.
			if (text.length() == 0) {
				String appName = AppUtils.getAppName(this, accentColor);
				text = this.getString(R.string.listening_to, new Object[]{appName});
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
		} else if (itemId == R.id.preferences) {
			handled = true;
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else if (itemId == R.id.stop) {
			handled = true;
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.goto_current_track) {
			handled = true;
			boolean playlistValid = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				playlistValid = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}

			if (playlistValid && currentTrack != -1) {
				intent = new Intent(this, Podcast34536_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrack);
				Podcast34536_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.refresh) {
			// Refresh stores the scroll and playback state before re-expanding, so the list
			// position survives the rebuild.
			handled = true;
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast34536");
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a per-track menu whose group ids encode actions for onContextItemSelected. Remote
	 * tracks that are not yet downloaded get download, cancel, stream, pause, stop and rewind
	 * items by cache state; other tracks get play, pause, stop, rewind and delete by playback
	 * state. Without the cache service only the header and share are shown.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// thisTrackIsPlaying means the service holds this playlist and the row is its current
			// index, whatever the actual playback state.
			if (cacheService != null) {
				boolean thisTrackIsPlaying = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
				if (track != null && track.isRemote() && !track.isLiveStream() && !cacheService.isDownloaded(track.uri)) {
					if (downloadAndPlayEnabled) {
						String url = track.uri;
						CacheItem.CacheState state;
						// Download items appear only while the entry is none of QUEUED,
						// DOWNLOADING, DOWNLOADED and PLAYING; for example a QUEUED entry offers
						// neither, and a STREAMING entry offers download but not
						// download-and-play.
						boolean downloadEnabled = cacheService != null &&
								(state = cacheService.getState(url)) != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;

						if (downloadEnabled) {
							if (cacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					String cancelUri = track.uri;
					// Cancel appears only while the entry is DOWNLOADING.
					boolean cancelVisible = cacheService != null && (cacheService.getState(cancelUri) == CacheItem.CacheState.DOWNLOADING);
					if (cancelVisible) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the entry is already streaming, downloading,
					// downloaded or playing.
					String streamUri = track.uri;
					CacheItem.CacheState streamState;
					boolean streamEnabled = cacheService != null &&
							(streamState = cacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;

					if (streamEnabled) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// Rewind is offered for the current track once the service position passes 0,
					// and for any other track once the cache has stored progress above 0.
					if (thisTrackIsPlaying && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (thisTrackIsPlaying &&
							(audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(track.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// playbackState comes from the playlist, which syncServicePlaylist fills from
					// the service; play is hidden only when this row is current and playing.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!thisTrackIsPlaying || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (thisTrackIsPlaying) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(track.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for tracks the cache reports as downloaded.
					if (track != null && cacheService.isDownloaded(track.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid index, with or without the cache service.
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * requestCode is 1, 2 or 3 and is also used as the permission request code.
	 * onRequestPermissionsResult maps it back to the RingtoneManager types (ringtone,
	 * notification, alarm).
	 */
	private void setSoundAfterPermission(int requestCode, int trackIndex) {
		// Recorded first so onRequestPermissionsResult and the dialog buttons can find the request
		// later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog explains the request before the
			// system prompt; otherwise the prompt is shown directly with the sound type as request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// Any answer other than positive drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast34536.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, buttonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// With storage permission already granted the sound is applied at once and the pending
			// request is cleared.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * dismissing with back runs the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If the refresh item does not exist yet, the request is stored in refreshSpinning and
	 * replayed by onCreateOptionsMenu.
	 */
	private void beginRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner when there is an item and always clears any deferred request.
	 */
	private void endRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Compares the storage state with the string "mounted", the value of
	 * Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks external storage, the playlist, the index and the track type in that order, showing a
	 * toast naming the sound type for each failure, then passes the track, folder and type to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if (this.isWifiOnly() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the RingtoneManager ringtone, notification and alarm types are valid; any other value
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(messageId);
	}

	/**
	 * Writes the first fully visible row (0 when none is fully visible, which the layout manager
	 * reports as -1), the playback state name and the current index to the activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompleteVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteVisibleItemIndex == -1) {
				firstCompleteVisibleItemIndex = 0;
			}

			SharedPreferences prefs = Podcast34536.this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompleteVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}

	}

	/**
	 * Scrolls to the row saved by savePlaybackState, defaulting to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstCompleteVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstCompleteVisibleItemIndex);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Saves the same keys onCreate reads; the info dialog's scroll offset is captured only while
	 * that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshPending);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * A colour of -1 leaves the stored swatch unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int backgroundColor) {
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	/**
	 * True when the telephony service is unavailable or reports a phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isWifiOnly() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request and, after confirmation, opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult picks up.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.mivorio.dev5592.app130677");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, buttonListener, cancelListener);
	}

	/**
	 * On return from the settings screen with access granted and both pending values set, the
	 * storage permission step runs next; without access the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending values are cleared after every result, including a denial or an unrelated
		// request code.
		switch (requestCode) {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm, applied to the
			// stored track index only when the first result is granted.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * named preferences file, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so quick taps update its text instead of stacking new
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast34536.this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}

	}

	/**
	 * Unlike setRepeatMode, the new mode is not written to preferences and no message means no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The service shares this playlist instance while it plays this playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Podcast34536.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * New and reloaded playlists always start with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Dialog 2 is filled from the stored track info fields; dialog 3 starts the fetch that will
	 * later open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info view exists only after onCreateDialog inflated it, and is filled only while
		// trackInfoShowing is set.
		if (id == 2) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field has a heading, a divider and a text view; all three are shown when
				// the value is non-empty and hidden with GONE otherwise, and the same pattern
				// repeats for album, year, shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out; the saved offset is restored only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Podcast34536.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Without a track the progress dialog is removed; otherwise live streams, assets and
			// remote files each use a different fetch task, whose callback later calls
			// showTrackInfoDialog.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose uri differs from lastBadHtml is downloaded; one equal to
					// it skips the download and the dialog opens with an empty result.
					if (isNewBadHtml(trackItem.uri)) {
						trackInfoItem = trackItem;
						Downloader.DownloadListener taskCallback = new Podcast34536TrackInfoDownloadListener(this, trackItem);
						Downloader downloader = new Downloader(taskCallback);
						currentTask = downloader;
						downloader.execute(new String[] {trackItem.uri});
						return;
					}
					showTrackInfoDialog(trackItem, DownloadResult.empty());
					return;
				}

				trackInfoItem = trackItem;
				TrackInfoTask.Listener infoCallback = new Podcast34536TrackInfoLoadedCallback(this, trackItem);
				// Assets are read through an AssetFileDescriptor opened from the app's assets.
				if (trackItem.isAsset()) {
					AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
					currentTask = infoTask;
					try {
						String uri = trackItem.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						// The path is the playlist folder and the uri joined by a slash, for
						// example folder "pods" and uri "a.mp3" give "pods/a.mp3"; a null or empty
						// folder leaves the uri alone.
						String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
						infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and the info
						// dialog still opens, with an empty result.
						e.printStackTrace();
						currentTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									Podcast34536.this.showTrackInfoDialog(trackItem, DownloadResult.empty());
								}
							});
						}
					}
					return;
				}

				// Any other track is fetched by its uri with the remote task.
				RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
				currentTask = infoTask;
				infoTask.execute(new String[] {trackItem.uri});
				return;
			}

			// Removal of the progress dialog is posted so it runs after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Dialog 2 is the track info dialog whose OK or cancel clears trackInfoShowing; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								trackInfoShowing = false;
							}
						}).create();
				break;
			case 3:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling acts only while a task exists; removeDialog makes the next
						// showDialog(3) build a fresh progress dialog.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				result = progress;
				break;
			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * False for a null uri, and for a uri equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String trackUri) {
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}

	/**
	 * Fills the fields dialog 2 displays. With a non-empty download result the title gets the
	 * stream's song title after two line breaks when there is one, and a block of server status,
	 * listener counts and bitrate is built; otherwise only the item title is used. Artist, album
	 * and year are cleared, so their rows are hidden.
	 */
	private void setTrackInfo(AudioItem trackItem, DownloadResult result) {
		String shoutcastInfo;
		if (result != null && result != DownloadResult.empty()) {
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? trackItem.title + lineBreak + lineBreak + result.getSongTitle() : trackItem.title;
			// A result status of 0 selects the offline text, any other value the online text.
			int stringId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastInfo = getString(stringId) + lineBreak +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
	 * the info fields, resets the scroll to the top and shows dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final DownloadResult result) {
		currentTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(trackItem, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}
}
