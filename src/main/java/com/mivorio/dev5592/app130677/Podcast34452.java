/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting from it. It binds to an audio playback service and an audio cache service. User
 * actions from row taps, context menus, toolbar items and transport buttons go to those services
 * either by direct calls or by service intents. An expandable playlist is loaded, expanded and
 * saved by a separate playlist manager service, which answers with local broadcasts that the inner
 * receivers handle; a non-expandable one is built straight from resource arrays. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves the list, unbinds
 * and unregisters them, so service references and receivers live only between those two calls. A
 * background task reconciles each row's cache state with files on disk and with the player, then
 * refreshes the list.
 */
package com.mivorio.dev5592.app130677;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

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

public class Podcast34452 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
				PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Shared by every instance of this activity; isParentReachable queries it with this activity
	 * and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private boolean retainingInstance;
	/**
	 * Set to false in onCreate; when true, the service connection and setupRecyclerAdapter start
	 * track 0 once the player is idle, then clear it.
	 */
	private boolean autoStartPending;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is kept across recreation in the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
	 * playlistExpandable, so only expandable playlists offer refresh.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that must go through the playlist manager;
	 * onRestart and onStop use it to decide whether to reload, expand or save.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown in the adapter; it may be replaced by the service's own instance on connect
	 * or by the manager's instance after a load or expand broadcast.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; onStop unbinds when either is set, so a bind that has not yet
	 * connected is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same bound/requested pair as the audio service, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recent reconcile task started by updateCacheStatus; onStop cancels it so it does not
	 * post results after the activity stops.
	 */
	private CacheStatusTask cacheStatusTask;

	private CacheStatusSource cacheData;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Group id (ringtone, notification or alarm) and track index of a ringtone request that is
	 * waiting on a permission prompt or the system settings screen; -1 in both means nothing is
	 * pending, and every grant, deny or cancel path resets them.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One reused Toast, so quick shuffle or repeat toggles replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

	/**
	 * Static, so it is shared by all instances; when false the context menu offers no download
	 * entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Feature switches checked before acting on the matching context menu groups and the share
	 * option.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Last status or error text put in the track_title view; saved in the bundle and shown again
	 * in onCreate after recreation.
	 */
	private String statusText;
	private View trackInfoView;

	/**
	 * Track-info dialog state: the five text fields and the description scroll offset are what
	 * onPrepareDialog shows, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate makes the fetch
	 * restart when the progress dialog is prepared again.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals it gets an empty info result
	 * instead of a new download. Declared volatile, so a write from any thread is visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; both close paths of the dialog set it back to
	 * false.
	 */
	boolean showingTrackInfo;

	/**
	 * Updated by onToolbarSwatchReady only for colours other than -1.
	 */
	private int toolbarSwatch;
	/**
	 * -1 means not chosen yet; onCreate fills it with the app accent colour, and it is passed when
	 * the app name is used as share text.
	 */
	int themeColor = -1;

	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; the
	 * track-info paths post their dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track to start once the service and list are ready; read from the "AutoPlayTrack" extra only
	 * on a fresh launch, -1 means none, and it is reset after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles this screen's playlist with the one the playback service already holds, then runs
	 * any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and its weak-style reference is read; get() can
			// yield null, which the check below handles by skipping all playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					// Adopting the service's instance makes the adapter and the service share one
					// object, so current index and playback state stay in step. A different
					// non-empty service playlist is left alone and ours is not pushed.
					if ( playlist.isSamePlaylist(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist or an empty one, so this screen's list becomes
					// the service's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				updateCacheStatus();
				// Idle means stopped, or paused on some other playlist. Example: paused on this
				// same playlist gives false, so the paused position is not overridden by
				// auto-play.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayTrack wins over autoStartPending; both are cleared even when the player
				// is busy, so auto-play is attempted at most once per connection.
				if ( autoPlayTrack >= 0 ) {
					if ( serviceIdle )
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if ( autoStartPending ) {
					if ( serviceIdle )
						playTrackAt(0);
					autoStartPending = false;
				}
			}
			// Rebuilds the options menu because goto_current_track visibility depends on
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Attaches the cache service to the list and refreshes cache states once it connects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and loads this screen's own cache file; onStart
			// repeats these two calls when the service is already bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast34452_cache.dat");
			if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
				audioService.setActive(true);
			}
			// The adapter may not exist yet if the playlist is still loading; setupRecyclerAdapter
			// passes cacheService later in that case.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheStatusSource(cacheService);
			updateCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Detaching the adapter's cache source keeps rows from reading a service that is gone.
			cacheBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheStatusSource(null);
		}
	};

	// Toggles the current time label on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				if ( timeBlinkOn )
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(Podcast34452.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Opens the episode screen for the tapped row; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if ( index < 0 )
			return;

		Intent episodeIntent = new Intent(this, Podcast34452_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the back stack instead of
		// stacking another copy.
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", index);

		// Puts this playlist in the manager's shared slot before the episode screen is launched.
		Podcast34452_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch is wrapped in an action handed to the interstitial ad helper rather than
		// started directly.
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, episodeIntent));
	}

	/**
	 * Builds the per-row context menu; each entry's group id names the action (11 to 19, plus
	 * share) and its item id carries the row index, which onContextItemSelected decodes. With no
	 * cache service bound, only the share entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem selectedItem = playlist.getItem(index);

		if ( selectedItem != null )
			menu.setHeaderTitle(selectedItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		boolean isPlaying;
		if (cacheService != null) {
			// Remote, non-local and not yet downloaded rows get download and stream actions; every
			// other row takes the else branch with play and delete actions.
			if ( selectedItem != null && selectedItem.isRemote() &&
					!selectedItem.isLocalFile() && !cacheService.isDownloaded(selectedItem.uri)) {
				if ( downloadEnabled ) {
					// False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a queued row shows
					// neither download nor cancel.
					boolean canDownload = isNotDownloadingAndCanShowDownload(selectedItem.uri, cacheService);

					if ( canDownload ) {
						// While streaming, "download and play" is hidden but plain download stays.
						if ( cacheService.getState(selectedItem.uri) != CacheState.STREAMING )
							menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

						menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel is offered only in the DOWNLOADING state.
				if ( isDownloading(selectedItem.uri) ) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheState streamState = cacheService.getState(selectedItem.uri);
				// Example: a row in STOPPED or NONE state can stream; one that is STREAMING,
				// DOWNLOADING, DOWNLOADED or PLAYING cannot.
				boolean canStream = streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
						&& streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;

				if (canStream)
					menu.add(14, index, 0, R.string.audio_context_menu_stream);

				// True only when the service plays this same playlist and this row is its current
				// index.
				isPlaying = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				if ( isPlaying && audioService.isPlaying() )
					menu.add(16, index, 0, R.string.audio_context_menu_pause);
				// Stop needs the row to be playing or paused; rewind is offered from the live
				// position, or otherwise from a saved cache progress above zero.
				if ( isPlaying && (audioService.isPlaying() || audioService.isPaused()) ) {
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
					if ( audioService != null && audioService.getPosition() > 0 )
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else if ( cacheService.getProgress(selectedItem.uri) > 0 ) {
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or downloaded rows decide from the playlist's own playbackState instead of
				// querying the player.
				isPlaying = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				AudioService.PlaybackState playbackState = playlist.playbackState;

				// Example: the current row while paused shows play and stop but not pause; any row
				// that is not current shows play.
				if ( !isPlaying || playbackState != AudioService.PlaybackState.Playing )
					menu.add(15, index, 0, R.string.audio_context_menu_play);

				if ( isPlaying ) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					if (playbackState != AudioService.PlaybackState.Stopped)
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
					if ( audioService != null && audioService.getPosition() > 0 )
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);

				} else if ( cacheService.getProgress(selectedItem.uri) > 0 ) {
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only when the cache reports the file as downloaded.
				if ( selectedItem != null && cacheService.isDownloaded(selectedItem.uri)) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if ( shareEnabled ) {
			menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34452_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent; different request codes keep separate
	 * PendingIntents for different tracks instead of one being reused for another.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int code) {
		return PendingIntent.getService(context, code, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds a PLAY intent for the audio service with track index, player type 2, playlist id when
	 * known, the manager's action prefix, an optional title, and a nested PendingIntent that asks
	 * the manager to load the playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {

		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

		if ( playlist != null ) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34452_PlaylistManager.getActionPrefix());

		// The title extra is added only when it is non-empty.
		if ( title != null && !title.isEmpty() )
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);

		Intent loadIntent = Podcast34452_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// Each call takes a fresh request code from RequestCodes.next() for the nested load
		// intent.
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return playIntent;
	}

	/**
	 * Builds share text as "title (album, artist, date) uri" inside the listening_to string.
	 * Example: title "Ep 1", artist "Ann", no album, a date present gives "Ep 1 (Ann, <month and
	 * year>) <uri>". With no title only the uri is used; a null item yields listening_to with an
	 * empty argument.
	 */
	private String describeTrack(AudioItem selectedItem) {
		String shareContent = "";
		if ( selectedItem != null ) {
			String title = selectedItem.title;
			if ( title == null || title.length() <= 0 ) {
				String uri = selectedItem.uri;
				if ( uri != null && uri.length() > 0 )
					shareContent = selectedItem.uri;
			} else {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.date;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of album, artist or date is present;
				// separators are ", " between present parts.
				if ( useAlbum || useArtist || useYear ) {
					title += " (";
					if ( useAlbum ) {
						title += album;
						if ( useArtist ) {
							title += ", " + artist;
						}
						if ( useYear ) {
							Date yearDate = DateParser.parse(year);
							// FORMAT_SHOW_DATE with FORMAT_NO_MONTH_DAY renders the parsed date
							// without the day of the month.
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
						}
					} else if ( useArtist ) {
						title += artist;
						if ( useYear ) {
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
						}
					} else if ( useYear ) {
						Date yearDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
					}
					title += ")";
				}
				// This branch is only reached with a non-empty title, so the text always ends with
				// a space followed by the uri.
				if ( title.length() > 0 )
					shareContent = title + " ";
				shareContent = shareContent + selectedItem.uri;
			}
		}

		return getString(R.string.listening_to, shareContent);
	}

	/**
	 * Return from the system write-settings screen: if writing is now allowed the pending ringtone
	 * request moves on to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_CODE_ASK_SYSTEM_SETTINGS_PERMISSION ) {
			if (canWriteSettings()) {
				if ( pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play, pause and stop send service intents; prev and next go to
	 * the service only when it plays this playlist, otherwise they move the local index and redraw
	 * the list.
	 */
	@Override
	public void onClick(View v) {
		if ( v != null ) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed to the service before PLAY so the index sent refers
					// to this list; index 0 is used when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34452");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else {
				if ( id == R.id.prev ) {
					if ( isPlayingCurrentPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if ( id == R.id.next ) {
					if ( isPlayingCurrentPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else if ( playlist != null ) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					// getPlaybackOrder reads the playlist first, so the toggle flips the list's
					// own mode; with no playlist only the toast appears.
					Playlist.ShuffleMode mode = getPlaybackOrder();

					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						displayToastMessage(getString(R.string.audio_shuffle_is_on));
						if ( playlist != null )
							playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					} else {
						displayToastMessage(getString(R.string.audio_shuffle_is_off));
						if ( playlist != null )
							playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					}
				} else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
					// playlist or mode counts as OFF.
					Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
                    default:
                        break;
                    }
				}
			}
		}
	}

	/**
	 * Second stage of setting a ringtone: needs WRITE_EXTERNAL_STORAGE. The group id doubles as
	 * the permission request code, so onRequestPermissionsResult can map the answer back to a
	 * ringtone type. Pending values are stored first so the asynchronous dialog and result
	 * callbacks can read them.
	 */
	private void setRingtoneWithPermission(int group, final int index) {
		pendingPermissionGroup = group;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested again.

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch(whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// Prompt the user once explanation has been shown
									ActivityCompat.requestPermissions(Podcast34452.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionGroup );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		} else {
            // Permission already held: set the sound now and clear the pending request; other
            // group values fall through with no action.
            switch (group) {
                case GROUP_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Explains, then opens the system MANAGE_WRITE_SETTINGS screen for this package; the answer
	 * comes back in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int group, int index) {
		pendingPermissionGroup = group;
		pendingPermissionItem = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, REQUEST_CODE_ASK_SYSTEM_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Decodes context menu choices: the group id picks the action and the item id is the row
	 * index. An item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if ( itemId == -1 )
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Only records the item and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		if ( groupId == GROUP_TRACK_INFO ) {
			if ( playlist != null ) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if ( selectedItem != null ) {
					pendingInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		// Each sound type is gated by its feature flag, then needs write-settings access before
		// the storage permission step.
		case GROUP_RINGTONE:
			if ( ringtoneEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission(GROUP_RINGTONE, itemId);
				else
					requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
			}
			break;
		case GROUP_NOTIFICATION:
			if ( notificationEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission(GROUP_NOTIFICATION, itemId);
				else
					requestWriteSettingsPermission(GROUP_NOTIFICATION, itemId);
			}
			break;
		case GROUP_ALARM:
			if ( alarmEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission(GROUP_ALARM, itemId);
				else
					requestWriteSettingsPermission(GROUP_ALARM, itemId);
			}
			break;
		case GROUP_SHARE:
			if ( shareEnabled ) {
				Intent sendIntent = null;
				if ( playlist != null ) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if ( selectedItem != null ) {
						String shareContent = describeTrack(selectedItem);
						// Fallback share text uses the app name.
						if ( shareContent.length() == 0 )
							shareContent = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( sendIntent != null )
					startActivity(sendIntent);
			}
			break;
		// Download then play: the PendingIntent built here is what the cache service fires when
		// the download finishes.
		case 11: {
			// download and play
			if ( playlist != null ) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() ) {
					// A fresh request code keeps this track's autoplay PendingIntent from
					// replacing one made for an earlier download.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
					if ( playIntent != null ) {
						// Uses the bound service directly; when unbound, the same uri and autoplay
						// intent go to the cache service as a DOWNLOAD intent.
						if ( cacheService != null ) {
							cacheService.startDownload(selectedItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast34452");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			// download
			if ( playlist != null ) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() ) {
					// Plain download with AUTOPLAY false, by intent when unbound or by a direct
					// call when bound.
					if ( cacheService == null ) {
						Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.download(selectedItem.uri, false);
					}
				}
			}
			break;
		}
		case 13: {
			// cancel download
			if ( playlist != null && cacheService != null ) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if ( selectedItem != null )
					cacheService.cancelDownload(selectedItem.uri);
			}
			break;
		}
		// Stream and play both go through playTrackAt, which also restores saved progress.
		case 14:
		case 15:
			playTrackAt(itemId);
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast34452");
			break;
		case 16:
			// Pause and stop act only on the row that is the service's current track of this same
			// playlist, and reactivate the service as player type 2 before sending the action.
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Rewind: on the current track it seeks the player to 0 and clears saved progress; on any
		// other row it only clears saved progress, so a later playTrackAt sends SEEK_TO 0. The
		// list is redrawn only if something changed.
		case 18: {
			// rewind
			if ( audioService != null && playlist != null ) {
				boolean changed = false;
				if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if ( cacheService != null )
						cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else if ( cacheService != null ) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if ( changed ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Delete goes through the bound service or, when unbound, a DELETE intent to the cache
		// service.
		case 19: {
			// delete
			if ( playlist != null ) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if ( selectedItem != null ) {
					if ( cacheService == null ) {
						Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(selectedItem.uri);
					}
				}
			}
			break;
		}
		// Unknown groups go to the superclass; handled groups return true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and status state, reads the auto-play extra on a fresh
	 * launch, then gets the playlist: while the manager is busy it only shows progress; an
	 * expandable list is loaded through the manager; otherwise the list is built from resource
	 * arrays right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast34452_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 ) {
            themeColor = AppUtils.getAccentColor(this);
        }

		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null ) {
			// Keys read here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingInfoItem != null )
				gettingTrackInfo = true;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				showStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only when there is no saved state, so recreation after rotation does not auto-play
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// When the manager is not loading, expandable lists are requested from it and the result
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		if (!Podcast34452_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, getResourceTypesId(), getResourceFilesId());
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Passes 0 instead of the 24 hour limit (86400000 ms) while the track-info dialog
				// is showing or being fetched.
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS;
				loadPlaylist(maxAgeMillis);
			} else {
				// The playlist is not expandable
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast34452/podcast_playlist_82";
				builder = builder.addTracks(this,
						getResourceFilesId(), getResourceTitlesId(),
						getResourceDescriptionsId(), getResourceTypesId());

				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34452_Episode";
				playlist = builder.build();
				setupRecyclerAdapter();
			}
		} else {
			// With a load already running, expandable and refresh flags are recomputed only on a
			// fresh start; on recreation the restored values are kept.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, getResourceTypesId(), getResourceFilesId());
				needRefreshAction = playlistExpandable;
			}
			if (Podcast34452_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad if available in the layout
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdLoader.loadBanner(this, layout);
		}

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs. The track-info view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both the OK button and cancel mark the dialog as closed so it is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);

			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog builds it fresh; without a running task it does nothing here.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if ( infoTask != null ) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Promotes share to an always-visible action or removes it, and keeps the refresh item only
	 * for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if ( showShareAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if ( needRefreshAction ) {
			// The item is stored so showRefreshProgress and hideRefreshProgress can expand and
			// collapse its action view; a spinner requested earlier is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if ( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Toolbar actions. Shuffle cases leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh saves the scroll position first, then asks the manager to expand the
			// playlist.
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast34452");
			handled = true;
			break;
		case R.id.share:
			String shareContent = "";
			// With an active service, share text is its now-playing text (unless it is the
			// no_track placeholder) plus the current item's uri; otherwise the current list item
			// is described.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareContent = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareContent.length() > 0) {
						shareContent = shareContent + " ";
					}
					shareContent = shareContent + currentItem.uri;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				AudioItem selectedItem = playlist.getCurrentItem();
				shareContent = describeTrack(selectedItem);

			}

			if ( shareContent.length() == 0 )
				shareContent = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
			startActivity(sendIntent);

			handled = true;
			break;
		// The break inside the check leaves the switch after starting the episode screen; when it
		// is not taken, control reaches the toast below.
		case R.id.goto_current_track:
			handled = true;
			if ( playlist != null && audioService != null ) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if ( playingCurrent && currentIndex != -1 ) {
					Intent episodeIntent = new Intent(this, Podcast34452_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", currentIndex);

					Podcast34452_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			if ( playlist != null )
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;

		case R.id.shuffle_mode_on:
			if ( playlist != null )
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;

		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.preferences :
			handled = true;
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills the track-info dialog from the info fields, or starts the info fetch when the progress
	 * dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null ) {
					// An empty or missing title shows the track_has_no_title string.
					String infoText = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
					titleText.setText(infoText);
				}

				// Same pattern for artist, album, year, shoutcast and description: a non-empty
				// value shows heading, divider line and text; an empty or null one hides all three
				// with GONE so no space is left.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( infoArtist != null && infoArtist.length() > 0 ) {
					if ( artistHeading != null )
						artistHeading.setVisibility(View.VISIBLE);
					if ( artistLine != null )
						artistLine.setVisibility(View.VISIBLE);
					if ( artistText != null ) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null )
						artistHeading.setVisibility(View.GONE);
					if ( artistLine != null )
						artistLine.setVisibility(View.GONE);
					if ( artistText != null )
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( infoAlbum != null && infoAlbum.length() > 0 ) {
					if ( albumHeading != null )
						albumHeading.setVisibility(View.VISIBLE);
					if ( albumLine != null )
						albumLine.setVisibility(View.VISIBLE);
					if ( albumText != null ) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeading != null )
						albumHeading.setVisibility(View.GONE);
					if ( albumLine != null )
						albumLine.setVisibility(View.GONE);
					if ( albumText != null )
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( infoYear != null && infoYear.length() > 0 ) {
					if ( yearHeading != null )
						yearHeading.setVisibility(View.VISIBLE);
					if ( yearLine != null )
						yearLine.setVisibility(View.VISIBLE);
					if ( yearText != null ) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeading != null )
						yearHeading.setVisibility(View.GONE);
					if ( yearLine != null )
						yearLine.setVisibility(View.GONE);
					if ( yearText != null )
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( infoShoutcast != null && infoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.VISIBLE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.VISIBLE);
					if ( shoutcastText != null ) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.GONE);
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.GONE);
					if ( shoutcastText != null )
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( infoDescription != null && infoDescription.length() > 0 ) {
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.VISIBLE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.VISIBLE);
					if ( descriptionText != null ) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// Posted so the saved scroll offset is applied after the view has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.GONE);
					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.GONE);
					if ( descriptionText != null )
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
			// Picks a fetch route by item kind: live streams use Downloader unless isNewHtml
			// rejects the uri, assets use AssetInfoTask, and all other items use RemoteInfoTask.
			// The listeners report back through showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingInfoItem;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						if ( isNewHtml(item.uri)) {
							pendingInfoItem = item;
							Downloader.DownloadListener receiver = new Podcast34452TrackInfoDownloadListener(this, item);
							Downloader downloader = new Downloader(receiver);
							infoTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							// A rejected live-stream uri goes straight to the dialog with an empty
							// result.
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingInfoItem = item;

						TrackInfoTask.Listener receiver = new Podcast34452TrackInfoLoadedCallback(this, item);
						if ( item.isAsset() ) {
							AssetInfoTask assetTask = new AssetInfoTask(receiver);
							infoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "pod" and uri "ep1.mp3" open the asset
								// "pod/ep1.mp3"; an empty or null folder leaves the uri unchanged.
								if ( folder != null && !"".equals(folder) ) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								// If the asset cannot be opened, the dialog falls back to the
								// item's own title and description; posting defers the dialog swap
								// until this call has returned.
								if ( uiHandler != null ) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											infoTitle = item.title;
											infoShoutcast = "";
											infoArtist = "";
											infoAlbum = "";
											infoYear = "";
											infoDescription = item.description;
											infoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, an empty info dialog replaces the progress dialog.
					if ( uiHandler != null ) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								infoTitle = "";
								infoShoutcast = "";
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
								infoDescription = "";
								infoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index, the same test onOptionsItemSelected uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.goto_current_track);
		if ( item != null ) {
			boolean visible = false;
			if ( playlist != null && audioService != null ) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = playingCurrent && currentIndex != -1;
			}
			item.setVisible(visible);
		}
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone group id passed to requestPermissions; on a grant the
	 * pending item is set as that sound type. The pending request is cleared on every outcome,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case GROUP_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case GROUP_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case GROUP_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For expandable lists the manager's saved status decides: EXPANDED triggers a fresh expand,
	 * SAVED reloads the file with the 24 hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast34452_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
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
	 * Stores dialog, status and refresh state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if ( pendingInfoItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken only while the dialog is open; otherwise the key is absent
		// and onCreate reads 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int pressedColor) {
		if (vibrantColor != -1) {
			toolbarSwatch = vibrantColor;
		}
	}

	/**
	 * Binds the playback service, starts and binds the cache service, and registers the four local
	 * receivers; each step is skipped if already done, matching the teardown in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// Bound with BIND_AUTO_CREATE but not started here; playTrackAt and the other action
			// paths start it with startService.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started and bound with BIND_IMPORTANT, so the cache service stays running as a
			// started service after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast34452_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if ( cacheReceiver != null ) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the reconcile
	 * task, releases both services, unregisters every receiver and clears cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast34452_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if ( cacheStatusTask != null ) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding when only a request was made also releases a bind that never connected.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache source before cacheService is nulled below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			adapter.setCacheStatusSource(null);
		// Called while cacheService still holds the bound instance.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases the literal, giving "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist built without tracks, but with name, source, shuffle, repeat and episode
	 * class set, into the manager's shared slot, then sends EXPAND with the four resource array
	 * ids and the file name. SAVE_AFTER_EXPANDING asks the manager to write the file too, and the
	 * result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast34452_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast34452/podcast_playlist_82";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34452_Episode";
		Podcast34452_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", getResourceFilesId());
		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", getResourceTitlesId());
		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getResourceDescriptionsId());
		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", getResourceTypesId());

		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position, then runs any pending auto-play if the service is connected.
	 */
	private void setupRecyclerAdapter() {

		if ( recyclerView == null )
			return;


		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, cacheService,
							R.layout.podcast_list_row_podcast34452));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
				if ( cacheService != null )
					adapter.setCacheStatusSource(cacheService);
			}

		}

		restoreListPosition();

		if ( playlist != null && audioService != null) {
			if ( autoPlayTrack >= 0 ) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play here fires when the player is preparing, or paused on another
				// playlist; autoPlayTrack is reset either way.
				if ( audioService.isPreparing() || (audioService.isPaused() && !playingCurrent) ) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if ( autoStartPending ) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isPreparing() || (audioService.isPaused() && !playingCurrent) ) {
					playTrackAt(0);
				}
			} else
				return;
			autoStartPending = false;
		}

	}

	/**
	 * Makes the row current, looks it up through the adapter, hands the playlist to the service
	 * and sends PLAY with the index. Nothing is sent if the adapter or service is missing or the
	 * row has no item.
	 */
	private void playTrackAt(int index) {
		if ( playlist != null )
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if ( cacheService != null ) {
				// Saved progress is passed as SEEK_TO when it is 0 or more; example: a value of 0
				// after a rewind restarts from the beginning, while -1 adds no extra.
				int progress = cacheService.getProgress(item.uri);
				if ( progress >= 0 )
					playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
			}
			startService(playIntent);
			// Forces showStatusText to look up the title view again.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind so the
			// connection callback runs.
			if ( !serviceBound ) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Order of precedence: the playlist's shuffle mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		if ( shuffleMode == null )
			shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		return shuffleMode;
	}

	/**
	 * Applies the repeat mode to the service and playlist and stores its name under REPEAT_MODE in
	 * the named preferences file; commit writes it synchronously. Menu callers pass null, so only
	 * the button path shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if ( audioService != null )
		audioService.setRepeatMode(repeat);
		if ( playlist != null )
			playlist.repeatMode = repeat;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			displayToastMessage(message);
		}
	}

	/**
	 * Remembers the text for saving and writes it into track_title, looking the view up only when
	 * the cached reference is null.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	private void showCurrentTime(String text) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(text);
	}

	/**
	 * Saving publishes this playlist in the manager's shared slot and then sends SAVE with the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.action.SAVE",
				null, this, Podcast34452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast34452_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called from the info listeners; it clears the fetch state at once and posts the dialog swap
	 * through uiHandler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingInfoItem = null;
		if ( uiHandler != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a download result other than the DownloadResult.empty() instance (compared by
	 * reference), the song title follows the item title after a blank line and a five-line stream
	 * summary is built. Example: "Show" and song "Song A" give "Show", an empty line, then "Song
	 * A". Artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastText;
		if ( result != null && result != DownloadResult.empty() ) {
			String br = System.getProperty("line.separator");
			if ( result.getSongTitle().length() > 0 ) {
				infoTitle = item.title + br + br + result.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			// A non-zero status selects the online text, zero the offline text.
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
					getString(R.string.metadata_max_listeners, result.maxListeners) + br +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	// Brings the service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's old playlist does not match the current one and is a different
		// playlist, the method returns without touching the service.
		if ( audioService != null && newPlaylist != null ) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null ) {
				Playlist.ensureInitialized();
				if ( !oldPlaylist.matches(playlist) ) {
					if ( !oldPlaylist.isSamePlaylist(newPlaylist) )
						return;
					// The old index is kept if its item is still the service's current item;
					// otherwise the current item is searched in the new list, first as an item and
					// then by uri, giving -1 when it is absent.
					int index = oldPlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 )
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the player's playback state before it is installed in
				// the service as player type 2.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts a new reconcile task on every call; the field holds the latest one for onStop to
	 * cancel.
	 */
	private void updateCacheStatus() {
		cacheStatusTask = new CacheStatusTask();
		if ( cacheStatusTask != null ) {
			cacheStatusTask.execute(new Void[0]);
		}
	}

	/**
	 * True only with a bound service, a non-empty name and an existing file at the service's path
	 * for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from the last rejected one.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canDoIt = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDoIt = Settings.System.canWrite(this);
		}
		return canDoIt;
	}

	/**
	 * Checks, in order: external storage mounted, a valid item, not a live stream, and a phone
	 * radio when a call ringtone is wanted; only then does it send the item, folder and type to
	 * the ringtone service.
	 */
	private void setRingtone(int index, final int type) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					} else if ( !hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than ringtone, alarm or notification throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
		return getString(typeNameId);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by whichButton; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the manager to load the file no older than maxAgeMillis; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.action.LOAD",
				null, this, Podcast34452_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private int getResourceFilesId() {
		return R.array.Podcast34452_track_files;
	}

	private int getResourceTitlesId() {
		return R.array.Podcast34452_track_titles;
	}

	private int getResourceDescriptionsId() {
		return R.array.Podcast34452_track_descriptions;
	}

	private int getResourceTypesId() {
		return R.array.Podcast34452_track_types;
	}

	private void displayToastMessage(String message) {
		if ( toast == null )
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if ( toast != null ) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * False without a service; true for any state other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, so STREAMING and PAUSED rows can still offer download.
	 */
	private boolean isNotDownloadingAndCanShowDownload(String uri, AudioCacheService cacheService) {
		boolean notDownloading = false;
		if (cacheService != null) {
			CacheState cacheState = cacheService.getState(uri);
			notDownloading = !(cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING
					|| cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING);
		}
		return notDownloading;
	}

	private boolean isDownloading(String uri) {
		return cacheService != null && cacheService.getState(uri) == CacheState.DOWNLOADING;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playback state
	 * name and current index, in this activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisibleIdx = firstComplete != -1 ? firstComplete : 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", firstVisibleIdx);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if ( settings != null ) {
			int position = settings.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Runs off the UI thread, reading the activity's playlist and services, and reconciles each
	 * tracked row's cache state. onPostExecute redraws the list only when something changed.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			final AudioCacheService cacheService = Podcast34452.this.cacheService;
			boolean changed = false;
			if ( playlist != null && cacheService != null ) {
				boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if ( audioService != null ) {
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist the comparison item is
					// AudioItem.empty(), and the later current-track step also requires
					// playingCurrent.
					AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if ( item == null )
							continue;
						String itemUri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						if ( cacheService.isTracked(itemUri) ) {
							CacheItem cacheItem = cacheService.getItem(itemUri);
							// Pinned rows lose the pin if files cannot be checked or the file is
							// gone; unpinned DOWNLOADED rows are pinned if the file exists,
							// otherwise reset to NONE.
							if ( cacheItem.pinned ) {
								if ( !(checkFiles && cachedFileExists(cacheItem.fileName)) ) {
									cacheService.setPinned(itemUri, false);
									changed = true;
								}
							} else if ( cacheItem.state == CacheState.DOWNLOADED ) {
								if ( checkFiles && cachedFileExists(cacheItem.fileName) ) {
									cacheService.setPinned(itemUri, true);
								} else {
									cacheService.setState(itemUri, CacheState.NONE);
								}
								changed = true;
							}

							CacheState cacheState = cacheItem.state;
							// Queued rows start downloading only when downloads are allowed and
							// the item is remote and not live; a PLAYING or STREAMING row that is
							// not the player's current track becomes STOPPED.
							if ( autoDownload && cacheState == CacheState.QUEUED ) {
								if ( item.isRemote() && !item.type.isLiveStream() ) {
									cacheService.download(item.uri, false);
								}
							} else if ( (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!playingCurrent || !currentTrack) ) {
								cacheService.setState(itemUri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's state is set from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if ( playingCurrent && currentTrack ) {
							if ( audioService.isPlaying() ) {
								CacheState cacheState = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								cacheService.setState(itemUri, cacheState);
								changed = true;
							} else if ( audioService.isPaused() ) {
								cacheService.setState(itemUri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the pin and file reconciliation runs;
					// continue skips rows that need no change so changed stays false for them.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if ( item == null )
							continue;
						String itemUri = item.uri;
						if ( cacheService.isTracked(itemUri) ) {
							CacheItem cacheItem = cacheService.getItem(itemUri);
							if ( cacheItem.pinned ) {
								if ( checkFiles && cachedFileExists(cacheItem.fileName) )
									continue;
								cacheService.setPinned(itemUri, false);
							} else {
								if ( cacheItem.state != CacheState.DOWNLOADED )
									continue;
								if ( checkFiles && cachedFileExists(cacheItem.fileName) ) {
									cacheService.setPinned(itemUri, true);
								} else {
									cacheService.setState(itemUri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the task finished uncancelled and reported a change.
			if ( !isCancelled() && result && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// constants

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu groups; the first three also serve as permission request codes, and they stay
	 * clear of the literal groups 11 to 19 used for cache and playback actions.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_ASK_SYSTEM_SETTINGS_PERMISSION = 50;

	private static final String PLAYLIST_FILENAME = "Podcast34452_playlist.json";
	/**
	 * 24 hours in milliseconds (24 x 60 x 60 x 1000).
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ( "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the current
	 * one, NOT_LOADED falls back to expanding, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new list keeps the old shuffle order while
				// repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast34452_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					// A freshly loaded list is written back; the expanded branch does not save
					// because the expand request already asked the manager to save.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			} else if ( "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ( "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast34452_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();

			} else if ( "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ( "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default :
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts: status changes redraw the list, a deletion toasts
	 * only for uris in this playlist, and a LOADED broadcast for either cache file triggers a
	 * reconcile and redraw.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ( uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ( uri != null && uri.length() > 0 && playlist != null ) {
					int index = playlist.indexOfUri(uri);
					if ( index != -1 ) {
						Toast.makeText(Podcast34452.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if ( filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34452_cache.dat"))) {
					updateCacheStatus();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			} else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ( "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ( message != null && message.length() > 0 ) {
					Toast.makeText(Podcast34452.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every playback broadcast unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !isPlayingCurrentPlaylist())
				return;

			if ( "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else if ( "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if ( seekBar != null ) {
					// Position updates move the seek bar and time label only when a seek bar is
					// present; a missing extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatMillis(position));
				}
			} else if ( "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ( "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ( "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Player errors replace the status text and are saved with it on recreation.
				String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ( error != null ) {
					showStatusText(error);
				}
			}
		}
	}

}
