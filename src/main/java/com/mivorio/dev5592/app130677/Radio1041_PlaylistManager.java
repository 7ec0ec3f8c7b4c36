/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in the volatile status field and also writes it to a private SharedPreferences
 * file, so the static readStatus and is* helpers can query progress from other components. The
 * loaded or expanded playlist is held in the static currentPlaylist, which the EXPAND and SAVE
 * actions read, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is handled
 * in onStartCommand on the main thread, where it marks the active loader and expander cancelled
 * and stops the service.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Radio1041_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy can cancel the job that
	 * is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Prefix for every action and broadcast name; with its trailing dot removed it also names the
	 * preferences file that holds the status.
	 */
	private static String acitonPrefix = "com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service in the process, but it is not
	 * persisted.
	 */
	private static Playlist currentPlaylist;

	public Radio1041_PlaylistManager() {
		super("Radio1041_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0; without this extra, onHandleIntent would use 86400000 ms.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(acitonPrefix + "action.LOAD", null, context,
				Radio1041_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. Status is set for all but the cancelled case, which stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the load starts, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long loadedPlaylistTimeMillis = loader.timestamp;
					long elapsedMillis = now - loadedPlaylistTimeMillis;
					
					// A negative elapsed time means the stored timestamp lies in the future, and
					// that also counts as stale. Example: with maxAge 86400000 and a file saved
					// 90000000 ms ago, elapsed exceeds the limit and STALE is set.
					if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist body is read only after the age check passes; AudioService
						// is told only about fresh playlists.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(acitonPrefix
				.substring(0, acitonPrefix.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return acitonPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// SAVING is set only for usable input; a null playlist, null name or empty name goes
		// straight to ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here skips the error path below, which is reached only on bad
					// input or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so any reader of the preferences sees the new status once
		// setStatus returns.
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(acitonPrefix + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(acitonPrefix
				.substring(0, acitonPrefix.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}

		}
	}

	private void broadcastError(String fileName, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(acitonPrefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so receivers can tell which phase failed, such as ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistid != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((acitonPrefix + "action.LOAD").equals(action)) {
				// LOADING is written before the file name is checked, so readStatus already
				// reports it.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				final long maxPlaylistAgeMillis = intent.getLongExtra(
						"com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);
					// Cancellation is checked after the load and wins over any result, so a
					// playlist read before the cancel arrived is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(acitonPrefix + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch the playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(acitonPrefix + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((acitonPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the static playlist; if none is set, the outer else
				// reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id falls back to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent
							.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, so thenSave can be true; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					final boolean thenSave = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Cancellation is checked before any resources are read, so a cancelled
					// request does no expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The new expander replaces the field, so onStartCommand and onDestroy
							// cancel this job rather than an older one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] suffixes = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								// The four string arrays are passed to expand in this order, and
								// build produces the expanded playlist.
								expandedPlaylist = expander
										.expand(suffixes, titles, descriptions, trackTypes)
										.build();
							}
						}

					} else {
						expandedPlaylist = null;
					}
					// A cancel that arrived during expansion wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(acitonPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the optional save, so both
							// the receivers and savePlaylist use the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (thenSave) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((acitonPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent
						.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ((acitonPrefix + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while the persisted status is LOADING or EXPANDING; any other status, including
	 * UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread, so the cancel takes effect while the worker
			// is busy instead of waiting in the queue behind the running job.
			if ((acitonPrefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any pending or
				// running loader and expander a second time.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
