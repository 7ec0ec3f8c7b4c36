/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks the branch
 * by action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from the static
 * currentPlaylist and string-array resources, and SAVE, or EXPAND with saving requested, goes
 * through savePlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers can query progress from any component. Cancel requests arrive
 * in onStartCommand on the main thread and reach the worker through volatile fields.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio1042_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix, and PREF_NAME is the same text
	 * without its trailing dot.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening. It applies only
	 * to LOAD intents that lack the age extra, because createLoadIntent always puts 0L.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day
	private static final String PREF_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
	private static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and callers read
	 * or set it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy and the broadcast methods; readStatus
	 * reads the persisted copy of it instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio1042_PlaylistManager() {
		super("Radio1042_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is used however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio1042_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale, is not found or hits an IO error.
	 * After a cancel the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Take the current time before loading from disk.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to build if loading was cancelled or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					if (maxAgeMillis <= 0) {
						// No age limit.
					} else {
						// For example, now = 1,000,000 and timestamp = 900,000 give diff =
						// 100,000, which is within the one-day default, so the file is read; a
						// timestamp later than now gives a negative diff and also counts as stale.
						long diff = now - loader.timestamp;
						if (diff < 0 || diff > maxAgeMillis) {
							// Saved in the future or older than the allowed age.
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}

	/**
	 * The static status checks read the persisted value, so they work without a service instance
	 * and report whatever status was committed last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS_KEY)) {
			String statusName = pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcast methods use this manager, so they depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop any active loader or expander.
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service itself.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before any validation, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// The three cancel sources are checked in turn and each one overrides whatever
				// status loadPlaylist set, all ending as CANCELLED_LOADING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (loader != null && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
			        // If we have a playlist, broadcast that it has loaded.
		        	broadcastLoaded(fileName, playlist);
				} else {
					// If the playlist could not be loaded from disk, broadcast that it was not loaded.
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // Here status holds what loadPlaylist set, for example STALE for a file older
			        // than the allowed age or NOT_FOUND for a missing file.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
			        broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so the whole expansion uses one reference
				// even if setCurrentPlaylist runs meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist.id;
				// Each id defaults to 0 when absent, and Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers need to supply
				// all four arrays.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty file name turns saving off; a null name leaves it on, and savePlaylist
				// then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(playlistFileName) && saveAfterExpanding;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							// Read the track arrays from string resources.
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							// Copy the source playlist's details and expand it with the tracks.
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.description = sourcePlaylist.description;
							expander.link = sourcePlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after expand returns, because expander.cancel may be
				// called from the main thread while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist here, not the newly built one.
					AudioService.onPlaylistExpanded(sourcePlaylist);

			        // If we have a playlist, broadcast that it has expanded.
					if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before sending, so receivers calling
						// getCurrentPlaylist on this broadcast get the expanded playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}

			        if (saveAfterExpanding) {
			        	// The save runs on the same worker thread, so the status moves from
			        	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			        	savePlaylist(playlist, playlistFileName);
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whichever playlist is current when this intent is handled.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Replaces the shared loader field with a loader that wraps the playlist; onDestroy leaves it
	 * alone while the status is SAVING, but a CANCEL in onStartCommand still sets its state.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers can read it through
			// getCurrentPlaylist as soon as the broadcast arrives.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra is taken from the field when this runs, so callers set the status first;
	 * the file name and playlist id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field and the preference are updated together, keeping the instance view and the static
	 * readers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS_KEY, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any active loading or expanding.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
