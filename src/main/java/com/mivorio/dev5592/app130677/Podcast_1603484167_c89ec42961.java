/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, caching and ringtone
 * setting through an audio playback service, an audio cache service, a playlist manager service
 * and a ringtone service. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager to load it, and the manager's broadcasts later hand the finished
 * playlist back through a shared static slot. onStart binds the audio and cache services and
 * registers four local broadcast receivers, and onStop saves, cancels, unbinds and unregisters
 * them, undoing what onStart set up. Once the services connect, the playlist is handed to or
 * adopted from the audio service, and a background task reconciles each episode's cache state with
 * the files on storage and the player. Context menu groups, option items and control clicks end in
 * intents to these services, while dialog 2 shows track info and dialog 3 shows progress during
 * the metadata lookup that feeds it.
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
import java.util.Date;

/**
 * The list adapter and row listener call back through the implemented interfaces; the position
 * they pass is used as the track index in playlist, and onClick handles the playback control views
 * by id.
 */
public class Podcast_1603484167_c89ec42961 extends MivorioActivity implements View.OnClickListener,
	PlaylistListener.ItemClickListener,
	PlaylistListener.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener,
	PlaylistAdapter.AdapterContextListener
{
	/**
	 * Static switch read by onCreateItemContextMenu: while it is true, uncached remote tracks can
	 * get the download and download-and-play entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private static final String EVENT_CATEGORY = "Podcast";
	/**
	 * Name of this screen's own cache state file. The cache service loads it after
	 * "audio_cache.dat" is set as its current file, and the LOADED broadcast handler reacts only
	 * to these two names.
	 */
	static final String CACHE_FILENAME = "Podcast_1603484167_c89ec42961_cache.dat";

	/**
	 * Last text put in the track title view; saved as "StatusText" and applied again in onCreate
	 * after recreation.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheServiceConnection.onServiceConnected and either its onServiceDisconnected
	 * or onStop.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set as soon as bindService is called for the cache service, before the connection arrives,
	 * so onStart does not bind twice and onStop still unbinds when the connection never came.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only the newest task from startCacheSync is kept here, and onStop cancels that one.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied again
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of track info dialog 2: showTrackInfo fills them,
	 * onPrepareDialog shows a section only for a non-empty one, and all of them survive recreation
	 * through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while loading dialog 3 is up; if it is still set when
	 * state is saved, the fetch was interrupted, and onCreate restores it from "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task started in onPrepareDialog; it is cancelled when the loading
	 * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Stream URL compared by isNewBadHtml; a live stream whose URL equals it skips the download
	 * and shows an empty result. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a playlist the playlist manager must expand rather than
	 * one built in place; it decides loading in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both the playlist and the audio service are
	 * available and the service is idle; onCreate clears it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView episodeList;
	protected LinearLayoutManager listLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean refreshNeeded;
	/**
	 * True while track info dialog 2 is meant to be visible; both dialog exits clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusSource cacheStatusSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means the accent color is not resolved yet; onCreate fills it from AppUtils, and the
	 * share fallback passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * -1 means no ringtone request is pending. It is set together with pendingPermissionItem,
	 * which holds a track position.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * -1 means no item. Both pending values are cleared together whenever a request is carried
	 * out, refused or dismissed.
	 */
	private int pendingPermissionItem = -1;
	/**
	 * Read again from the podcast preferences in each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * One toast reused by the shuffle and repeat controls, so a quick second tap replaces the text
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private int unsetFlagsPrimary = 0xdfffffff;
	private int unsetFlagsSecondary = 0xdfffffff;
	/**
	 * Set only in the connection callback, and cleared on disconnect and in onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set when a bind is issued from onStart or playTrack; with audioServiceBound it keeps onStart
	 * from binding twice and tells onStop to unbind.
	 */
	private boolean audioServiceBindRequested = false;

	/**
	 * The ringtone, notification and alarm flags gate context menu groups 1, 2 and 3; a group
	 * whose flag is false does nothing when selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share context entry and its action, and shareMenuShown decides
	 * whether the toolbar share item stays in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility applied on the blinker's next run, after which it is flipped.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
	 * and the dialog 3 error paths use it to remove or show dialogs there.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Group id of the more-info entry; selecting it stores pendingItem and shows loading dialog 3.
	 */
	private static final int CONTEXT_GROUP_MORE_INFO = 6;
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track to auto-play, read once from the launch intent's "AutoPlayTrack" extra; -1 means none.
	 * Whichever of onServiceConnected or refreshList first sees both a playlist and the audio
	 * service consumes it, and it is reset even when the service is busy and nothing plays.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Links the activity to the audio service; the binder carries a reference to the service
	 * object.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Settles which playlist object both sides use. If the service already holds a non-empty
		// playlist that is the same as this screen's, its instance replaces the local one so its
		// current index and state are kept; if it holds none or an empty one, the local playlist
		// is handed over. A different non-empty playlist in the service is left alone. Then a
		// cache sync runs and any pending auto-play is tried.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist tmpPlaylist = audioService.getPlaylist();
				if ((tmpPlaylist != null) && (tmpPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(tmpPlaylist)) {
						playlist = tmpPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						// The adapter must show the adopted instance, otherwise the rows would
						// reflect the discarded local copy.
						PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tmpPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				startCacheSync();

				// Idle means stopped, or paused on some other playlist. Paused on another podcast
				// gives true, so the pending track starts; paused on this playlist gives false, so
				// the paused episode is not replaced.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					if (serviceIdle) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps pointing at the old object until
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Links the activity to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Tells the service its current file, loads this screen's own cache file if it is not
		// marked, reactivates the audio service when it plays this playlist, and lets the adapter
		// read download states from the service before a cache sync runs.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);

			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}
			startCacheSync();
		}

		// Clears the bound flag and detaches the adapter's cache source; the cacheService field
		// itself is cleared only in onStop.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Each run flips the current time view between visible and invisible, with blinkVisible
	 * holding the state for the next run.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself every
	 * 1000 ms only while the service is playing, so the loop ends by itself after pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent for the audio service. Callers pass a fresh requestCode because
	 * PendingIntents that differ only in extras count as the same one; with equal codes a second
	 * download-and-play would get the first track's intent back.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for the audio service with the track index, player type 2, the playlist
	 * id when there is a playlist, the playlist manager's action prefix and the title when it is
	 * non-empty. It also nests a PendingIntent for a load of the saved playlist JSON file, created
	 * with its own new request code.
	 */
	private static Intent buildPlayIntent(Context context,
			Playlist playlist, int trackIndex, String title)
	{
		Intent i = new Intent(
				"com.mivorio.dev5592.app130677.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1603484167_c89ec42961_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			i.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}

		Intent loadIntent = Podcast_1603484167_c89ec42961_PlaylistManager.createLoadIntent(context,
				"Podcast_1603484167_c89ec42961_playlist.json");
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
						RequestCodes.next(),
						loadIntent,
						0));

		return i;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds share text from the title, then album, artist and formatted date in parentheses, then
	 * the URI, all wrapped in the listening_to string. A title "Intro" with only an artist "Host"
	 * and a date gives "Intro (Host, formatted date) uri". Without a title only the URI is used,
	 * and with neither the format string gets an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					String detail = title + " (";
					if (hasAlbum) {
						detail += album;
						if (hasArtist) {
							detail += ", " + artist;
						}
						if (hasYear) {
							// The stored date string is parsed by DateParser and shown as an
							// abbreviated date without a time.
							Date date = DateParser.parse(year);
							detail += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						detail += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							detail += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						detail += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					detail += ")";
					title = detail;
				}
				// One space separates the title part from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				text = title;
			} else {
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(com.mivorio.dev5592.app130677.R.string.listening_to, text);
	}

	/**
	 * Stores the request code and track first, because the rationale dialog and
	 * onRequestPermissionsResult both read them later. Without storage write permission it shows a
	 * rationale dialog or asks directly and returns, leaving the work to
	 * onRequestPermissionsResult; with permission it sets the sound at once and clears the pending
	 * pair.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionItem = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Shown when the user has refused before. OK requests the permission with the stored
			// code; Cancel, any other button or dismissing clears the pending pair so no stale
			// request remains.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(com.mivorio.dev5592.app130677.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which)
							{
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Podcast_1603484167_c89ec42961.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequestCode = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequestCode = -1;
								pendingPermissionItem = -1;
							}
				});
				return;
			}
			// The answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// The position argument holds the track position taken from the context menu item id.
		// The sound kind comes from the request code: 1 for ringtone, 2 for notification, 3 for
		// alarm. Any other code does nothing but still clears the pending values below.
		switch (requestCode) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge as
	 * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast_1603484167_c89ec42961_PlaylistManager.class);
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1603484167_c89ec42961_playlist.json");
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Ends a metadata fetch: clears the task and the pending item, then on the main thread removes
	 * loading dialog 3, fills the track info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// loading dialog
					removeDialog(3);

					String shoutcastInfo;
					// Without stream data only the item's title is used and the stream section
					// stays empty, so onPrepareDialog hides it.
					if ((result == null) || (result == DownloadResult.empty())) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						// With stream data the song title goes below the item title after a blank
						// line, and the stream section lists status, current and unique listeners,
						// peak, maximum and bitrate, one per line; a non-zero status reads as
						// online.
						String CRLF = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ?
								item.title + CRLF + CRLF + result.getSongTitle() :
								item.title;
						shoutcastInfo = getString(result.status != 0 ?
								com.mivorio.dev5592.app130677.R.string.metadata_status_online :
								com.mivorio.dev5592.app130677.R.string.metadata_status_offline) + CRLF +
							getString(com.mivorio.dev5592.app130677.R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners) + CRLF +
							getString(com.mivorio.dev5592.app130677.R.string.metadata_peak_listeners, result.peakListeners) + CRLF +
							getString(com.mivorio.dev5592.app130677.R.string.metadata_max_listeners, result.maxListeners) + CRLF +
							getString(com.mivorio.dev5592.app130677.R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;
					// Cleared on every show so sections from an earlier track do not linger.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// track info dialog
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, persists its name under "REPEAT_MODE"
	 * in the preferences file named as shown, and shows message in the reused toast only when it
	 * is non-empty; the options menu passes null, so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Podcast_1603484167_c89ec42961.this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reads the field once into a local so a null assignment from onStop cannot fall between the
	 * null check and getFilePath, since CacheSyncTask calls this off the main thread. Returns
	 * false when the service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		final AudioCacheService cacheService = this.cacheService;
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * The position is in milliseconds, as read from the audio service or its broadcasts.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Keeps the same pending pair as setRingtoneWithPermission, but OK sends the user to the
	 * system screen for modifying settings for this package. That screen returns through
	 * onActivityResult with code 50, which continues only if writing settings is now allowed.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionItem = position;

		showConfirmDialog(getString(com.mivorio.dev5592.app130677.R.string.
				write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	// Carries the playing position over from the service's playlist to a newly loaded one.
	private void mergePlaylistState(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; when the service holds no playlist,
		// the new one is simply handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist tmpPlaylist = audioService.getPlaylist();
			if (tmpPlaylist != null) {
				// Called before matches is used on the service's playlist.
				Playlist.ensureInitialized();
				// When the service's playlist does not match the current one, the position is
				// carried over only if it is the same playlist as the new one; otherwise the
				// method returns and the service keeps its own playlist.
				if (!tmpPlaylist.matches(playlist)) {
					if (!tmpPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = tmpPlaylist.getCurrentIndex();
					// The stored index is trusted only while the item there is still the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by URI, so a track that moved from index 3 to
					// index 5 after a refresh ends up as index 5.
					if ((currentTrackIndex == -1) ||
							!AudioItem.areSame(tmpPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the rows
				// show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Also remembers the text for saved state; the view is looked up lazily and kept until
	 * playTrack or onStop clears it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev5592.app130677.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks up the time view lazily and keeps it for later updates.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.mivorio.dev5592.app130677.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts one track through the service. The item comes from the adapter, so nothing plays
	 * before the adapter exists or while the service is unbound. Saved cache progress of 0 or more
	 * is sent as SEEK_TO so playback resumes where it stopped, and after startService the same
	 * intent binds the service if it is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set even when playback cannot start, so the list still marks the chosen
			// track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			// Forces setStatusText to look up the title view again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index, a track that is not
	 * a live stream and, for ringtones, a phone-capable device; each failure shows its own toast.
	 * On success SetRingtoneService gets the item, the playlist folder and the type, and reports
	 * back by broadcast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item =
						(playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) :
							null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast_1603484167_c89ec42961.this,
								getString(com.mivorio.dev5592.app130677.R.
										string.unable_to_set_live_stream,
										soundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused on devices without a phone radio, while notification
					// and alarm sounds are still allowed there.
					if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Podcast_1603484167_c89ec42961.this,
								com.mivorio.dev5592.app130677.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Podcast_1603484167_c89ec42961.this,
							com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast_1603484167_c89ec42961.this,
						com.mivorio.dev5592.app130677.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast_1603484167_c89ec42961.this,
					getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String soundTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = com.mivorio.dev5592.app130677.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = com.mivorio.dev5592.app130677.R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = com.mivorio.dev5592.app130677.R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Lowercases the category, giving "podcast_event".
	 */
	private static String getEventName() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. First it places a trackless playlist with name, source, shuffle mode, repeat OFF
	 * and the episode screen class in the manager's static slot; the tracks travel as resource ids
	 * in the intent. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status stops it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1603484167_c89ec42961_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast_1603484167_c89ec42961/podcast_playlist_23";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961_Episode";
		Podcast_1603484167_c89ec42961_PlaylistManager.setCurrentPlaylist(builder.build());

		// Playlist & metadata arrays
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_files);
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_titles);
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_descriptions);
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_types);
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1603484167_c89ec42961_playlist.json");
		i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, otherwise gives it the current playlist and cache
	 * source, then restores the saved scroll position. With a playlist and a known service it runs
	 * a pending auto-play, or the play-first request, under the same idle test as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (episodeList == null)
			return;

		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					cacheService,
					com.mivorio.dev5592.app130677.R.layout.podcast_list_row_podcast_1603484167_c89ec42961));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
		}
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			// The pending track is consumed whether or not the service was idle.
			if (pendingAutoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so playFirstOnConnect is left as it is.
				return;
			}

			playFirstOnConnect = false;
		}
	}

	/**
	 * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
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

	/**
	 * Scrolls to the first row saved by saveListState under "listIndex", or to the top when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (listLayoutManager != null) {
			// -1 comes back when no row is fully visible, for example in an empty list or with a
			// row taller than the screen, so 0 is stored instead.
			int trackIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1) {
				trackIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					if (playlist != null) {
						// Playback state and current track are stored next to the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist is the same as the one shown; prev, next
	 * and the audio receiver depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists only from API 23, and earlier versions return true here.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
			true;
	}

	/**
	 * Each call starts a new task; only the newest is kept in cacheSyncTask, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means the device has no voice
	 * radio.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the mounted state counts; read-only or removed storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the action view if there is one and always clears the pending flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Puts the playlist into the manager's static slot before starting the SAVE intent, so the
	 * service finds the playlist to write; the PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1603484167_c89ec42961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1603484167_c89ec42961_playlist.json");
		Podcast_1603484167_c89ec42961_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped track, reusing an existing instance through
	 * CLEAR_TOP. The playlist goes through the manager's static slot rather than the intent, and
	 * AdLoader may show an interstitial before the launch action runs.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this,
			Podcast_1603484167_c89ec42961_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1603484167_c89ec42961_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Builds the long-press menu. Each entry uses the track position as item id and its action
	 * number as group id, which onContextItemSelected switches on. Play-state entries need the
	 * cache service; without it only share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(com.mivorio.dev5592.app130677.R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean playingThisTrack;
				// Remote tracks that are neither local files nor downloaded get download, cancel,
				// stream, pause, stop and rewind entries according to their cache state.
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					// consider download & play if track is not cached
					if (downloadsEnabled) {
						CacheItem.CacheState status;
						// Downloadable unless already queued, downloading, downloaded or playing.
						// A STREAMING track gets only plain download, since download-and-play is
						// withheld while it streams.
						boolean downloadable = (cacheService != null)
								&& ((status = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED)
								&& (status != CacheItem.CacheState.DOWNLOADING)
								&& (status != CacheItem.CacheState.DOWNLOADED)
								&& (status != CacheItem.CacheState.PLAYING);
						if (downloadable) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(11, position, 0,
										com.mivorio.dev5592.app130677.R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download);
						}
					}

					if ((cacheService != null) && (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
						contextMenu.add(13, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamStatus;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = (cacheService != null)
							&& ((streamStatus = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADED)
							&& (streamStatus != CacheItem.CacheState.PLAYING);
					if (streamable) {
						contextMenu.add(14, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_stream);
					}

					// The track counts as playing only if the service plays this same playlist and
					// its current index is this position.
					playingThisTrack = (audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);

					if (playingThisTrack && audioService.isPlaying()) {
						contextMenu.add(16, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
					}
					// Stop needs the track to be playing or paused, and rewind additionally needs
					// a position above 0.
					if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							contextMenu.add(18, position, 0,
									com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						// For a track that is not active, rewind appears only when the cache holds
						// saved progress above 0.
						contextMenu.add(18, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
					}
				} else {
					playingThisTrack = (audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					// Local and downloaded tracks use the playlist's own playback state instead of
					// asking the service.
					AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this exact track is playing, so a Preparing track
					// shows both play and pause.
					if (!playingThisTrack || (state != AudioService.PlaybackState.Playing)) {
						contextMenu.add(15, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play);
					}

					if (playingThisTrack) {
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
							contextMenu.add(16, position, 0,
									com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, position, 0,
									com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							contextMenu.add(18, position, 0,
									com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						contextMenu.add(18, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
					}

					// Delete appears only for files the cache reports as downloaded.
					if ((item != null) && cacheService.isDownloaded(item.uri)) {
						contextMenu.add(19, position, 0,
								com.mivorio.dev5592.app130677.R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				contextMenu.add(4, position, 0,
						com.mivorio.dev5592.app130677.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev5592.app130677.R.string.Podcast_1603484167_c89ec42961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return EVENT_CATEGORY; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev5592.app130677.R.array.activity_000_classes);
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
	 * Code 50 comes from the write settings screen opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a request is pending, it continues into
	 * setRingtoneWithPermission, which may still ask for storage permission; otherwise the pending
	 * pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequestCode != -1) && (pendingPermissionItem != -1)) {
					setRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequestCode = -1;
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
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go through the service only while it plays this playlist;
	 * otherwise they move the local index and redraw the list, or toast when there is no playlist.
	 * Shuffle toggles the playlist's mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.mivorio.dev5592.app130677.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() :
								0);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(EVENT_CATEGORY, "Play", "Podcast_1603484167_c89ec42961");
				}
			} else if (id == com.mivorio.dev5592.app130677.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev5592.app130677.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev5592.app130677.R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1603484167_c89ec42961.this,
							com.mivorio.dev5592.app130677.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev5592.app130677.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1603484167_c89ec42961.this,
							com.mivorio.dev5592.app130677.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev5592.app130677.R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				String msg;
				// Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(msg);
				toast.show();
			} else if (id == com.mivorio.dev5592.app130677.R.id.indicator_repeat) {
				// A missing playlist or mode counts as OFF, so the first tap then sets ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(com.mivorio.dev5592.app130677.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(com.mivorio.dev5592.app130677.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(com.mivorio.dev5592.app130677.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateItemContextMenu and the group id picks the
	 * action. Cases either act at once or leave a service intent in intent, which is started after
	 * the switch, and trackPlay adds a Play analytics event. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// -1 means no position was attached to the menu item.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		boolean trackPlay = false;
		Intent intent = null;
		switch (item.getGroupId()) {
		case CONTEXT_GROUP_MORE_INFO:
			if (playlist != null) {
				// Dialog 3's onPrepareDialog reads pendingItem to start the metadata fetch.
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingItem = audioItem;
					// loading dialog
					showDialog(3);
				}
			}
			break;
		case 1: // set as ringtone
			if (ringtoneAllowed) {
				// Without permission to write system settings the user is sent to the settings
				// screen first; the notification and alarm cases use the same pattern with codes 2
				// and 3.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2: // set as notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3: // set as alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String text = describeTrack(selectedItem);
						// Falls back to the app name when the description is empty.
						if (text.length() == 0) {
							text = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Podcast_1603484167_c89ec42961.this,
								com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast_1603484167_c89ec42961.this,
							com.mivorio.dev5592.app130677.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11: // download & play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A new request code per download-and-play keeps the pending intents of
					// different tracks apart.
					int requestCode = RequestCodes.next();
					PendingIntent pi = buildPlayPendingIntent(this,
							playlist,
							id,
							audioItem.title,
							requestCode);
					if (pi != null) {
						// With a bound cache service the download starts directly with the play
						// intent; otherwise the service is started with a DOWNLOAD action carrying
						// the URI, AUTOPLAY true and the same pending intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pi);
						} else {
							// start up the cache service, then AutoPlay
							Intent downloadIntent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
									pi);
							startService(downloadIntent);
						}
						trackPlay = true;
					} else {
						Toast.makeText(Podcast_1603484167_c89ec42961.this,
								com.mivorio.dev5592.app130677.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// While the cache service is unbound, the DOWNLOAD intent is left in intent
					// and started after the switch.
					if (cacheService == null) {
						// start up the cache service, then download item
						intent = new Intent(
								"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						// AUTOPLAY false asks only for the download, unlike the download-and-play
						// case.
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
								false);
					} else {
						cacheService.download(audioItem.uri, false);
					}
				}
			}
			break;
		case 13: // cancel download
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Stream and play share playTrack; the choice between streaming and cached playback is not
		// made here.
		case 14: // stream
		case 15: // play
			playTrack(id);
			trackPlay = true;
			break;
		case 16: // pause
			// Pause and stop act only on the service's current track in this playlist, and the
			// service is made active with type 2 before the intent is sent.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case 17: // stop
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		case 18: // rewind
			if ((audioService != null) && (playlist != null)) {
				boolean rewound = false;
				// For the playing track the service seeks to 0 and the saved progress is reset;
				// for any other track only the saved progress is reset, which needs the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					rewound = true;
				}

				// The list is redrawn so progress indicators show the reset.
				if (rewound) {
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Unbound: a DELETE intent for the cache service is started after the switch;
					// bound: the file is deleted at once.
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
								audioItem.uri);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Sends the intent built by the download, pause, stop or delete cases.
		if (intent != null) {
			startService(intent);
		}
		if (trackPlay) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(EVENT_CATEGORY, "Play", "Podcast_1603484167_c89ec42961");
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state after recreation, takes an auto-play
	 * track from a fresh launch and then obtains a playlist. Services are bound later in onStart,
	 * so the list can be filled before the audio service is known.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev5592.app130677.R.string.Podcast_1603484167_c89ec42961_activity_title);

		episodeList = (RecyclerView)findViewById(com.mivorio.dev5592.app130677.R.id.recycler);
		episodeList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(listLayoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean isShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Both the field and the local get the saved flag; the local also turns true below
			// when a metadata fetch was interrupted.
			isShowingTrackInfo =
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isShowingTrackInfo = true;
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
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play track, so recreation after rotation does not
		// start playback again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// When the playlist manager is not already loading or expanding, an expandable playlist is
		// loaded from the saved file with the refresh item enabled, while a plain playlist is
		// built from the resource arrays on the spot and shown at once.
		if (!Podcast_1603484167_c89ec42961_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_types,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; while track
				// info is showing or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast_1603484167_c89ec42961/podcast_playlist_23";
				builder = builder.addTracks(this,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_files,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_titles,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_descriptions,
					com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961_Episode";
				playlist = builder.build();

				refreshList();
			}
		} else {
			// A load or expansion is already running, so none is started and its broadcast will
			// deliver the playlist. Only a fresh start recomputes expandability, and a running
			// expansion shows the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_types,
						com.mivorio.dev5592.app130677.R.array.Podcast_1603484167_c89ec42961_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast_1603484167_c89ec42961_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys change music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));

		// The rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog,
	 * with OK and cancel both clearing showingTrackInfo. Dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(
					com.mivorio.dev5592.app130677.R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(com.mivorio.dev5592.app130677.R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case 3: // loading
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.mivorio.dev5592.app130677.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Interrupts the running task, forgets the pending item and removes the dialog
					// so the next more-info request builds a fresh one.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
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
	 * The share item becomes a toolbar icon when shareMenuShown and is removed otherwise. The
	 * refresh item is kept and remembered only when refreshNeeded, and a refresh animation
	 * requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev5592.app130677.R.menu.podcast_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem menuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev5592.app130677.R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev5592.app130677.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the pending item and the audio service reference.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		// avoid leaking
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Each branch sets preconsumed, and false passes the item on to the superclass. The shuffle
	 * items set the mode and still return false, so the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean preconsumed;
		Intent intent;
		switch (item.getItemId()) {
		case com.mivorio.dev5592.app130677.R.id.goto_current_track:
			boolean trackShown = false;
			// Opens the episode screen only if the service plays this playlist and a current index
			// exists; otherwise a toast says there is no current track.
			if ((playlist != null) && (audioService != null)) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (playingCurrentPlaylist && (trackIndex != -1)) {
					intent = new Intent(this,
							Podcast_1603484167_c89ec42961_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast_1603484167_c89ec42961_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					trackShown = true;
				}
			}
			if (!trackShown) {
				Toast.makeText(Podcast_1603484167_c89ec42961.this,
						com.mivorio.dev5592.app130677.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			preconsumed = true;
			break;
		case com.mivorio.dev5592.app130677.R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			preconsumed = true;
			break;
		case com.mivorio.dev5592.app130677.R.id.refresh:
			// The scroll position is saved before expanding so refreshList can return to it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Podcast_1603484167_c89ec42961");
			preconsumed = true;
			break;
		case com.mivorio.dev5592.app130677.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				preconsumed = true;
			} else {
				preconsumed = false;
			}
			break;
		case com.mivorio.dev5592.app130677.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				preconsumed = true;
			} else {
				preconsumed = false;
			}
			break;
		case com.mivorio.dev5592.app130677.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				preconsumed = true;
			} else {
				preconsumed = false;
			}
			break;
		// Prefers the active service's now-playing text, skipping the no_track placeholder,
		// followed by the current URI; otherwise it describes the playlist's current item, and
		// finally it falls back to the app name.
		case com.mivorio.dev5592.app130677.R.id.share:
			String text = "";
			if ((audioService != null) &&
					audioService.isActive())
			{
				String s = audioService.getNowPlayingText();
				if ((s != null) && (s.length() > 0) && !s.equals(getString(
						com.mivorio.dev5592.app130677.R.string.no_track)))
				{
					text = getString(com.mivorio.dev5592.app130677.R.string.listening_to, s);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
						AppUtils.getAppName(this, accentColor));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			preconsumed = true;
			break;
		case com.mivorio.dev5592.app130677.R.id.shuffle_mode_off:
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			preconsumed = false;
			break;
		case com.mivorio.dev5592.app130677.R.id.shuffle_mode_on:
			if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			preconsumed = false;
			break;
		case com.mivorio.dev5592.app130677.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			preconsumed = true;
			break;
		default:
			preconsumed = false;
		}

		if (!preconsumed) {
			preconsumed = super.onOptionsItemSelected(item);
		}

		return preconsumed;
	}

	/**
	 * Saves the scroll position and playback state on every pause and clears the flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream and
	 * description shows its heading, divider and text only when the text is non-empty and hides
	 * all three otherwise. Dialog 3 starts the metadata fetch for pendingItem: live streams
	 * through Downloader, assets through AssetInfoTask and other items through RemoteInfoTask,
	 * each given a listener built from this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: // track info
			// Nothing is filled while the dialog is not meant to show or before its view exists.
			if (!showingTrackInfo || (trackInfoView == null)) {
				break;
			}
			TextView titleView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.title_text);
			if (titleView != null) {
				titleView.setText((trackInfoTitle != null) &&
					(trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(com.mivorio.dev5592.app130677.R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_heading);
			View line = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
			} else {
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
			heading = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_heading);
			line = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
			} else {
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
			heading = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_heading);
			line = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
			} else {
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
			heading = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_heading);
			line = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
			} else {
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
			heading = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_heading);
			line = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
							com.mivorio.dev5592.app130677.R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								// The scroll is posted so it runs after layout; before layout the
								// content has no height and the saved offset would be lost.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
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
			break;
		case 3: // loading
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose URL matches lastBadHtml skips the download and shows the
				// dialog with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener listener = new Podcast_1603484167_c89ec42961TrackInfoDownloadListener(this, item);
						Downloader downloader = new Downloader(listener);
						metadataTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				pendingItem = item;
				TrackInfoTask.Listener listener = new Podcast_1603484167_c89ec42961TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						String fileName = item.uri;
						// Asset paths are relative to the playlist folder: folder "audio" and URI
						// "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder leaves the
						// URI as it is.
						String folderName = playlist != null ? playlist.folder : null;
						if ((folderName != null) && !"".equals(folderName)) {
							fileName = folderName + "/" + fileName;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
					} catch (IOException e) {
						// The asset cannot be opened, so the fetch is abandoned and the loading
						// dialog is removed on the main thread.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				metadataTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, for example after a restore without one, the loading dialog is
			// removed.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	/**
	 * The go-to-current-track item is visible only while the service plays this playlist and it
	 * has a current index, the same test onOptionsItemSelected uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(com.mivorio.dev5592.app130677.R.id.goto_current_track);
		if (mi != null) {
			boolean trackAvailable = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				trackAvailable = (playingCurrentPlaylist && (trackIndex != -1));
			}
			mi.setVisible(trackAvailable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Codes 1, 2 and 3 come from setRingtoneWithPermission; a refusal or an empty result does
		// nothing, and the pending pair is cleared after every result, including codes passed to
		// the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// pendingPermissionItem holds the track position saved before the permission prompt.
				// The request code picks the sound type with the same 1, 2, 3 mapping used in
				// setRingtoneWithPermission.
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For an expandable playlist, coming back from the stopped state reads the manager's status
	 * again: an EXPANDED one is expanded anew and a SAVED one is reloaded with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1603484167_c89ec42961_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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
	 * Marks a configuration change, which onPause clears.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state read back in onCreate. The track info scroll offset is
	 * read from the live view and written only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(
					com.mivorio.dev5592.app130677.R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action and player type 2, and starts and then binds the
	 * cache service so it keeps running after this screen unbinds. When the cache service is still
	 * bound, its cache files are reloaded instead. Each receiver is registered only if it is not
	 * already present, and onStop unregisters and clears it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to that of this client while it
			// is in the foreground.
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && (cacheService != null)) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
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
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services and unregisters the receivers. requestSaveCache must
	 * receive the cache service before cacheService is cleared below, so this order has to stay.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1603484167_c89ec42961_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		// The adapter drops its cache source before the service reference goes away.
		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// Views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no background color, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev5592.app130677.R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's outcome; both success and error are received, and nothing on
	 * screen changes for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to update
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to update
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, keep the
	 * shuffle mode, merge the service's position into it and refresh the list; LOADED also saves
	 * it again. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and holds
				// either no playlist or the same one shown here. A service playing another podcast
				// gives false, so that podcast keeps its playlist.
				boolean autoPlay = !((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1603484167_c89ec42961_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					mergePlaylistState(playlist);

					refreshList();

					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = !((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast_1603484167_c89ec42961_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					mergePlaylistState(playlist);

					refreshList();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (message != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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
	 * Status changes and loaded cache files redraw the list, a deleted file from this playlist
	 * shows a toast, and a non-empty error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// Only deletions of this playlist's tracks are announced.
					if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
						Toast.makeText(Podcast_1603484167_c89ec42961.this,
								com.mivorio.dev5592.app130677.R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the shared file and this screen's own file start a new cache sync.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
						fileName.equals(CACHE_FILENAME)))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast_1603484167_c89ec42961.this,
							msg,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every event unless the service plays this playlist. State changes redraw the list,
	 * position changes move the seek bar and time text, and an error message becomes the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0 ms.
					int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files on storage and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		/**
		 * Runs off the main thread. For each tracked item, a pinned entry is unpinned when
		 * downloads are not allowed or its file is gone, and an unpinned DOWNLOADED entry is
		 * pinned when its file exists and reset to NONE otherwise. With the audio service known it
		 * also starts queued downloads, marks stale PLAYING or STREAMING entries STOPPED and
		 * writes the live state of the current track. The result tells whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean changed = false;
			// A local copy, so onStop clearing the field does not change the reference during the
			// loop.
			final AudioCacheService cacheService = Podcast_1603484167_c89ec42961.this.cacheService;

			if ((playlist != null) && (cacheService != null)) {
				boolean permissionToWriteStorage = StorageUtils.isDownloadAllowed();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so no row
					// counts as the current track.
					AudioItem currentTrack = playingCurrentPlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					int size = playlist.size();
					// Stops early once the task is cancelled.
					for (int offset = 0; (offset < size) && !isCancelled(); offset++) {
						AudioItem audioItem = playlist.getItem(offset);
						if (audioItem != null) {
							String metadata = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							if (cacheService.isTracked(metadata)) {
								CacheItem cacheItem = cacheService.getItem(metadata);

								if (cacheItem.pinned) {
									if (!(permissionToWriteStorage && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(metadata, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry always counts as changed, whether it
									// becomes pinned or falls back to NONE.
									if (permissionToWriteStorage && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(metadata, true);
									} else {
										cacheService.setState(metadata, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued remote tracks that are not live streams are downloaded
								// when downloads are allowed.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playingCurrentPlaylist || !isCurrentTrack))
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current track in this playlist is marked STOPPED.
									cacheService.setState(metadata, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// must get state every time through if this is the current track
							if (playingCurrentPlaylist && isCurrentTrack) {
								// Playing maps to STREAMING or PLAYING by the service's streaming
								// flag and paused to PAUSED; a stopped service leaves the entry
								// alone through continue.
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									newState = audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(metadata, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the pinning rules run; entries that need no
					// change are skipped without marking a change.
					int size = playlist.size();
					for (int offset = 0; (offset < size) && !isCancelled(); offset++) {
						AudioItem audioItem = playlist.getItem(offset);
						if (audioItem != null) {
							String metadata = audioItem.uri;
							if (cacheService.isTracked(metadata)) {
								CacheItem cacheItem = cacheService.getItem(metadata);

								if (cacheItem.pinned) {
									if (permissionToWriteStorage && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(metadata, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (permissionToWriteStorage && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(metadata, true);
									} else {
										cacheService.setState(metadata, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		/**
		 * The list is redrawn only when the task finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Boolean synced) {
			if (!isCancelled() && synced.booleanValue() && (episodeList != null)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing to undo on cancellation; onPostExecute is not called for a cancelled task.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
}
