/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * by sending intents to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast668_PlaylistManager. The activity binds the audio and cache services in onStart and
 * unbinds them in onStop, and it registers and unregisters its four local broadcast receivers in
 * the same two callbacks. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, loaded or expanded by the playlist manager, which hands the result over
 * through its static shared-playlist slot and announces it by broadcast. When the audio or cache
 * service connects, or a cache file finishes loading, a CacheSyncTask brings the cache states in
 * line with storage and the player. Track information is fetched and shown through two managed
 * dialogs whose state is kept in the saved Bundle across recreation.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast668 extends MivorioActivity 
		implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Dialog ids for showDialog. DIALOG_TRACK_INFO shows the gathered fields, and
	 * DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose onPrepareDialog branch
	 * starts the lookup task.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The playlist shown in the list. It can be replaced by the manager's shared playlist on a
	 * LOADED or EXPANDED broadcast. It can also become the very object the audio service holds,
	 * when onServiceConnected finds that the service already has the same playlist.
	 */
	private Playlist playlist;
	/**
	 * audioBinding is set before bindService is called and audioBound once the connection arrives.
	 * Checking both in onStart stops a second bind while the first is still pending, and onStop
	 * unbinds when either is set, because bindService has already been called in both cases.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private CacheStatusSource cacheSource;
	/**
	 * Whether the resource track arrays need expanding by the playlist manager. It is kept in the
	 * Bundle, and it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that the first track be played once both the service and the playlist are present.
	 * onCreate resets it to false, and each auto-play check consumes it.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks the
	 * span in which the activity is being torn down for a configuration change.
	 */
	private boolean configRetained;
	/**
	 * Gates for the three "set as" context actions in onContextItemSelected. While they stay
	 * false, those groups do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View infoView;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast is reused for the shuffle and repeat messages, so that quick repeated taps replace
	 * the text shown instead of queueing a new toast for each tap.
	 */
	private Toast toast = null;
	/**
	 * The most recently started sync task. onStop cancels it, and its loop checks isCancelled
	 * before each track.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The refresh menu item, or null when the menu has not been built yet or the refresh action
	 * was removed. startProgressWhenReady remembers a spinner request made before the item
	 * existed, and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh
	 * item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, and -1 when there is none.
	 * It is read only on first creation and cleared at the first chance to play, in
	 * onServiceConnected or updateAdapter, whether or not playback actually starts.
	 */
	private int autoPlayTrack = -1;
	private static boolean showDownloadActions = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int flagsMaskA = -536870913;
	private int flagsMaskB = -536870913;
	private int toolbarSwatch;
	/**
	 * -1 means the colour has not been resolved yet, and onCreate then replaces it with the app's
	 * accent colour.
	 */
	int themeColor = -1;
	/**
	 * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track index, kept
	 * across the permission dialogs and the system settings screen. -1 in both means no request is
	 * pending, and every exit path of the permission flow resets them to -1.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingRingtoneTrack = -1;
	private int displayRotation = -1;

	/**
	 * Track-info dialog state, written to and read back from the Bundle so that the info dialog,
	 * or a lookup in progress, can be rebuilt after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * A stream URI compared in hasNewBadHtml. A live stream whose URI equals it is shown without
	 * downloading its metadata again.
	 */
	volatile String lastBadHtml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev5592.app130677.R.string.Podcast668_activity_title);
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev5592.app130677.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}

		// True when the saved state had the info dialog open or a lookup running. It makes the
		// playlist load below pass a maximum age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a lookup was still running when the state was saved, so the
			// progress dialog's prepare step will start it again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the status line, such as an error from the audio service, into the track
			// title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The extras are read only when there is no saved state, so a rotation does not repeat the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is idle, the playlist is prepared here. When it is already loading or
		// expanding, the activity waits for its broadcast instead of starting a second request.
		if (!Podcast668_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev5592.app130677.R.array.Podcast668_track_types, com.mivorio.dev5592.app130677.R.array.Podcast668_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. When track info was open or
				// pending, 0 is passed instead.
				long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0 : 86400000;
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that needs no expanding is built synchronously from the title,
				// description, type and file arrays, so the list is filled without a round trip to
				// the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast668/podcast_playlist_60";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, com.mivorio.dev5592.app130677.R.array.Podcast668_track_files, com.mivorio.dev5592.app130677.R.array.Podcast668_track_titles,
						com.mivorio.dev5592.app130677.R.array.Podcast668_track_descriptions, com.mivorio.dev5592.app130677.R.array.Podcast668_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				// At this point of onCreate, both playlist and audioService are still null in a
				// new instance, so getShuffleMode returns SEQUENTIAL.
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast668_Episode";
				playlist = tracks.build();

				updateAdapter();
			}
		} else {
			// A restored instance keeps the expandable flag from the Bundle. A fresh one computes
			// it so that the refresh action matches the arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev5592.app130677.R.array.Podcast668_track_types, com.mivorio.dev5592.app130677.R.array.Podcast668_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager is busy with an expansion, so the spinner is shown. Since the menu is
			// not built yet, the request is usually deferred through startProgressWhenReady.
			if (Podcast668_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev5592.app130677.R.array.activity_000_classes);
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
	protected void onToolbarSwatchReady(int rgbIntColor, int rgbTextColor) {
		// -1 means no swatch colour was found, so the previous value is kept.
		if (rgbIntColor != -1) {
			toolbarSwatch = rgbIntColor;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev5592.app130677.R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev5592.app130677.R.string.Podcast668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code passed by requestWriteSettings when it opens the system
		// write-settings screen. If the permission is now granted, the stored ringtone request
		// resumes. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneRequest != -1 && pendingRingtoneTrack != -1) {
					setRingtoneWithPermission(pendingRingtoneRequest, pendingRingtoneTrack);
				}
			} else {
				pendingRingtoneRequest = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding only, without startService, so BIND_AUTO_CREATE creates the audio service if
		// needed. The intent carries the START action and player type 2.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The cache service is started before it is bound, so it keeps running as a started
			// service after onStop unbinds it. BIND_IMPORTANT raises its priority while the
			// activity is bound. The application context keeps the intent independent of this
			// activity.
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);

			int cacheFlags = android.content.Context.BIND_AUTO_CREATE | android.content.Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheConnection, cacheFlags);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast668_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, so every onStart/onStop pair leaves exactly one registration or
		// none.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback cursor are stored on every pause, and
		// restoreScrollPosition reads them back the next time the adapter is set.
		saveScrollState();
		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save is not queued on top of work that will write the file anyway.
		if (playlistExpandable && !Podcast668_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter stops asking the cache service for row states before the service is unbound
		// below.
		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (audioAdapter != null) {
			audioAdapter.setCacheStatusSource(null);
		}

		// The cache is asked to persist before the unbind. cacheService can still be null here if
		// the connection never arrived.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up lazily, so clearing them makes the next use find them again in
		// the current layout.
		titleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	public void onDestroy() {
		// The track-info task is cancelled so that its callback does not act on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is stored only when present. On restore, getParcelable then returns null, which
		// onCreate reads as no lookup in progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing, and the value is put
		// back by a posted scrollTo in onPrepareDialog.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Kept for onSaveInstanceState and refreshed through setStatusText.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react on restart. An EXPANDED status triggers a new expansion,
		// and a SAVED status reloads the file with a one-day maximum age. Any other status leaves
		// the list as it is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast668_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference. The null check that follows
			// covers the case where get() yields null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// If the service has no tracks, it is given this playlist. If it already holds the
				// same playlist, that instance is adopted here and in the adapter, so both sides
				// share the current index and playback state. A different playlist in the service
				// is left untouched.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);

				} else {
					if (playlist.isSamePlaylist(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(existingPlaylist);
						}
					}
				}
				startCacheSync();

				// The service counts as idle when it is stopped, or when it is paused on some
				// other playlist. For example, with autoPlayTrack 3 and the service paused on
				// another podcast, track 3 plays. If the service is playing anything, the request
				// is dropped.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					// The auto-play request is consumed whether or not playback started.
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// Rebuilds the menu, so that goto_current_track now reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Points the cache service at the two cache files named here. A later LOADED broadcast
			// for either name triggers a resync in AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast668_cache.dat");
			// If the audio service is already playing this list, it is marked active again now
			// that the cache service is present.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// Gives the adapter the cache service, so the rows can show download and progress
			// state, and then reconciles the states with storage.
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setCacheStatusSource(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The adapter's source is cleared too, so rows stop querying a disconnected service.
			cacheSource = null;

			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setCacheStatusSource(null);
			}
		}
	};

	private boolean blinkVisible = false;
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each run flips the time label. Starting from false, the first run hides it, the
			// second shows it, and so on.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the player position, moves the seek bar and writes the formatted time, showing
			// 0:00 when the position is -1. It posts itself again 1000 ms later only while the
			// service is playing, so pausing or stopping ends the loop, and so does a null seek
			// bar.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created on the main thread with the activity, and used to post dialog work there, since
	 * showTrackInfo can be reached from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Extras are ignored when PendingIntents are
	 * matched, so callers pass a fresh request code each time to keep one track's pending play
	 * from replacing another's.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// Names the track to play by its index, adds the playlist id when one is given and the
		// manager's action prefix, and adds the title only when it is non-empty.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast668_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}
		// Lets the service reload the playlist if it was started without this activity.
		Intent loadIntent = Podcast668_PlaylistManager.createLoadIntent(context, "Podcast668_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case com.mivorio.dev5592.app130677.R.id.play :
					// Hands this playlist to the service and plays its current index, or index 0
					// when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						startService(intent);
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast668");
					}
					break;
				case com.mivorio.dev5592.app130677.R.id.pause :
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case com.mivorio.dev5592.app130677.R.id.stop :
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case com.mivorio.dev5592.app130677.R.id.prev :
					// When the service is playing this playlist, previous and next go to the
					// service. Otherwise only the local cursor moves and the list is redrawn, with
					// nothing played.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case com.mivorio.dev5592.app130677.R.id.next :
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case com.mivorio.dev5592.app130677.R.id.indicator_shuffle :
					// Only SEQUENTIAL turns into SHUFFLE, and any other mode becomes SEQUENTIAL.
					// Only the local playlist is changed, not the service.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					String shuffleText;
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						shuffleText = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						shuffleText = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_off);
					}
					if (playlist != null) {
						playlist.shuffleMode = shuffleMode;
					}
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					toast.setText(shuffleText);
					toast.show();
					break;
				case com.mivorio.dev5592.app130677.R.id.indicator_repeat :
					// The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
					// playlist or a null repeat mode counts as OFF, so the first tap then selects
					// ONE_TRACK.
					Playlist.RepeatMode newRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (newRepeat) {
						case OFF :
							newRepeat = Playlist.RepeatMode.ONE_TRACK;
							String toastText = getString(com.mivorio.dev5592.app130677.R.string.repeating_current_song);
							setRepeatMode(newRepeat, toastText);
							break;
						case ONE_TRACK :
							newRepeat = Playlist.RepeatMode.ALL_TRACKS;
							String altToastText = getString(com.mivorio.dev5592.app130677.R.string.repeating_all_songs);
							setRepeatMode(newRepeat, altToastText);
							break;
						case ALL_TRACKS :
							newRepeat = Playlist.RepeatMode.OFF;
							String offToastText = getString(com.mivorio.dev5592.app130677.R.string.repeat_is_off);
							setRepeatMode(newRepeat, offToastText);
							break;
						default :
							break;
					}
					break;
			}
		}
	}

	private void setStatusText(String statusText) {
		// The text is kept even when the title view is not found, so it can still be saved and
		// shown again after recreation.
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// Moves the cursor first. The item is then looked up through the adapter, so without
			// an adapter nothing is played.
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// The saved listening position from the cache is resumed. For example, a progress
				// of 90000 adds SEEK_TO 90000, and a negative value adds no SEEK_TO extra.
				int seekTo = cacheService.getProgress(audioItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			titleView = null;
			// If the service is not bound, it is bound with the same play intent, so that the
			// connection callback runs once playback starts.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRingtoneRequest = requestCode;
		pendingRingtoneTrack = trackIndex;
		// A nonzero result means the storage permission is not granted, so ask for it and finish
		// in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// true here means the user has already denied the permission once, so the explanation
			// dialog is shown first. Its OK button asks again using the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(com.mivorio.dev5592.app130677.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Podcast668.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneRequest);
								} else {
									pendingRingtoneRequest = -1;
									pendingRingtoneTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneRequest = -1;
								pendingRingtoneTrack = -1;
							}
						});
				return;
			}
			// The ringtone request code is also the permission request code, so
			// onRequestPermissionsResult can tell which sound type to set.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping as in
		// onRequestPermissionsResult. Any other code sets nothing, and the pending request is
		// cleared in every case.
		switch (requestCode) {
			case 1 :
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
		}
		pendingRingtoneRequest = -1;
		pendingRingtoneTrack = -1;
	}

	// The same listener serves both the positive and the negative button.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Dismissing the dialog with back or by touching outside calls the cancel listener, not
		// the click listener, and both paths are handled by the callers.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request and offers the system screen that grants writing system settings for this
	 * package. The screen is opened with request code 50, and onActivityResult continues from
	 * there.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRingtoneRequest = requestCode;
		pendingRingtoneTrack = trackIndex;
		showPermissionDialog(getString(com.mivorio.dev5592.app130677.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, 50);
						} else {
							pendingRingtoneRequest = -1;
							pendingRingtoneTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingRingtoneTrack = -1;
					}
				});
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and ringtone type only on a phone. Each failure shows its own toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony, so notification and alarm sounds can
					// still be set on a device without a phone radio.
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, folder and type go to SetRingtoneService. Its outcome comes back
					// as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Throws for any type other than the three RingtoneManager constants. The callers here
		// pass only those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
				resId = com.mivorio.dev5592.app130677.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = com.mivorio.dev5592.app130677.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = com.mivorio.dev5592.app130677.R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	private static String buildEventName() {
		// Returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both objects exist and the service holds this same playlist. Several
		// controls use it to choose between the service and the local cursor.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from Android 6.0 (API 23). On older versions there is no
		// runtime check, so it returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone device.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void startRefreshIndicator() {
		boolean pending;
		// Expands the refresh item's action view when the item exists. Otherwise the request is
		// remembered until onCreateOptionsMenu creates the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.action.SAVE", null, this, Podcast668_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast668_playlist.json");
		// The shared slot is filled before the service starts, so the SAVE action finds this
		// playlist waiting for it.
		Podcast668_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startCacheSync() {
		// Each call starts a new task. The field keeps only the latest one, and that is the task
		// onStop cancels.
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	private boolean cachedFileExists(String cachedFile) {
		// Reads the field once, because this runs on the sync task's thread while onStop may set
		// cacheService to null. A null service or a null or empty name gives false.
		AudioCacheService service = cacheService;
		return service != null && cachedFile != null && cachedFile.length() > 0
				&& new File(service.getFilePath(cachedFile)).exists();
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void setSharedPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist differs from the one on screen but is the same as
				// the new one, the service's cursor is carried over. If the service's own index no
				// longer points at its current item, the item is searched in the new list, first
				// by identity and then by URI. For example, index -1 with a current item whose URI
				// sits at position 2 sets the new list to 2.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing an unrelated playlist is left untouched, and the new
					// playlist is not handed to it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The state is copied even when the service's playlist matched the displayed one,
				// in which case the index is kept as it is.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a click that no longer maps to a row, are ignored.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, com.mivorio.dev5592.app130677.Podcast668_Episode.class);
		// If the episode screen is already in the task, the activities above it are cleared and
		// that instance is reused.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The playlist passes through the manager's static slot rather than the intent. The launch
		// itself waits on AdLoader.showInterstitial through ActivityLaunchAction.
		Podcast668_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(com.mivorio.dev5592.app130677.R.string.audio_context_menu_title);
			}
			// Playback and download entries need the cache service. Without it, only the title and
			// the share entry appear.
			if (cacheService != null) {
				// Remote items not yet downloaded get the download and stream choices. Local or
				// downloaded items fall to the else branch further down.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					if (showDownloadActions) {
						// A download is offered unless the file is queued, downloading, downloaded
						// or playing. Download-and-play is also left out while the item is
						// streaming.
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState cacheState = cacheService.getState(item.uri);
							canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_GROUP_PLAY_AND_DOWNLOAD, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_GROUP_DOWNLOAD_IT, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download);
						}
					}
					boolean isTrackDownloading = cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isTrackDownloading) {
						menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState cacheState = cacheService.getState(item.uri);
						canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(CONTEXT_GROUP_PLAY_STREAM, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stream);
					}
					// Pause is shown for the current track while it plays. Stop and rewind are
					// shown while it plays or is paused, rewind only past position 0. Any other
					// track with saved progress above 0 gets rewind.
					boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_GROUP_PAUSE, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_GROUP_STOP, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_REWIND, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_GROUP_REWIND, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
					}
				} else {
					// This branch reads the playlist's stored playbackState instead of querying
					// the service, so it follows the last state copied into the playlist.
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this is the current track and it is playing. For
					// example, a paused current track shows Play and Stop, and Rewind too when the
					// position is above 0.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_GROUP_PLAY, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_GROUP_PAUSE, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_GROUP_STOP, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_REWIND, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_GROUP_REWIND, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
					}

					// Delete appears only for files the cache reports as downloaded.
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(CONTEXT_GROUP_DELETE, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track index and the group id carries the action, as set in
	 * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			int group = menuItem.getGroupId();
			Intent intent;
			switch (group) {
				case CONTEXT_GROUP_SET_AS_RINGTONE :
					// Each "set as" action first needs permission to write system settings.
					// Without it, the system settings screen is offered, and the ringtone request
					// resumes in onActivityResult.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SET_AS_NOTIFICATION :
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SET_AS_ALARM :
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SHARE :
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Builds the share text from the item's title, artist, album, date
								// and URI. The app name is the fallback if that text is empty.
								String identifyText = formatTrackLabel(audioItem);
								if (identifyText.length() == 0) {
									identifyText = getString(com.mivorio.dev5592.app130677.R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, identifyText);
							} else {
								Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_GROUP_INFO :
					if (playlist != null) {
						AudioItem selected = playlist.getItem(trackIndex);
						if (selected != null) {
							// Only records the item and shows the progress dialog. The lookup
							// itself starts in onPrepareDialog.
							pendingItem = selected;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_GROUP_PLAY_AND_DOWNLOAD :
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// A fresh request code keeps this pending play intent from replacing
							// one made for another track.
							int requestCode = RequestCodes.next();

							PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, trackIndex, item.title, requestCode);
							if (pendingIntent != null) {
								if (cacheService != null) {
									// The pending intent is handed over with the download, so it
									// can start playback once the file is ready. When the service
									// is not bound, the same request goes out as a DOWNLOAD intent
									// with the AUTOPLAY extras.
									cacheService.startDownload(item.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast668");
							} else {
								Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_GROUP_DOWNLOAD_IT :
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Without a bound cache service, the download is requested by intent
							// instead of by a direct call, and auto-play is off.
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(item.uri, false);
							}
						}
					}
					break;
				case CONTEXT_GROUP_CANCEL_DOWNLOAD :
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case CONTEXT_GROUP_PLAY_STREAM :
				case CONTEXT_GROUP_PLAY :
					playTrack(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast668");
					break;
				case CONTEXT_GROUP_PAUSE :
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_GROUP_STOP :
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(intent);
						}
					}
					break;
				case CONTEXT_GROUP_REWIND :
					// For the current track, the player seeks to 0 and the saved progress is
					// cleared. For any other track, only the saved progress is reset. The list is
					// redrawn only when one of these happened.
					boolean restart = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							restart = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							restart = true;
						}
						if (restart) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_GROUP_DELETE :
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				default :
					// Groups not handled here go to the superclass. Every handled group returns
					// true, even when a guard meant nothing was done.
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.mivorio.dev5592.app130677.R.menu.podcast_list_options_menu, menu);
		// Share is forced onto the toolbar with its icon. When the share action is switched off,
		// the item is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev5592.app130677.R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev5592.app130677.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case com.mivorio.dev5592.app130677.R.id.goto_current_track :
				// Opens the episode screen only when the service plays this playlist and a track
				// is selected. In every other case it shows a no-track toast, and the item still
				// counts as handled.
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && trackIndex != -1) {
						intent = new Intent(this, com.mivorio.dev5592.app130677.Podcast668_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast668_PlaylistManager.setSharedPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.mivorio.dev5592.app130677.R.id.refresh :
				// Saves the scroll position first, so the list returns to the same place when the
				// refreshed adapter restores it.
				saveScrollState();
				refreshPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast668");
				handled = true;
				break;
			case com.mivorio.dev5592.app130677.R.id.share :
				String shareText = "";
				// With an active service, the text is built from the now-playing line and the
				// current item's URI. For example, a line "Ep 12" and a URI u give the
				// listening_to text for "Ep 12", then a space, then u. Without an active service,
				// the local current item is formatted instead.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.mivorio.dev5592.app130677.R.string.no_track))) {
						shareText = getString(com.mivorio.dev5592.app130677.R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(com.mivorio.dev5592.app130677.R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case com.mivorio.dev5592.app130677.R.id.preferences :
				intent = new Intent(this, com.mivorio.dev5592.app130677.PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle cases leave handled false, so the superclass also receives these items.
			case com.mivorio.dev5592.app130677.R.id.shuffle_mode_on : {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				break;
			}
			case com.mivorio.dev5592.app130677.R.id.shuffle_mode_off : {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;
			}
			case com.mivorio.dev5592.app130677.R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.mivorio.dev5592.app130677.R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.mivorio.dev5592.app130677.R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.mivorio.dev5592.app130677.R.id.stop :
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default :
				handled = false;
				break;
		}

		// The superclass is called only for items not handled above, because of the short-circuit.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same rule as goto_current_track in onOptionsItemSelected, so the item is hidden
		// whenever selecting it would only show the no-track toast.
		MenuItem gotoTrackItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.goto_current_track);
		if (gotoTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = isCurrentPlaylist && trackIndex != -1;
			}
			gotoTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission. The pending request is cleared whatever the
	 * outcome, and for other codes too.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// An empty result array is treated the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneRequest = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE in a named preferences file. The menu items pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored value is on disk when the method
				// returns.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it compares against the old
				// one. It counts as current when the service has no playlist at all.
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The new playlist keeps the repeat and shuffle modes of the one it replaces, so a
				// reload does not reset the user's choices.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist aPlaylist = Podcast668_PlaylistManager.getSharedPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setSharedPlaylistState(playlist);
					updateAdapter();
					// The loaded playlist is written back through the manager, so the shared state
					// changes made above are saved.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// With no saved file to load, a full expansion is started instead.
			if ("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				return;
			}
			// Handled like a load but without saving, since refreshPlaylist asks the manager to
			// save after expanding. The spinner stops here whether or not a playlist arrived.
			if ("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist aPlaylist = Podcast668_PlaylistManager.getSharedPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setSharedPlaylistState(playlist);
					updateAdapter();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshIndicator();
				return;
			}
			if ("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Only ERROR_EXPANDING changes the screen, by stopping the spinner.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING :
						stopRefreshIndicator();
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Receives both outcomes of SetRingtoneService and returns in each case without changing the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change of a cached item redraws every row, since the adapter reads the
			// states from the cache service.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// The deletion toast appears only when the deleted URI belongs to this playlist.
				if (uri != null && uri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(uri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast668.this, com.mivorio.dev5592.app130677.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName != null) {
					// A resync runs only for the two cache files this screen selected in its
					// connection callback.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast668_cache.dat")) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				// Errors without a message are ignored.
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast668.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so events
			// from another podcast's playback do not touch this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0. The bar moves only when the seek bar
					// view exists.
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				// The error replaces the title line and is also kept in statusText for saving.
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.action.LOAD", null, this, Podcast668_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast668_playlist.json");
		// The maximum age is in milliseconds. The result arrives later as a LOADED or NOT_LOADED
		// broadcast.
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast668_PlaylistManager.class);
		// Unlike in onCreate, addTracks is not called here. The shared slot gets a playlist
		// carrying only the name, source, modes and detail class, while the resource array ids
		// travel in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast668/podcast_playlist_60";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast668_Episode";

		Podcast668_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev5592.app130677.R.array.Podcast668_track_files);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev5592.app130677.R.array.Podcast668_track_titles);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev5592.app130677.R.array.Podcast668_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev5592.app130677.R.array.Podcast668_track_types);
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast668_playlist.json");
		expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshIndicator();
	}

	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls swap in the new playlist and, when bound, the cache source.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, com.mivorio.dev5592.app130677.R.layout.podcast_list_row_podcast668));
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
		// Repeats the auto-play check from onServiceConnected for the case where the playlist
		// arrives after the service. Both flags are consumed only when the playlist and the
		// service are both present.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The source is picked in order: the playlist's mode, then the service's mode, then
		// SEQUENTIAL. A playlist whose shuffleMode is null gives null.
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

	private void restoreScrollPosition() {
		// getPreferences is this activity's own preferences file. A missing index gives 0, which
		// is the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// A list with no fully visible row gives NO_POSITION (-1), which is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			pos = pos == RecyclerView.NO_POSITION ? 0 : pos;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					// The playback state and current index are stored next to the scroll index.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private String formatTrackLabel(AudioItem audioItem) {
		String identifyTrack = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details in parentheses follow the title and the URI follows the label. For
				// example, title "Ep 5", artist "Host", album "Season 1" and URI u give "Ep 5
				// (Host, Season 1) u", which then goes into the listening_to string. The date is
				// parsed and shown as an abbreviated date.
				if (hasArtist || hasAlbum || hasYear) {
					String label = trackTitle + " (";
					if (hasArtist) {
						label = label + artist;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasYear) {
							Date dateYear = DateParser.parse(year);
							label = label + ", " + DateUtils.formatDateTime(this, dateYear.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						label = label + album;
						if (hasYear) {
							Date dateYear = DateParser.parse(year);
							label = label + ", " + DateUtils.formatDateTime(this, dateYear.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date dateYear = DateParser.parse(year);
						label = label + DateUtils.formatDateTime(this, dateYear.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					trackTitle = label + ")";
				}
				identifyTrack = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
			} else {
				// Without a title, only the URI is used, and an empty string is used when that is
				// missing too.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					identifyTrack = audioItem.uri;
				}
			}
		}
		identifyTrack = getString(com.mivorio.dev5592.app130677.R.string.listening_to, identifyTrack);
		return identifyTrack;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO :
				// The info view is kept in a field, so onPrepareDialog and onSaveInstanceState can
				// reach its text views and scroll view. Both OK and cancel clear showingTrackInfo,
				// so the dialog is not reopened after recreation.
				infoView = LayoutInflater.from(this).inflate(com.mivorio.dev5592.app130677.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev5592.app130677.R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GET_TRACK_INFO :
				ProgressDialog pendingDialog = new ProgressDialog(this);
				pendingDialog.setMessage(getString(com.mivorio.dev5592.app130677.R.string.getting_track_info));
				pendingDialog.setIndeterminate(true);
				// Cancelling stops the running lookup and calls removeDialog, so the dialog is
				// discarded and a later showDialog creates it anew.
				pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return pendingDialog;
			default :
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO :
				// Fills the dialog only while showingTrackInfo is set. Each section with an empty
				// or null value is hidden with its heading and divider, and the title falls back
				// to a no-title string.
				if (!showingTrackInfo || infoView == null) {
					return;
				}
				TextView titleText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.title_text);
				if (titleText != null) {
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(com.mivorio.dev5592.app130677.R.string.track_has_no_title));
				}
				View artistHeading = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_heading);
				View artistLine = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_heading);
				View albumLine = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_heading);
				View yearLine = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_heading);
				View descriptionLine = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the saved offset is applied after the dialog's views have
							// been laid out. The offset is restored only when a description is
							// shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO :
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream's metadata is downloaded only when its URI differs from
					// lastBadHtml. Otherwise the dialog shows the item with an empty result.
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							pendingItem = item;
							Downloader.DownloadListener listener = new Podcast668TrackInfoDownloadListener(this, item);
							Downloader downloader = new Downloader(listener);
							pendingTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Listener listener = new Podcast668TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "podcast" and URI "ep1.mp3" open
								// "podcast/ep1.mp3" from the assets. A null or empty folder opens
								// "ep1.mp3".
								String file = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// posted step closes the progress dialog and shows the item with
								// an empty result.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so a posted step closes
					// the progress dialog after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Clears the lookup state at once and posts the rest to the main thread, so it can be called
	 * from a task's callback. A null or empty result gives just the item title. Otherwise the song
	 * title is added below a blank line, and status, listener, peak, maximum and bitrate lines
	 * fill the metadata section.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastMetadata = "";
					String separator = System.getProperty("line.separator");
					if (result == null || result == DownloadResult.empty()) {
						infoTitle = item.title;
					} else {
						if (result.getSongTitle().length() > 0) {
							infoTitle = item.title + separator + separator + result.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						// A nonzero status reads as online and zero as offline.
						String statusline = getString(result.status != 0 ? com.mivorio.dev5592.app130677.R.string.metadata_status_online : com.mivorio.dev5592.app130677.R.string.metadata_status_offline);
						shoutcastMetadata += statusline
								+ separator
								+ getString(com.mivorio.dev5592.app130677.R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ separator
								+ getString(com.mivorio.dev5592.app130677.R.string.metadata_peak_listeners,
										result.peakListeners)
								+ separator
								+ getString(com.mivorio.dev5592.app130677.R.string.metadata_max_listeners,
										result.maxListeners)
								+ separator
								+ getString(com.mivorio.dev5592.app130677.R.string.metadata_bitrate,
										result.bitrate);
					}
					infoShoutcast = shoutcastMetadata;
					// Artist, album and year are set to empty strings, so the info dialog hides
					// those sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewBadHtml(String fromUri) {
		// True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null
		// every non-null URI counts as new.
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// Redraws only when the background pass changed a state and the task was not cancelled
			// in the meantime.
			if (!isCancelled() && modified) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		// Brings the cache states in line with the files on storage and the player's state.
		@Override
		protected Boolean doInBackground(Void... unused) {
			// For each tracked track, a pinned item whose file or storage is gone is unpinned, and
			// an unpinned DOWNLOADED item is pinned when its file exists or reset to NONE when it
			// does not. With the audio service bound, queued items may start downloading and the
			// player's state is also synced.
			boolean modified = false;
			int nTracks;
			// Copied once, so the loop keeps a single service reference even if onStop sets the
			// field to null meanwhile.
			final AudioCacheService cacheService = Podcast668.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean haveSDCard = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, every track is compared against an
					// empty item, and isCurrentTrack is combined with isCurrentPlaylist wherever
					// it is used.
					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					nTracks = playlist.size();
					modified = false;
					for (int trackIndex = 0; trackIndex < nTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							if (cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.pinned) {
									if (!(haveSDCard && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(fromUri, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (haveSDCard && cachedFileExists(cacheItem.fileName)) {
											cacheService.setPinned(fromUri, true);
										} else {
											cacheService.setState(fromUri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued remote items that are not live streams start downloading
								// only while downloads are allowed.
								if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									if (!(isCurrentPlaylist && isCurrentTrack)) {
										cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState cacheState;
								// The current track's state mirrors the player. Playing gives
								// STREAMING or PLAYING depending on the source, and paused gives
								// PAUSED.
								if (audioService.isPlaying()) {
									cacheState = audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									// In any other player state the current track is left
									// unchanged and does not count as modified.
									continue;
								}
								cacheService.setState(fromUri, cacheState);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service, only the pinning rules run.
					nTracks = playlist.size();
					modified = false;
					for (int trackIndex = 0; trackIndex < nTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.pinned) {
									if (!(haveSDCard && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(fromUri, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (haveSDCard && cachedFileExists(cacheItem.fileName)) {
											cacheService.setPinned(fromUri, true);
										} else {
											cacheService.setState(fromUri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return modified;
		}
	}

	/**
	 * Context-menu group ids. The group carries the action and the item id carries the track
	 * index. They are compile-time constants, so the switch in onContextItemSelected can use them,
	 * and all fourteen values are distinct.
	 */
	private static final int CONTEXT_GROUP_PLAY = 0x0F;
	private static final int CONTEXT_GROUP_PAUSE = 0x10;
	private static final int CONTEXT_GROUP_STOP = 0x11;
	private static final int CONTEXT_GROUP_REWIND = 0x12;
	private static final int CONTEXT_GROUP_DOWNLOAD_IT = 0x0C;
	protected static final int CONTEXT_GROUP_PLAY_AND_DOWNLOAD = 0x0B;
	private static final int CONTEXT_GROUP_PLAY_STREAM = 0x0E;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 0x0D;
	/**
	 * These three values equal the ringtone request codes 1, 2 and 3 that their handlers pass on.
	 */
	private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 0x01;
	protected static final int CONTEXT_GROUP_DELETE = 0x13;
	private static final int CONTEXT_GROUP_INFO = 0x06;
	private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION = 0x02;
	private static final int CONTEXT_GROUP_SET_AS_ALARM = 0x03;
	private static final int CONTEXT_GROUP_SHARE = 0x04;

}
