/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound audio service
 * and a bound audio cache service. The playlist comes from one of two places: resource arrays
 * built on the spot, or a playlist manager service that loads or expands it and replies through
 * local broadcasts. Each new playlist is handed to the adapter and synced to the audio service.
 * onStart binds both services and registers four receivers, and onStop releases all of them; a
 * background task reconciles cache records with files on disk and with what is playing.
 * Context-menu groups route to download, stream, transport, rewind, delete, share and sound
 * actions; the sound path first passes write-settings and storage permission checks that park the
 * request in pendingRequestCode and pendingTrackIndex.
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
import java.net.HttpURLConnection;
import java.util.Date;

public class Podcast40153 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistListener.ItemClickListener,
		PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener {

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Android treats PendingIntents whose
	 * intents differ only in extras as the same one, so with flags 0 a repeated request code would
	 * hand back the earlier PendingIntent with its old extras; the download-and-play action
	 * therefore passes a fresh code from RequestCodes.next each time.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String what, int requestCode) {
		Intent launchIntent = buildPlayIntent(context, playlist, itemIndex, what);
		return PendingIntent.getService(context, requestCode, launchIntent, 0);
	}

	/**
	 * Builds the PLAY command for AudioService. It carries the track index, player type 2, the
	 * playlist id when a playlist is given, the playlist manager's action prefix and an optional
	 * title. It also nests a PendingIntent that asks the playlist manager to load
	 * Podcast40153_playlist.json, under its own request code so it does not match the outer one.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String what) {
		Intent launchIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemIndex);
		launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast40153_PlaylistManager.getActionPrefix();
		launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		// A null or empty title leaves the TITLE extra out rather than sending an empty string.
		if (what != null && !what.isEmpty()) {
			launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", what);
		}

		Intent loadIntent = Podcast40153_PlaylistManager.createLoadIntent(context, "Podcast40153_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		launchIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return launchIntent;
	}


	/**
	 * Static switch read in onCreateItemContextMenu; when false the download and download-and-play
	 * entries are not offered, while cancel and stream still can be.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	private AudioService audioService;
	/**
	 * serviceBinding is raised as soon as bindService is called, serviceBound only when the
	 * connection arrives. onStart skips binding while either is set, and onStop unbinds when
	 * either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing for the cache service: cacheServiceStarted marks that start and bind were
	 * issued, cacheServiceBound that the connection arrived.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Sound request parked while permission dialogs or the system settings screen are open. The
	 * code is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist
	 * row; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. showTrackInfo sets these, onSaveInstanceState stores them
	 * and onCreate reads them back, so onPrepareDialog can redraw the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is saved as
	 * "GettingTrackInfo", and when restored it makes onCreate load the playlist with a maximum age
	 * of zero.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info fetch; it is cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI of the stream most recently judged to return an HTML error page. The isNewBadHtml checks
	 * compare against it, so the same page is not fetched again from onPrepareDialog or shown
	 * again by Listener; saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service (load, expand, save to JSON);
	 * false when onCreate builds it straight from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both playlist and service exist; onServiceConnected or
	 * updateAdapter consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance ahead of a configuration-change recreation and
	 * cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null before the menu is built or when the refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu starts it once it finds the item. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is meant to be visible; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Refilled from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusSource listTask;
	/**
	 * One Toast reused by the shuffle and repeat handlers, so a new message replaces the text of
	 * the one already on screen.
	 */
	private Toast statusToast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last text put in the title view by showStatusText; saved and restored, so an error message
	 * survives recreation.
	 */
	private String statusText;
	private int cachedPosition = -536870913;
	private int cachedDuration = -536870913;
	/**
	 * Gates for the ringtone, notification and alarm context actions; onContextItemSelected
	 * ignores groups 1 to 3 while their flag is false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * shareEnabled adds the share entry (group 4) to each row's context menu and lets it act;
	 * shareMenuShown keeps the share action in the toolbar instead of removing it.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on every blinker tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Row index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means none.
	 * Whichever of onServiceConnected or updateAdapter first has both playlist and service decides
	 * whether to play it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current-time view on and off
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the view when timeVisible is true and hides it otherwise, then flips
			// the flag, so consecutive ticks alternate; nothing happens before the view has been
			// looked up.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});


	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, which is cast to AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// When the service already holds a non-empty playlist, it is only compared with ours.
			// When it has none, ours is handed over and the service is made active.
			if (playlist != null && audioService != null) {
				boolean sameAsPlaylist = false;
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist != null && otherPlaylist.size() != 0) {
					sameAsPlaylist = playlist.isSamePlaylist(otherPlaylist);
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// If the service plays the same playlist, the activity adopts the service's
				// instance and points the adapter at it, so the rows show the service's current
				// index and state.
				if (sameAsPlaylist) {
					playlist = otherPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}

				// Reruns cache reconciliation now that the playing track can be known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// The service counts as idle when it is stopped or when it is paused on some other
				// playlist. Auto-play starts only then, so it never cuts into anything that is
				// playing or paused on this list. For example, with the service paused on this
				// same playlist, autoPlayTrack is cleared without playing.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					// autoPlayTrack takes priority over autoPlayPending, and both are consumed
					// whether or not anything started.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide
			// goto_current_track now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Points the service at the shared cache file and asks it to load
			// Podcast40153_cache.dat; onStart repeats this when the connection already exists.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast40153_cache.dat");

			// Reactivates the audio service when it holds this playlist.
			if (audioService != null && playlist != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(otherPlaylist)) {
					audioService.setActive(true);
				}
			}

			// Lets the adapter query each row's download state from the service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaches the adapter from the lost service so the rows stop asking it for state.
			cacheServiceBound = false;

			listTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Builds the share text inside the listening_to string. A missing title falls back to the bare
	 * uri. Otherwise any artist, album and date go in parentheses, separated by commas, followed
	 * by a space and the uri. For example, title "Ep 1", artist "Ann", album "Show" and no date
	 * give "Ep 1 (Ann, Show) " plus the uri. A null item gives an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String what = "";
		if (item != null) {
			String songTitle = item.title;
			if (songTitle == null || songTitle.length() == 0) {
				String uri_ = item.uri;
				if (uri_ != null && uri_.length() > 0) {
					what = item.uri;
				}
			}
			else {
				String uri = item.uri;
				String title = songTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							// The date string is parsed, then formatted by DateUtils in the device
							// locale with an abbreviated month.
							Date d = DateParser.parse(year);
							title += ", " +
									DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							Date d = DateParser.parse(year);
							title += ", " +
									DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else {
						if (haveYear) {
							Date d = DateParser.parse(year);
							title += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					title += ")";
				}

				// The title is never empty in this branch, so a space always separates it from the
				// uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += uri;

				what = title;
			}
		}

		return getString(R.string.listening_to, what);
	}

	/**
	 * Entry point for setting a sound once write-settings access exists. Without external-storage
	 * write permission it asks for it, through a rationale dialog when Android wants one, and the
	 * answer arrives in onRequestPermissionsResult under the same code. With the permission it
	 * maps code 1, 2 or 3 to the ringtone type, acts at once and clears the parked request.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int itemNumber) {
		// Parked first, so the rationale dialog and the permission result, which both come later,
		// can read them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemNumber;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the parked code, so onRequestPermissionsResult can
								// route the answer to the right sound type.
								ActivityCompat.requestPermissions(Podcast40153.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							// Cancel, or any button other than OK, drops the parked request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON, passing a maximum age in
	 * milliseconds. Its reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, which answers the latter with refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.LOAD", null, this, Podcast40153_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40153_playlist.json");
		loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Called by the info listeners with the fetch result. It clears the fetch state at once. Then,
	 * on the UI thread, it closes progress dialog 3, fills the trackInfo fields and opens dialog
	 * 2, whose sections onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		currentTask = null;
		pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // getting info for single track

					String shoutcastStr = "";
					// Only a real result adds stream data. The song title goes under the item
					// title after a blank line, and a block lists online or offline status,
					// current and unique listeners, peak, maximum and bitrate.
					if (result != null && result != DownloadResult.empty()) {
						String songTitle = result.getSongTitle();
						String eol = System.getProperty("line.separator");
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Any nonzero status counts as online.
						shoutcastStr = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastStr += eol + getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners) +
								eol + getString(R.string.metadata_peak_listeners,
								result.peakListeners) +
								eol + getString(R.string.metadata_max_listeners,
								result.maxListeners) +
								eol + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastStr;
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three sections for info shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in a private preferences file. It shows a toast only when a message is given: the
	 * options-menu callers pass null, and the repeat button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk before the method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one click listener that branches on the button id; back or a touch
	 * outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. The inner Listener class has its
	 * own version that also counts null as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the key is empty; otherwise it checks for the
	 * file at the path the service gives for that key.
	 */
	private boolean cachedFileExists(String key) {
		AudioCacheService service = audioCacheService;
		return service != null && key != null && key.length() > 0
				&& new File(service.getFilePath(key)).exists();
	}

	/**
	 * The text is kept so onSaveInstanceState can store it. The view is looked up lazily because
	 * playTrack and onStop drop the cached reference.
	 */
	private void showStatusText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Copies the service position to the seek bar and the time label; a position of -1 shows
	 * "0:00". It reposts itself every 1000 ms only while the service is playing, so it stops once
	 * playback stops and must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			}
			else {
				seekBar.setProgress(position);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package under request 50. onActivityResult then re-checks access and, if it was
	 * granted, continues into checkPermissionAndSetRingtone with the parked code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						goToSettings.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(goToSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message,
				clickListener,
				cancelListener);
	}

	/**
	 * Moves the playlist to the index, takes the row's item from the adapter, hands the playlist
	 * to the service and sends it a play command. Nothing is sent without an adapter item or a
	 * service reference.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent runIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				runIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

				// A saved progress of 0 or more becomes SEEK_TO, so playback resumes where the
				// cache service last recorded it; negative values add no seek.
				if (audioCacheService != null) {
					String uri = item.uri;
					int progress = audioCacheService.getProgress(uri);
					if (progress >= 0) {
						runIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
					}
				}

				startService(runIntent);

				// Forces showStatusText to look up the title view again.
				titleView = null;

				// Binds with the same play intent when no connection exists yet.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(runIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
	 * and a telephony radio for the ringtone type. Each failure shows a toast and stops; an
	 * invalid index ends in the could-not-get-item toast. On success SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService()) {
				if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}

			Intent runIntent = new Intent(this, SetRingtoneService.class);
			runIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
			runIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			runIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(runIntent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		String typeName = getString(resourceId);
		return typeName;
	}


	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the audio service is playing. It returns whether anything changed, and onPostExecute
	 * then redraws the rows. Each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			AudioCacheService audioCacheService = Podcast40153.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, every cached file counts as missing.
				boolean keepCachedFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();

				boolean havePlayer = audioService != null;
				if (havePlayer) {
					Playlist newPlaylist = audioService.getPlaylist();
					boolean useCurrentTrack = playlist.isSamePlaylist(newPlaylist);
					// When the service plays another playlist, no row is treated as the current
					// track, because both uses below also require useCurrentTrack.
					AudioItem nowPlaying = useCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();

					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(nowPlaying);
							if (audioCacheService.isTracked(uri)) {
								CacheItem ci = audioCacheService.getItem(uri);
								// Pinned entries whose file is gone are unpinned. Unpinned
								// DOWNLOADED entries are pinned if the file exists and reset to
								// NONE if it does not.
								if (ci.pinned) {
									boolean filesExist = keepCachedFiles && cachedFileExists(ci.fileName);
									if (!filesExist) {
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean filesExist = keepCachedFiles && cachedFileExists(ci.fileName);
									if (filesExist) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// Queued remote, non-live items start downloading only when
								// downloads are allowed. A PLAYING or STREAMING mark left on any
								// row other than the current track becomes STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!useCurrentTrack || !isCurrentTrack)) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; a stopped service changes nothing
							// here.
							if (useCurrentTrack && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the pinned and downloaded checks run, and play states
					// are left as they are.
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem ci = audioCacheService.getItem(uri);
								if (ci.pinned) {
									boolean filesExist = keepCachedFiles && cachedFileExists(ci.fileName);
									if (!filesExist) {
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean filesExist = keepCachedFiles && cachedFileExists(ci.fileName);
									if (filesExist) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return Boolean.valueOf(changed);
		}


		@Override
		protected final void onPostExecute(final Object params) {
			Boolean result = (Boolean) params;
			boolean changed = result.booleanValue();

			// Skips the redraw when the task was cancelled, when nothing changed or when the list
			// is gone.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected final void onCancelled() {
		}
	}


	/**
	 * Receives the audio service's local broadcasts and drops them unless the service holds this
	 * activity's playlist. State changes redraw the rows, position changes move the seek bar and
	 * time label, and errors go to the title view through showStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (error != null) {
					showStatusText(error);
				}
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast40153_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
	 * With access granted and a request still parked, the sound flow resumes; without access the
	 * request is dropped. Every code, 50 included, is then passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Handles the transport and mode buttons. Play hands this playlist to the service and starts
	 * it at the playlist's current index (0 without a playlist); pause and stop just forward the
	 * command. Previous and next go through the service only when it holds this playlist;
	 * otherwise they move the playlist cursor and redraw the rows without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playIndex);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast40153");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which reads the
			// playlist first, then the service. Without a playlist only the toast appears.
			String message;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			statusToast.setText(message);
			statusToast.show();
		}
		else if (id == R.id.indicator_repeat) {
			// repeatMode starts from the list's current mode, so each tap moves to the next mode.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
			// through setRepeatMode with a toast.
			if (repeatMode == Playlist.RepeatMode.OFF) {
				Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(nextMode, message);
			}
			else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
				Playlist.RepeatMode nextMode = Playlist.RepeatMode.ALL_TRACKS;
				String message = getString(R.string.repeating_all_songs);
				setRepeatMode(nextMode, message);
			}
			else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
				Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
				String message = getString(R.string.repeat_is_off);
				setRepeatMode(nextMode, message);
			}
		}
	}


	/**
	 * Context entries carry the row position as item id and the action as group id, matching
	 * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11
	 * downloads then plays, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18
	 * rewinds and 19 deletes the cached file. Item id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int id = item.getGroupId();
		switch (id) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings access comes first. Without it the request is parked and the
					// system screen is offered, and onActivityResult resumes from there.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemIndex);
					}
					else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemIndex);
					}
					else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemIndex);
					}
					else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(itemIndex);
						if (item_ != null) {
							String what = describeTrack(item_);
							// Falls back to naming the app when the track text is empty.
							if (what.length() == 0) {
								what = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, what);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Parks the row's item and opens progress dialog 3; onPrepareDialog starts the fetch
			// for it.
			case 6:
				if (playlist != null) {
					AudioItem item_ = playlist.getItem(itemIndex);
					if (item_ != null) {
						pendingAudioItem = item_;
						showDialog(3);
					}
				}
				break;
			// Only remote, non-live items qualify. A play PendingIntent for this row goes to the
			// cache service with the download: directly when the service is bound, otherwise
			// through a started DOWNLOAD command with AUTOPLAY set.
			case 11: {
				AudioItem audioItem = playlist != null ? playlist.getItem(itemIndex) : null;
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast40153");
					}
					else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Same check, download only; without a bound service the DOWNLOAD command carries
			// AUTOPLAY false.
			case 12: {
				AudioItem audioItem = playlist != null ? playlist.getItem(itemIndex) : null;
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false);
					}
					else {
						Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						String uri = audioItem.uri;
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
			}
			case 14:
				playTrack(itemIndex);
				getAnalyticsEventName();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast40153");
				break;
			case 15:
				playTrack(itemIndex);
				getAnalyticsEventName();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast40153");
				break;
			// Pause and stop act only when the row is the service's current track on this
			// playlist.
			case 16: {
				boolean haveService = audioService != null;
				boolean haveCurrentPlaylist = haveService && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (haveCurrentPlaylist) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				boolean haveService = audioService != null;
				boolean haveCurrentPlaylist = haveService && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (haveCurrentPlaylist) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Rewinding the current row seeks the service to 0 and zeroes its saved progress. For
			// any other row only the saved progress is zeroed, which playTrack later turns into
			// SEEK_TO 0. Rows are redrawn only when something was rewound.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean haveCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (haveCurrentPlaylist) {
						haveCurrentPlaylist = playlist.isCurrentIndex(itemIndex);
					}

					boolean rewound = false;
					if (haveCurrentPlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getUri(itemIndex);
							audioCacheService.setProgress(uri, 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						String uri = playlist.getUri(itemIndex);
						audioCacheService.setProgress(uri, 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * Restores the track-info fields, status text and refresh flags from saved state, and reads
	 * the launch intent's auto-play track only on a fresh start. If the playlist manager is idle,
	 * an expandable playlist is loaded from the saved file, which may be at most a day old, or any
	 * age zero when a track-info dialog is involved. A non-expandable playlist is built from
	 * resource arrays and the adapter is attached at once. If the manager is busy, no new request
	 * is made.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast40153_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent autoPlayIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation does not replay it.
		if (autoPlayIntent != null && savedInstanceState == null) {
			autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = autoPlayIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager service is loading or expanding, no second request is started; the
		// receiver registered in onStart handles its result.
		boolean isPlaylistManagerServiceBusy = Podcast40153_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistManagerServiceBusy) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast40153_track_types,
					R.array.Podcast40153_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs;
				// A zero age is used when a track-info dialog was showing or being fetched.
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				}
				else {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// Non-expandable playlists are built here from resource arrays, with a fixed name,
				// repeat OFF and the episode screen as detail activity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast40153/podcast_playlist_27";

				expander = expander.addTracks(this, R.array.Podcast40153_track_files, R.array.Podcast40153_track_titles,
						R.array.Podcast40153_track_descriptions, R.array.Podcast40153_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40153_Episode";
				playlist = expander.build();
				updateAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast40153_track_types,
						R.array.Podcast40153_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast40153_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}


	/**
	 * Dialog 2 is the track-info dialog, and dialog 3 the progress dialog shown while info is
	 * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is neither saved as
	 * open nor refilled. Cancelling dialog 3 cancels a running fetch and clears its state;
	 * removeDialog discards the instance, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface iface, int flags) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface iface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface iface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * The share item becomes a permanent toolbar action with an icon. The refresh item is kept
	 * only when needRefreshAction, and a refresh animation asked for earlier starts now that the
	 * item exists. The base three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}


	/**
	 * Cancels any running info fetch and drops the service reference before the superclass runs.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Handles goto_current_track, preferences, refresh, share and stop here. The repeat entries
	 * are handled only with a playlist and otherwise fall through to the superclass, as the
	 * shuffle entries and any other item do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doBaseCall = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			doBaseCall = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrack = playlist.getCurrentIndex();
				// Opens the episode screen for the current row only when the service holds this
				// playlist, the same test onPrepareOptionsMenu uses. The playlist is passed
				// through the manager's static holder.
				if (isSamePlaylist && currentPlaylistTrack != -1) {
					Intent launchIntent = new Intent(this, Podcast40153_Episode.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launchIntent.putExtra("TRACK_INDEX", currentPlaylistTrack);
					Podcast40153_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(launchIntent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.preferences) {
			doBaseCall = false;
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		}
		else if (id == R.id.refresh) {
			doBaseCall = false;
			// The scroll position is saved first, so updateAdapter can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast40153");
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
		}
		else if (id == R.id.share) {
			doBaseCall = false;
			String what = "";
			// With an active service the text is its now-playing text, unless that equals the
			// no_track string, followed by the current item's uri. Otherwise the playlist's
			// current row is described, and the app name is the last resort.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					what = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null) {
					if (what.length() > 0) {
						what += " ";
					}

					what += nowPlayingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem nowPlayingItem = playlist.getCurrentItem();
				what = describeTrack(nowPlayingItem);
			}

			if (what.length() == 0) {
				what = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, what);
			startActivity(sendIntent);
		}
		else if (id == R.id.shuffle_mode_off) {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		else if (id == R.id.shuffle_mode_on) {
			if (playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
		}
		else if (id == R.id.stop) {
			doBaseCall = false;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		return doBaseCall ? super.onOptionsItemSelected(item) : true;
	}


	/**
	 * Saves the scroll position and playback state every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}


	/**
	 * Fills dialogs right before they show. For dialog 2 the title always shows, with a
	 * placeholder when it is empty. The artist, album, year, stream and description sections each
	 * show their heading, divider and text only when their field is non-empty. For dialog 3 it
	 * starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View line = (View) trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View) trackInfoView.findViewById(R.id.album_heading);
					line = (View) trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View) trackInfoView.findViewById(R.id.year_heading);
					line = (View) trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View) trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the dialog lays out
								// its text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
				if (pendingAudioItem != null) {
					final AudioItem item = pendingAudioItem;
					// Live streams are fetched with Downloader, unless their uri equals the last
					// bad page; then the dialog shows at once with an empty result.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingAudioItem = item;
							final Downloader.DownloadListener listener = new Podcast40153TrackInfoDownloadListener(this, item);
							Downloader task = new Downloader(listener);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						pendingAudioItem = item;
						final TrackInfoTask.Listener listener = new Podcast40153TrackInfoLoadedCallback(this, item);
						// Asset items are opened from the app's assets, prefixed with the playlist
						// folder when one is set. An IOException closes the progress dialog and
						// shows the info with an empty result. Remote, non-asset items go to
						// RemoteInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;
							try {
								String uri = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									uri = playlist.folder + "/" + uri;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							}
							catch (IOException e) {
								e.printStackTrace();

								currentTask = null;
								pendingAudioItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3); // getting info for single track

											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no parked item, the progress dialog is just closed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3); // getting info for single track
							}
						});
					}
				}
				break;
		}
	}


	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current row.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean shouldShow = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrack = playlist.getCurrentIndex();
				if (isSamePlaylist && currentPlaylistTrack != -1) {
					shouldShow = true;
				}
			}
			gotoCurrent.setVisible(shouldShow);
		}

		boolean consumed = super.onPrepareOptionsMenu(menu);
		return consumed;
	}

	/**
	 * Codes 1 to 3 come from checkPermissionAndSetRingtone, and a grant sets the matching sound
	 * for the parked row. The parked request is cleared afterwards in every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * For expandable playlists, the manager's stored status decides what happens on return.
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast40153_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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


	/**
	 * Marks the coming recreation before the superclass supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		Object retainedInfo = super.onRetainCustomNonConfigurationInstance();

		return retainedInfo;
	}


	/**
	 * Stores the track-info contents, the status text and the refresh flags that onCreate reads
	 * back. The dialog's scroll offset is taken from the live view only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	/**
	 * Binds the audio service, starts and binds the cache service, and registers four local
	 * receivers for cache, player, ringtone and playlist-manager broadcasts. Each step is guarded
	 * by its flag or a null check, so it does not bind or register twice; onStop undoes all of
	 * them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
			// running after the binding is dropped until it is stopped.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast40153_cache.dat");
			}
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
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}


	/**
	 * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
	 * already saving or expanding. The adapter loses its cache source and the cache service is
	 * asked to save before the reference is dropped, so requestSaveCache still receives the bound
	 * instance, or null if the service never connected.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean isPlaylistManagerServiceBusy = Podcast40153_PlaylistManager.isSavingOrExpanding(this);
			if (!isPlaylistManagerServiceBusy) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	/**
	 * A color of -1 is ignored.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}


	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Compares playlists only, so a paused or stopped service that still holds this playlist
	 * returns true.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isSamePlaylist = false;

		if (audioService != null && playlist != null) {
			isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isSamePlaylist;
	}

	/**
	 * Below API 23 there is no runtime check, so it returns true there.
	 */
	private boolean canWriteSettings() {
		boolean isSettingsWriteAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isSettingsWriteAllowed = Settings.System.canWrite(this);
		}
		return isSettingsWriteAllowed;
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it sets
	 * refreshAnimating, so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean delayAnimation = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delayAnimation = true;
		}
		else {
			delayAnimation = false;
		}
		refreshAnimating = !delayAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * The playlist travels through the manager's static holder, not the intent; only the file name
	 * goes in as an extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.SAVE", null, this, Podcast40153_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40153_playlist.json");
		Podcast40153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// Index work runs only when the service's playlist differs from the activity's old
				// one. If it is not even the same playlist as the new one, the service is left
				// alone. Otherwise the service's index is kept while it still points at its
				// current item; failing that, the item is looked up with indexOf and then by uri,
				// and the index is applied when valid.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// When the service had no playlist, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Handles playlist manager replies. LOADED and EXPANDED take the playlist from the manager's
	 * static holder, reset repeat to OFF, keep the shuffle mode read before the swap, and sync the
	 * service and the adapter. LOADED also saves the playlist, and EXPANDED stops the refresh
	 * animation. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the previous playlist, before the assignment below replaces
				// it.
				boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast40153_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					savePlaylist();

					if (shouldAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast40153_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					if (shouldAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name not in PlaylistStatus;
					// only ERROR_EXPANDING stops the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * getPreferences is private to this activity. When no row is fully visible, index 0 is
	 * stored.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Alongside the scroll index, the playback state name and the current row are
					// stored when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the scroll index is read back; a missing value scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Priority goes to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode lastShuffleMode = null;

		if (lastShuffleMode == null) {
			if (playlist != null) {
				lastShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				lastShuffleMode = audioService.getShuffleMode();
			}
			else {
				lastShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return lastShuffleMode;
	}

	/**
	 * The first call creates the adapter, with this activity as click and context listener; later
	 * calls swap in the current playlist and the cache source. Then the saved scroll position is
	 * restored, and a pending auto-play runs when the service is preparing or is paused on another
	 * playlist. Unlike onServiceConnected, a stopped service does not qualify here.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast40153);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean haveAutoPlaylist = false;

				Playlist newPlaylist = audioService.getPlaylist();
				haveAutoPlaylist = playlist.isSamePlaylist(newPlaylist);
				if (audioService.isPreparing() ||
						audioService.isPaused() && !haveAutoPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist newPlaylist = audioService.getPlaylist();
				boolean haveAutoPlaylist = playlist.isSamePlaylist(newPlaylist);
				if (audioService.isPreparing() ||
						audioService.isPaused() && !haveAutoPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Seeds the manager's static holder with a playlist built from name, source, modes and detail
	 * class only, passes the resource ids and asks for expansion with saving afterwards. A
	 * PLAYLIST_EXPANDED reply, or an ERROR reply with status ERROR_EXPANDING, stops the animation
	 * started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast40153_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast40153/podcast_playlist_27";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40153_Episode";
		Podcast40153_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast40153_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast40153_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast40153_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast40153_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40153_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored. The episode screen launch for the row is wrapped in an
	 * ActivityLaunchAction and handed to AdLoader.showInterstitial, with the playlist passed
	 * through the manager's static holder.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast40153_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast40153_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLaunchAction action = new ActivityLaunchAction(this, intent);
		AdLoader.showInterstitial(this, action);
	}

	/**
	 * Builds a row's context menu with the action as group id and the row as item id, the layout
	 * onContextItemSelected decodes. Invalid rows get no menu, and without a bound cache service
	 * only the share entry is added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// Remote rows not yet downloaded get download, cancel, stream and transport entries;
			// other rows get play, transport and delete entries.
			boolean downloadable = item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri);
			if (downloadable) {
				if (downloadEnabled) {
					String uri = item.uri;
					boolean queuable = audioCacheService != null ? true : false;
					if (queuable) {
						CacheItem.CacheState state = audioCacheService.getState(uri);
						// Downloading is offered unless the row is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while streaming.
						if (state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING) {
							queuable = true;
						}
						else {
							queuable = false;
						}
					}
					if (queuable) {
						if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}

				String uri = item.uri;
				boolean cancellable = audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
				if (cancellable) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}

				String uriForStream = item.uri;
				boolean streamable = audioCacheService != null ? true : false;
				if (streamable) {
					CacheItem.CacheState state = audioCacheService.getState(uriForStream);
					// Streaming is offered unless the row is streaming, downloading, downloaded or
					// playing.
					if (state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING) {
						streamable = true;
					}
					else {
						streamable = false;
					}
				}
				if (streamable) {
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
				}

				// Pause needs the row to be the service's current track while it plays; stop needs
				// playing or paused, and rewind also a position past 0. For other rows, rewind
				// appears when saved progress is above 0.
				boolean haveCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (haveCurrentPlaylist && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}

				if (haveCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				boolean haveCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// These rows read the playlist's recorded state: play shows unless this row is
				// current and Playing, pause shows while Playing or Preparing, and stop shows
				// unless Stopped.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!haveCurrentPlaylist || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
				}

				if (haveCurrentPlaylist) {
					if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}

				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Handles cache service broadcasts. Status changes redraw the rows, and deleting a file in
	 * this playlist shows a toast. Loading either cache file reruns CacheSyncTask and redraws, and
	 * errors with text become toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast40153.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast40153_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast40153.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Callback for stream info fetches, bound to one item, with its work posted to the UI thread
	 * when the handler exists. An error closes the progress dialog and shows the item with no
	 * result when the dialog is showing or a fetch is pending. It remembers the page in
	 * lastBadHtml when isBadHtml accepts it.
	 */
	final class Listener {
		public final void onError(final String html, final Integer responseCode) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean badHtml = Listener.this.isBadHtml(html, responseCode);
						if (showingTrackInfo) {
							removeDialog(3); // getting info for single track

							Listener.this.showTrackInfo(null);
							if (badHtml) {
								lastBadHtml = html;
							}
						}
						else if (pendingAudioItem != null) {
							removeDialog(3); // getting info for single track

							Listener.this.showTrackInfo(null);
							if (badHtml) {
								lastBadHtml = html;
							}
						}
					}
				});
			}
			else {
				if (pendingAudioItem != null) {
					removeDialog(3); // getting info for single track
				}
				showTrackInfo(null);
			}
		}

		public final void onResult(final DownloadResult result) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTrackInfo(result);
					}
				});
			}
			else {
				showTrackInfo(result);
			}
		}

		public Listener(AudioItem item) {
			this.item = item;
		}

		/**
		 * Judges the item's uri with no response code. A uri that is not bad shows the info; a bad
		 * one shows it only if it differs from lastBadHtml, and it is then remembered. When no
		 * dialog is showing or pending, or the uri is null, the info is shown without these
		 * checks.
		 */
		private void showTrackInfo(final DownloadResult data) {
			final String html = item.uri;
			if (html != null && (showingTrackInfo || pendingAudioItem != null)) {
				boolean badHtml = isBadHtml(html, null);
				if (!badHtml) {
					if (showingTrackInfo) {
						removeDialog(3); // getting info for single track
					}
					Podcast40153.this.showTrackInfo(item, data);
				}
				else if (isNewBadHtml(html)) {
					if (showingTrackInfo) {
						removeDialog(3); // getting info for single track
					}
					Podcast40153.this.showTrackInfo(item, data);
					lastBadHtml = html;
				}
			}
			else {
				if (pendingAudioItem != null) {
					removeDialog(3); // getting info for single track
				}
				Podcast40153.this.showTrackInfo(item, data);
			}
		}

		/**
		 * Requires "<html>" in the text. It is bad when the text lacks both "Invalid Stream" and
		 * "Not Live", or when the response code is null, 404 or 410. For example, "<html>Not
		 * Live</html>" with 200 is not bad, but with 404 it is.
		 */
		private boolean isBadHtml(String html, Integer responseCode) {
			return html != null && html.length() > 0 && html.contains("<html>") &&
					(!html.contains("Invalid Stream") && !html.contains("Not Live") ||
					responseCode == null ||
					responseCode == HttpURLConnection.HTTP_NOT_FOUND ||
					responseCode == HttpURLConnection.HTTP_GONE);
		}

		/**
		 * Unlike the outer method, null counts as new here.
		 */
		private boolean isNewBadHtml(String html) {
			return !(html != null && html.equals(lastBadHtml));
		}

		private AudioItem item;
	}


	/**
	 * Callback for asset info. Results go straight to the outer showTrackInfo, on the UI thread
	 * when the handler exists, and an error also records non-empty text in lastBadHtml.
	 */
	final class AssetListener {
		public AssetListener(AudioItem item) {
			this.item = item;
		}

		public final void onError(final String html, final Integer responseCode) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTrackInfo(null);
						if (html != null && html.length() > 0) {
							lastBadHtml = html;
						}
					}
				});
			}
			else {
				showTrackInfo(null);
			}
		}

		public final void onResult(final DownloadResult result) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						resultOccurred(result);
					}
				});
			}
			else {
				resultOccurred(result);
			}
		}

		private void resultOccurred(final DownloadResult data) {
			showTrackInfo(data);
		}

		private void showTrackInfo(final DownloadResult data) {
			Podcast40153.this.showTrackInfo(item, data);
		}

		private AudioItem item;
	}
}
