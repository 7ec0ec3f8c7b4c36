/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, sharing, track info
 * and sound-setting for its rows. onCreate either asks the playlist manager service to load a
 * saved JSON playlist or builds one directly from resource arrays. PlaylistManagerReceiver then
 * installs whichever playlist was loaded or expanded, syncs it with the audio service and redraws
 * the list. onStart binds the audio and cache services and registers four local broadcast
 * receivers, and onStop releases them, so most handlers null-check the service fields before use.
 * Each service connection and each cache-file load starts a CacheSyncTask that reconciles cache
 * states with files on disk and with the player.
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
import android.media.MediaMetadataRetriever;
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

public class Podcast_1628612073_7056e4cf58 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener,PlaylistListener.ContextMenuListener,PlaylistAdapter.AdapterClickListener,PlaylistAdapter.AdapterContextListener {

	/**
	 * Read only in onCreateItemContextMenu, where it decides whether the download and
	 * download-and-play entries can appear; nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Reconciles the cache state of every playlist item with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Copied into a local because onStop nulls the field while this task may still be
			// running; the whole pass keeps using the reference it started with.
			final AudioCacheService audioCacheService = Podcast_1628612073_7056e4cf58.this.audioCacheService;
			boolean hasChanged = false;

			if (playlist != null && audioCacheService != null) {
				// Both checks are taken once per pass, so a storage or network change during the
				// loop does not affect this pass.
				boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();

				if (audioService != null) {

					// When the service plays some other playlist, selectedItem is an empty item,
					// so no row here counts as selected and every PLAYING or STREAMING row is
					// reset below.
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem selectedItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop re-checks cancellation on each item, so cancel(true) from onStop
					// ends a long pass early.
					for (int i=0;i<count && !isCancelled();i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						boolean isSelected = item.isSameAs(selectedItem);
						if (audioCacheService.isTracked(uriString)) {
							CacheItem cacheItem = audioCacheService.getItem(uriString);

							// A pinned item whose file is missing, or whose storage is
							// unavailable, loses its pin. An unpinned DOWNLOADED item is pinned
							// when its file exists and otherwise falls back to NONE. Example: a
							// DOWNLOADED item whose file is present becomes pinned, and hasChanged
							// is set even though the state itself is unchanged.
							if (cacheItem.pinned) {
								boolean fileFound = externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName);
								if (!fileFound) {
									audioCacheService.setPinned(uriString, false);
									hasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileFound = externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName);
								if (fileFound)
									audioCacheService.setPinned(uriString, true);
								else
									audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								hasChanged = true;
							}

							// QUEUED items are sent to the downloader only when downloads are
							// currently allowed and the item is remote and not a live stream;
							// other QUEUED items stay queued for a later pass.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A playing or streaming marker may stay only on the service's
								// current item of this same playlist; any other row carrying it is
								// reset to STOPPED.
								if (!playlistIsCurrent || !isSelected) {
									audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}
						}
						// This runs whether or not the uri is tracked. The selected item's state
						// mirrors the service: STREAMING or PLAYING while playing, PAUSED while
						// paused. When the service is neither playing nor paused, nothing is
						// written.
						if (playlistIsCurrent && isSelected) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
								hasChanged = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
								hasChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file and pin reconciliation runs, and
					// playback states are left as they are.
					int count = playlist.size();

					for (int i=0;i<count && !isCancelled();i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						if (audioCacheService.isTracked(uriString)) {
							CacheItem cacheItem = audioCacheService.getItem(uriString);

							if (cacheItem.pinned) {
								boolean fileFound = externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName);
								if (!fileFound) {
									audioCacheService.setPinned(uriString, false);
									hasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileFound = externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName);
								if (fileFound)
									audioCacheService.setPinned(uriString, true);
								else
									audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
								hasChanged = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {

				}
			}

			// Boxed so that onPostExecute can unbox it; the value is false when playlist or cache
			// service was missing.
			return Boolean.valueOf(hasChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Holds the most recently started sync task so that onStop can cancel it; each new start
	 * overwrites this reference.
	 */
	private CacheSyncTask cacheSyncTask;



	/**
	 * Stores the first fully visible row in activity-private preferences, using 0 when no row is
	 * fully visible (an empty list, or a row taller than the screen). It also stores the
	 * playlist's playback state name and current index. commit() writes synchronously. It is
	 * called from onPause and before a manual refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Reads back only the list index, defaulting to 0. refreshTrackList calls this on every
	 * refresh, so each load or expansion jumps the list back to the saved row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int savedIndex = sharedPrefs.getInt("listIndex",0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	/**
	 * The running metadata lookup (Downloader, AssetInfoTask or RemoteInfoTask). It is kept so
	 * that the progress dialog's cancel handler and onDestroy can cancel it, and showTrackInfo
	 * clears it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. Android returns an existing
	 * PendingIntent when the request code matches and the intents are equal apart from extras, so
	 * callers pass a fresh RequestCodes.next() value to keep the track index of each request.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackNo, String fromText, int requestCode) {
		Intent intent = buildPlayIntent( context, playlist, trackNo, fromText);
		PendingIntent sender = PendingIntent.getService(context, requestCode, intent, 0);
		return sender;
	}

	/**
	 * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
	 * id when known, the playlist manager prefix and an optional title. It also nests a
	 * PendingIntent that asks the playlist manager to load this screen's JSON file, so the command
	 * carries its own way to reload the playlist.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNo, String fromText) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackNo);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1628612073_7056e4cf58_PlaylistManager.getPrefix());
		// The title extra is left out for null or empty text.
		if (fromText != null && !fromText.isEmpty())
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", fromText);

		Intent loadIntent = Podcast_1628612073_7056e4cf58_PlaylistManager.createLoadIntent(context, "Podcast_1628612073_7056e4cf58_playlist.json");
		// Given its own request code for the same reason as in buildPlayPendingIntent.
		PendingIntent palLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent,0);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", palLoadIntent);

		return intent;
	}

	/**
	 * Builds share text shaped as "title (album, artist, date) uri" and wraps it in the
	 * listening_to string. Missing parts are skipped along with their commas; for example a title
	 * "Ep 1" with only an artist "Ann" gives "Ep 1 (Ann) uri". Without a title only the uri is
	 * used, and with neither an empty string goes into the resource.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String trackStr = item.title;
			if (trackStr != null && trackStr.length() > 0) {
				String albumStr = item.album;
				String artistStr = item.artist;
				String dateStr = item.date;
				boolean hasAlbum = albumStr != null && albumStr.length() > 0;
				boolean hasArtist = artistStr != null && artistStr.length() > 0;
				boolean hasDate = dateStr != null && dateStr.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					trackStr += " (";

					if (hasAlbum) {
						trackStr += albumStr;
						if (hasArtist)
							trackStr += ", " + artistStr;
						if (hasDate)
							trackStr += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasArtist) {
						trackStr += artistStr;
						if (hasDate)
							trackStr += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasDate) {
						trackStr += DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackStr += ")";
				}
				if (trackStr.length() > 0)
					trackStr += " ";
				trackStr += item.uri;
				trackText = trackStr;
			} else {
				trackStr = item.uri;
				if (trackStr != null && trackStr.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to,trackText);
	}

	/**
	 * These three values are used as the soundType ids and as runtime permission request codes;
	 * onRequestPermissionsResult switches on the same values.
	 */
	private static final int ACTIVATE_RINGTONE_REQUEST = 1;
	private static final int ACTIVATE_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ACTIVATE_ALARM_SOUND_REQUEST = 3;

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid with an
	 * item, item not a live stream, and for ringtones only, a phone radio present. Each failure
	 * shows a toast and returns. On success the item, its folder and the type go to
	 * SetRingtoneService.
	 */
	private void applySound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getSoundTypeLabel(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		AudioItem item = null;
		if (playlist == null) {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);
		if (item == null) {
			Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeLabel(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// Notification and alarm sounds are allowed without telephony; only the ringtone type
		// needs it.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types, as setSoundWithPermission and
	 * onRequestPermissionsResult do.
	 */
	private String getSoundTypeLabel(int type) {
		int typeStringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

		}
		return getString(typeStringId);
	}


	private static String getEventName() {
		// Lower-cases the fixed prefix and appends "_event", which gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to load the JSON playlist file, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. The outcome comes back as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.LOAD",null, this, Podcast_1628612073_7056e4cf58_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628612073_7056e4cf58_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Registers a playlist template with the manager (name, source, shuffle, repeat, detail
	 * activity) without adding tracks, unlike the non-expandable branch of onCreate. It then asks
	 * the manager to build the playlist from the four resource arrays and save it after expanding.
	 * The progress shown here is hidden by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.EXPAND",null, getApplicationContext(), Podcast_1628612073_7056e4cf58_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1628612073_7056e4cf58/podcast_playlist_67";
		expander.source = Playlist.PlaylistSource.MANUAL;
		// Shuffle is carried over through getShuffleMode so that a refresh keeps the user's
		// choice, while repeat is always reset to OFF.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58_Episode";
		Podcast_1628612073_7056e4cf58_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1628612073_7056e4cf58_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1628612073_7056e4cf58_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1628612073_7056e4cf58_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1628612073_7056e4cf58_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628612073_7056e4cf58_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call; later calls push the new playlist and cache source
	 * into the existing adapter. It then restores the scroll position and, once the audio service
	 * is bound, handles a pending auto-play.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,R.layout.podcast_list_row_podcast_1628612073_7056e4cf58));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheStatusSource(audioCacheService);
			}
		}

		restoreScrollPosition();

		// With no playlist or no bound service, a pending auto-play request stays set;
		// onServiceConnected retries it when the service arrives.
		if (playlist == null)
			return;

		if (audioService == null)
			return;

		// A specific pending track wins over autoPlayFirst. Since && binds tighter than ||, play
		// happens when the service is stopped, or when it is paused on another playlist. Example:
		// launched with AutoPlayTrack 3 while the service is playing another playlist, nothing
		// plays, but the request is still cleared to -1.
		if (pendingAutoPlayTrack >= 0) {
			boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()||audioService.isPaused()&&!isSamePlayList) {
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()||audioService.isPaused()&&!isSamePlayList) {
				playTrack(0);
			}
		} else {
			// With nothing pending this returns early and leaves autoPlayFirst untouched.
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * Found in onCreate. Many handlers call getAdapter() on it without a null check, so it must be
	 * set before any receiver or service callback runs.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe an expandable playlist. It selects the load-or-expand
	 * path in onCreate, the reload in onRestart and the save in onStop, and it is kept in instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is kept in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Non-null only while the refresh item is in the menu; the progress show and hide methods act
	 * on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed, so that onCreateOptionsMenu can
	 * show it once refreshMenuItem is known.
	 */
	private boolean refreshInProgress;
	/**
	 * When true and no specific track is pending, the first track plays once both playlist and
	 * service are available; it is reset to false after use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	private int toolbarSwatch;
	/**
	 * Stays -1 until onCreate fills it from the accent color; it is passed to AppUtils.getAppName
	 * for the fallback share text.
	 */
	int themeIndex = -1;

	/**
	 * Takes the mode from this screen's playlist first, then from the service, and defaults to
	 * SEQUENTIAL, so rebuilt playlists keep the current shuffle choice.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		if (playlist != null)
			shuffleMode = playlist.shuffleMode;
		else if (audioService != null)
			shuffleMode = audioService.getShuffleMode();
		else
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * Set from the binder in onServiceConnected. onServiceDisconnected does not clear it, only
	 * onDestroy does, so audioBound and not this field tells whether the connection is live.
	 */
	private AudioService audioService;

	/**
	 * Both stay at -1 when no sound request is waiting. They carry a ringtone, notification or
	 * alarm request across the write-settings screen and the storage permission dialog, and they
	 * are reset after every outcome.
	 */
	private int pendingSoundType = -1;
	private int pendingItemPosition = -1;
	private Playlist playlist;
	/**
	 * A *Bound flag turns true on connection. A *BindRequested flag stays true from bindService
	 * until onStop. Together they keep onStart from binding twice and tell onStop whether to
	 * unbind.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	/**
	 * Looked up lazily in setTimeText.
	 */
	private TextView timeCurrentView;
	/**
	 * Looked up lazily in setStatusText; playTrack and onStop set it back to null, so the next use
	 * finds the view again.
	 */
	private TextView trackTitleView;
	private CacheStatusSource cacheSource;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * One short toast reused by the repeat and shuffle controls: each message updates its text
	 * instead of creating a new toast.
	 */
	private Toast toast = null;

	private int lastTrackMarker = -0x20000001;
	private int lastSeekMarker = -0x20000001;

	/**
	 * These gate the ringtone, notification and alarm branches of onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * The last status or error message; setStatusText shows it, and it is kept in instance state
	 * so onCreate can show it again.
	 */
	private String statusText;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being constructed on the main thread, so posting to it moves
	 * dialog work from callbacks back onto the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the AUTO_PLAY_TRACK_KEY extra of a fresh launch, or -1. It is consumed
	 * once, by refreshTrackList or onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist svcListInfo = audioService.getPlaylist();
				if (svcListInfo == null || svcListInfo.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(svcListInfo)) {
					// After this assignment the field and the service share one Playlist object,
					// so later shuffle, repeat and index changes made here act on the service's
					// copy.
					playlist = svcListInfo;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcListInfo);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				// Like refreshTrackList, this plays only when the service is stopped, or paused on
				// another playlist.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// Runs even when there was no playlist yet, because goto_current_track visibility
			// depends on the service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.SAVE",null, this, Podcast_1628612073_7056e4cf58_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628612073_7056e4cf58_playlist.json");
		Podcast_1628612073_7056e4cf58_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1628612073_7056e4cf58_cache.dat");

			if (audioService != null && playlist != null) {
				// The audio service is re-activated only when it is playing this same playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(null);
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, where -1 means none: the seek bar is set to -1 and the time
	 * reads "0:00". While the service is playing, it re-posts itself every 1000 ms on the seek
	 * bar, so the chain ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * The view is found on first use and cached, and a missing view is skipped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Returns false for a null service or a null or empty name; otherwise it checks whether a file
	 * exists at the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(AudioCacheService audioCacheService, String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Takes over the service's track position and state if the service plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Runs before matches() is called on the service's playlist.
				Playlist.ensureInitialized();
				// When the service's list already matches the playlist field (callers assign the
				// field first, so it is the same object as newPlaylist), index remapping is
				// skipped and only the playback state is copied. A playlist that is neither
				// matching nor the same returns early and the service keeps its own.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					// The service's index is trusted only when the item at that index is its
					// current item. Otherwise the current item is looked up in newPlaylist, first
					// by equality and then by uri. Example: the service reports -1, but its
					// current item's uri sits at position 2 of newPlaylist, so indexOfUri gives 2.
					int serviceListTrackNo = serviceList.getCurrentIndex();
					if (serviceListTrackNo == -1 || !AudioItem.areSame(serviceList.getItem(serviceListTrackNo),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceListTrackNo = newPlaylist.indexOf(item);
							if (serviceListTrackNo == -1) {
								serviceListTrackNo = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceListTrackNo = -1;
						}
					}
					// A -1 or out-of-range result leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceListTrackNo))
						newPlaylist.setCurrentIndex(serviceListTrackNo);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, or had this same one; either way the
			// service ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes in milliseconds in the SEEK_POSITION extra, defaults to
					// 0, and is formatted by TimeFormatter.
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				return;
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && playlist != null) {
					playlist.indexOfUri(uriString);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uriString) != -1) {
						Toast toast = Toast.makeText(Podcast_1628612073_7056e4cf58.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				return;
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Loads of other cache files are ignored; only the shared file and this screen's
				// file, both set up in cacheServiceConnection, start a resync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1628612073_7056e4cf58_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast toast = Toast.makeText(Podcast_1628612073_7056e4cf58.this, errorMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean resumeCurrentTrack = true;

				// Computed before the playlist field is replaced. It is false without a service,
				// or when the service holds some other playlist. Example: a service with no
				// playlist yet gives true, so the loaded playlist is handed to it below.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumeCurrentTrack = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in the field, so its shuffle mode carries
				// over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast_1628612073_7056e4cf58_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					// Only the load path saves here; the expand request already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (resumeCurrentTrack) {
						// audioService is non-null here because resumeCurrentTrack can only be
						// true when the service was present.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resumeCurrentTrack = true;

				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumeCurrentTrack = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast_1628612073_7056e4cf58_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (resumeCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusKey = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					// Enum valueOf throws IllegalArgumentException when the STATUS extra is not a
					// constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	private void setStatusText(String statusText) {
		// Stored first so that onSaveInstanceState keeps the text even when the view is missing.
		this.statusText = statusText;
		trackTitleView = (trackTitleView != null) ? trackTitleView : (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Sets the playlist index first, then takes the item from the adapter, so nothing beyond the
	 * index change happens without an adapter, item or bound service. The service gets the
	 * playlist and a play command; a saved progress of 0 or more is sent as SEEK_TO so the track
	 * resumes there. If not yet bound, it binds with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropped so that the next setStatusText looks up the title view again.
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE
	 * in the shared preferences file named here. The toast appears only for a non-empty message:
	 * the options-menu items pass null and stay silent, while the repeat indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1628612073_7056e4cf58_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int profileColor, int backgroundColor) {
		// -1 means no profile color was found, so the previous swatch is kept.
		if (profileColor != -1)
			toolbarSwatch = profileColor;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean hasPhoneService() {
		// Returns true when no TelephonyManager is available, so only a device that reports
		// PHONE_TYPE_NONE counts as having no phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	@Override
	public final void onItemClick(int trackNo) {
		if (trackNo < 0)
			return;
		Intent intent = new Intent(this, Podcast_1628612073_7056e4cf58_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX",trackNo);
		Podcast_1628612073_7056e4cf58_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNo = item.getItemId();
		if (trackNo == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Sound actions first need WRITE_SETTINGS (API 23 and up);
					// setSoundWithPermission then checks storage permission.
					boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setSoundWithPermission(ACTIVATE_RINGTONE_REQUEST, trackNo);
					} else {
						requestWriteSettings(ACTIVATE_RINGTONE_REQUEST, trackNo);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setSoundWithPermission(ACTIVATE_NOTIFICATION_SOUND_REQUEST, trackNo);
					} else {
						requestWriteSettings(ACTIVATE_NOTIFICATION_SOUND_REQUEST, trackNo);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					boolean hasWritePermission = canWriteSettings();
					if (hasWritePermission) {
						setSoundWithPermission(ACTIVATE_ALARM_SOUND_REQUEST, trackNo);
					} else {
						requestWriteSettings(ACTIVATE_ALARM_SOUND_REQUEST, trackNo);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					String extraText = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackNo);
						if (selectedItem != null) {
							extraText = formatTrackText(selectedItem);
							extraText = (extraText.length() != 0) ? extraText : getString(R.string.listening_to,AppUtils.getAppName(this,themeIndex));
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (extraText != null) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, extraText);
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			case MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNo);
					if (audioItem != null) {
						// The item is stored before showDialog because onPrepareDialog for the
						// progress dialog reads it to start the lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNo);
					// Only remote items that are not live streams can be downloaded. A play
					// PendingIntent with a fresh request code is handed to the cache service,
					// either directly when bound or through a DOWNLOAD start intent with the
					// AUTOPLAY extras.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent commandIntent = buildPlayPendingIntent(this, playlist, trackNo, audioItem.title,requestCode);
						if (commandIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, commandIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", commandIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1628612073_7056e4cf58");
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNo);
					// Same download path without an autoplay intent.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD_REQUEST:
				// Without a bound cache service there is nothing to cancel, so this is a no-op.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackNo);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY: {
				playTrack(trackNo);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1628612073_7056e4cf58");
				break;
			}
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					// Pause and stop apply only to the service's current track of this same
					// playlist; other rows do nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_REWIND: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// The player seeks to 0 only for the current row; other rows just have their
					// stored progress reset. With progress 0, the next playTrack sends SEEK_TO 0
					// because 0 passes its seekTo >= 0 check.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackNo),0);
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackNo),0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNo);
					if (audioItem != null) {
						// Deletes through the bound service when available; otherwise it starts
						// the cache service with a DELETE intent for the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True while the track info dialog should be shown. OK or cancel clears it, and it is kept in
	 * instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Managed dialog ids, compared only in onCreateDialog and onPrepareDialog, so they may repeat
	 * values used as menu groups or request codes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The item whose info is being fetched. A non-null value means a lookup is pending; it is
	 * saved as a parcelable so onCreate can tell.
	 */
	AudioItem trackInfoItem;
	/**
	 * fillTrackInfo sets these fields, onPrepareDialog reads them, and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml, which is
	 * restored from instance state.
	 */
	private boolean isNewBadHtml(String newBadHtml) {
		return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
	}
	volatile String lastBadHtml;

	private void fillTrackInfo(AudioItem info, DownloadResult result) {
		// A result other than the DownloadResult.empty() instance adds its song title after a
		// blank line and builds status lines for online or offline, current and unique listeners,
		// peak, max and bitrate. Example: status 0 picks the offline string. Artist, album and
		// year are always cleared, so onPrepareDialog hides those rows.
		String status;
		if (result != null && result != DownloadResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackTitle = info.title + lineSep + lineSep + result.getSongTitle();
			else
				trackTitle = info.title;
			status = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSep)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			trackTitle = info.title;
			status = "";
		}
		trackShoutcast = status;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = info.description;
	}

	/**
	 * Clears the task and item at once, then does the dialog work through the main-thread handler,
	 * so callers may be on any thread. That work removes the progress dialog, fills the fields,
	 * resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem info, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(info, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(info.uri);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1628612073_7056e4cf58_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = AppUtils.getAccentColor(this);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_METADATA_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_METADATAPAGE_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_METADATA_ITEM_KEY);
			// A restored in-flight lookup also counts as pending track info, which changes the max
			// age chosen below.
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_METADATA_SCROLL_Y,0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(SAVED_REFRESH_IN_PROGRESS_KEY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Only a fresh start reads the extra, so a recreated activity does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayFirst = false;

		if (!Podcast_1628612073_7056e4cf58_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1628612073_7056e4cf58_track_types,R.array.Podcast_1628612073_7056e4cf58_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is accepted normally. When the info dialog is
				// showing or pending, 0 is passed instead, for example when recreated with
				// ShowingTrackInfo true.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast_1628612073_7056e4cf58/podcast_playlist_67";
				expander = expander.addTracks(this,
						R.array.Podcast_1628612073_7056e4cf58_track_files,
						R.array.Podcast_1628612073_7056e4cf58_track_titles,
						R.array.Podcast_1628612073_7056e4cf58_track_descriptions,
						R.array.Podcast_1628612073_7056e4cf58_track_types);
				expander.source=Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode=getShuffleMode();
				expander.repeatMode=Playlist.RepeatMode.OFF;
				expander.detailActivityClassName="com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58_Episode";
				playlist = expander.build();
				refreshTrackList();
			}

		} else {
			// On recreation the flags restored from instance state are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1628612073_7056e4cf58_track_types,R.array.Podcast_1628612073_7056e4cf58_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast_1628612073_7056e4cf58_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	private int displayRotation = -1;
	private static final String SAVED_STATUS_TEXT_KEY = "StatusText";
	/**
	 * Package-visible so that other code can build intents that auto-play a track on launch.
	 */
	static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String SHOWING_METADATA_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_METADATAPAGE_KEY = "LastBad7Html";
	private static final String GETTING_METADATA_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_METADATA_SCROLL_Y = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String SAVED_REFRESH_IN_PROGRESS_KEY = "StartProgressWhenActionReady";

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// trackInfoView exists only after onCreateDialog has built the info dialog.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView titleText;
			View vSep;
			View hSep;
			TextView text;

			titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
						trackTitle : getString(R.string.track_has_no_title));

			hSep = trackInfoView.findViewById(R.id.artist_heading);
			vSep = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (hSep != null)
					hSep.setVisibility(View.VISIBLE);
				if (vSep != null)
					vSep.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (hSep != null)
					hSep.setVisibility(View.GONE);
				if (vSep != null)
					vSep.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			hSep = trackInfoView.findViewById(R.id.album_heading);
			vSep = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (hSep != null)
					hSep.setVisibility(View.VISIBLE);
				if (vSep != null)
					vSep.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (hSep != null)
					hSep.setVisibility(View.GONE);
				if (vSep != null)
					vSep.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			hSep = trackInfoView.findViewById(R.id.year_heading);
			vSep = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (hSep != null)
					hSep.setVisibility(View.VISIBLE);
				if (vSep != null)
					vSep.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (hSep != null)
					hSep.setVisibility(View.GONE);
				if (vSep != null)
					vSep.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			hSep = trackInfoView.findViewById(R.id.shoutcast_heading);
			vSep = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (hSep != null)
					hSep.setVisibility(View.VISIBLE);
				if (vSep != null)
					vSep.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (hSep != null)
					hSep.setVisibility(View.GONE);
				if (vSep != null)
					vSep.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			hSep = trackInfoView.findViewById(R.id.description_heading);
			vSep = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (hSep != null)
					hSep.setVisibility(View.VISIBLE);
				if (vSep != null)
					vSep.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (hSep != null)
					hSep.setVisibility(View.GONE);
				if (vSep != null)
					vSep.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem info = trackInfoItem;
			if (info != null) {
				// For live streams the Downloader fetches stream metadata only for a uri other
				// than lastBadHtml; otherwise the dialog opens at once with an empty result.
				if (info.type.isLiveStream()) {
					if (isNewBadHtml(info.uri)) {
						trackInfoItem = info;
						Downloader.DownloadListener listener = new Podcast_1628612073_7056e4cf58TrackInfoDownloadListener(this, info);
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[] { info.uri });
						return;
					}
					showTrackInfo(info, DownloadResult.empty());
					return;
				}

				trackInfoItem = info;
				TrackInfoTask.Listener listener = new Podcast_1628612073_7056e4cf58TrackInfoLoadedCallback(this, info);

				// Assets are opened as file descriptors under the playlist folder. Example: folder
				// "audio" with uri "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
				// "a.mp3".
				if (info.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String filename = info.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is looked up remotely by
				// uri.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { info.uri });
				return;
			}
			// With no item, for example after recreation without one, the progress dialog is
			// simply removed.
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			boolean hasWritePermission = canWriteSettings();
			if (hasWritePermission) {
				if (pendingSoundType != -1 && pendingItemPosition != -1)
					setSoundWithPermission(pendingSoundType, pendingItemPosition);
			} else {
				pendingSoundType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime check, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean hasWritePermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasWritePermission = Settings.System.canWrite(this);
		return hasWritePermission;
	}

	/**
	 * Remembers the request and explains it. OK opens the system write-settings screen for this
	 * package, whose return reaches onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
	 * Cancel, the negative button or backing out clears the pending request.
	 */
	private void requestWriteSettings(final int soundType, final int itemPosition) {
		pendingSoundType = soundType;
		pendingItemPosition = itemPosition;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemPosition = -1;
					}
				}
		);
	}

	/**
	 * The second gate, storage permission. If granted, the sound is applied at once and the
	 * request cleared. Otherwise permission is requested, after a rationale dialog when Android
	 * advises one, using soundType as the request code. Example: a ringtone uses code 1, and a
	 * grant leads to applySound(pendingItemPosition, TYPE_RINGTONE).
	 */
	private void setSoundWithPermission(int soundType, int itemPosition) {
		pendingSoundType = soundType;
		pendingItemPosition = itemPosition;
		boolean hasWriteStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasWriteStoragePermission) {
			boolean requestWritePermission = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (requestWritePermission) {
				String rationale = getString(R.string.file_save_permission_request);
				showChoiceDialog(rationale,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Reads the field because the click arrives later; it was
										// set to soundType above and is cleared only by the
										// negative and cancel paths.
										ActivityCompat.requestPermissions(Podcast_1628612073_7056e4cf58.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingItemPosition = -1;
							}
						}
				);
				return;
			} else {
				ActivityCompat.requestPermissions(Podcast_1628612073_7056e4cf58.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				return;
			}
		} else {
			switch (soundType) {
				case ACTIVATE_RINGTONE_REQUEST:
					applySound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTIVATE_NOTIFICATION_SOUND_REQUEST:
					applySound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTIVATE_ALARM_SOUND_REQUEST:
					applySound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSoundType = -1;
			pendingItemPosition = -1;
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener
														, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; backing
		// out goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTIVATE_RINGTONE_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTIVATE_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			}
			case ACTIVATE_ALARM_SOUND_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingSoundType = -1;
		pendingItemPosition = -1;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
						// Example: a QUEUED item fails canDownload but passes canStream, so only
						// Stream is offered among these.
						boolean canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;

						if (canDownload) {
							// A STREAMING item passes canDownload, but download-and-play is hidden
							// for it, leaving plain download.
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
										position,
										Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							menu.add(MENU_GROUP_DOWNLOAD,
									position,
									Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD_REQUEST,position,Menu.NONE,R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(MENU_GROUP_STREAM,position,Menu.NONE,	R.string.audio_context_menu_stream);
					}

					boolean canControl = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (canControl && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE,position,Menu.NONE,R.string.audio_context_menu_pause);
					}
					if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean canControl = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// This branch reads the playlist's own playbackState, which
					// syncServicePlaylist copies from the service, rather than querying the
					// service.
					AudioService.PlaybackState pbState = playlist.playbackState;
					if (!canControl || pbState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY,position,Menu.NONE,R.string.audio_context_menu_play);
					}
					if (canControl) {
						if (pbState == AudioService.PlaybackState.Playing || pbState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (pbState != AudioService.PlaybackState.Stopped)
							menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(MENU_GROUP_DELETE,position,Menu.NONE,R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE,position,Menu.NONE,R.string.audio_context_menu_share);
		}
	}

	/**
	 * Each group id selects one action in onContextItemSelected; the item id carries the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD_REQUEST = 13;
	private static final int MENU_GROUP_DELETE = 19;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Request code for the write-settings screen, distinct from the sound permission codes 1 to 3
	 * that share onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private boolean isPlayingPlaylist() {
		// True when the bound service holds this same playlist, whether or not it is actually
		// playing.
		boolean isPlaying = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlaying;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		boolean inflated = true;
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, inflated);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isCurrentState = false;
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				isCurrentState = playingCurrentPlaylist && currentIndex != -1;
			}
			item.setVisible(isCurrentState);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.share: {
				String title = "";

				// Share text prefers the active service's now-playing text (unless it is the
				// no_track string) followed by the current item's uri. It then falls back to the
				// playlist's formatted current item, and finally to listening_to with the app
				// name.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to,nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null){
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = formatTrackText(playlist.getCurrentItem());
				}

				String extraText = (title.length() != 0) ? title : getString(R.string.listening_to,AppUtils.getAppName(this,themeIndex));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.shuffle_mode_on: {
				if (playlist != null)
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Reported as unhandled, so super.onOptionsItemSelected also sees the shuffle
				// items.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				if (playlist != null)
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = this.playlist.getCurrentIndex();
					if (playingCurrentPlaylist && currentIndex != -1) {
						intent = new Intent(this, Podcast_1628612073_7056e4cf58_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1628612073_7056e4cf58_PlaylistManager.setCurrentPlaylist(this.playlist);
						// Breaks out with the episode intent set; otherwise control reaches the
						// no_current_track toast.
						break;
					}
				}
				Toast toast = Toast.makeText(Podcast_1628612073_7056e4cf58.this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding so that the refresh returns to the
				// same row.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1628612073_7056e4cf58");
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		if (intent != null)
			startActivity(intent);

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						startService(intent);
						{
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1628612073_7056e4cf58");
						}
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev: {
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						Playlist currentPlaylist = playlist;
						if (currentPlaylist != null) {
							currentPlaylist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						Playlist currentPlaylist = playlist;
						if (currentPlaylist != null) {
							currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode;
					String message;
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}
					if (playlist != null)
						playlist.shuffleMode = shuffleMode;
					if (toast == null)
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					toast.setText(message);
					toast.show();
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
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
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered in refreshInProgress for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else
			refreshInProgress = true;
	}

	/**
	 * Collapses the action view if present and always clears the remembered request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus ps = Podcast_1628612073_7056e4cf58_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so that a later refresh or recreation can
		// restore it.
		saveScrollPosition();
		retainingInstance = false;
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_METADATA_ITEM_KEY, trackInfoItem);

		outState.putString(LAST_BAD_METADATAPAGE_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_METADATA_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_METADATA_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

		outState.putBoolean(SAVED_REFRESH_IN_PROGRESS_KEY, refreshInProgress);

		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			// The START action is only bound here; playTrack is what starts the service with a
			// play command.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1628612073_7056e4cf58_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1628612073_7056e4cf58_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// Done before unbinding so that the rows no longer query the cache service once it is
		// released.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStatusSource(null);
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

}
