/*
 * Runs playlist loading, expanding and saving one intent at a time on an IntentService worker
 * thread, and reports each outcome with local broadcasts. Progress is kept in a volatile field and
 * also written to a private SharedPreferences entry named "STATUS", so the static helpers can read
 * the state without a service instance. The loaded or expanded playlist lives in a static field
 * shared through getCurrentPlaylist and setCurrentPlaylist. Expand and save both work from that
 * field, so a load or an explicit set has to happen first. Cancel intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks once a load or expand
 * returns.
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

public class Podcast_1625866274_06fb857991_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; the expand and save actions take their
	 * input from here.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the persisted status; the not-loaded and error broadcasts send its name to
	 * receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Podcast_1625866274_06fb857991_PlaylistManager() {
		super("Podcast_1625866274_06fb857991_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it reports the last value any setStatus call wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAgeMilliseconds > 0; without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, 
				               	   null, 
				               	   context, 
				               	   Podcast_1625866274_06fb857991_PlaylistManager.class);

		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager", 
				Context.MODE_PRIVATE);

		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());

				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix, but the EXTRA_ keys do not.
	 */
	public static String getActionPrefix()
	{ return "com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, because every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING state is left alone, so a save in progress is not cut short;
		// savePlaylist reuses the loader field for saving.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel can stop a load or
			// expand already running in onHandleIntent. The cancel intent still goes to super and
			// later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates both copies. commit writes synchronously, so getStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", value);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev5592.app130677.Podcast_1625866274_06fb857991.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT and is sent only within the app through
	 * LocalBroadcastManager.
	 */
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only non-null ids are attached. EXTRA_STATUS carries the status at send time, such as
	 * ERROR_LOADING or CANCELLED_EXPANDING, and tells receivers which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, and the persisted
	 * status says which. A cancelled loader that has not failed leaves the status at LOADING for
	 * the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long ts = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// ts is taken before loading. Example: a timestamp 90,000,000 ms old with the
					// default 86,400,000 gives age > max, so the result is STALE and nothing is
					// read; a negative age (a timestamp in the future) is also treated as stale.
					long age = ts - loader.timestamp;
	
					if (maxAgeMilliseconds > 0 && 
						(age < 0 || age > maxAgeMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation or broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and so does an
	 * IOException. Replacing the loader field with a saving loader is what makes onDestroy leave
	 * it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here skips the error status and error broadcast below.
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Written first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
															  86400000L);

				if (filename == null || 
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation wins over the result: a playlist loaded successfully is
					// dropped, and currentPlaylist is not replaced.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcastPlaylistLoaded(filename, playlist.id);
						}
						else {
							// The receiver gets STALE, NOT_FOUND or ERROR_LOADING in EXTRA_STATUS
							// to explain the missing playlist.
							broadcastPlaylistNotLoaded(filename);
						}
				}
			}
			else
				if (ACTION_EXPAND.equals(action)) {
					// Expands whatever currentPlaylist holds. With none set, it ends in
					// ERROR_EXPANDING and an error broadcast with no ids.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;
					Playlist toExpand = getCurrentPlaylist();

					if (toExpand != null) {
						String toExpandId = toExpand.id;
						Resources resources;
						int filesResId;
						int titlesResId;
						int descriptionsResId;
						int trackTypesResId;
						String newFilename;
						boolean saveAfterExpanding;
						String[] files = {};
						String[] titles = {};
						String[] descriptions = {};
						String[] trackTypes = {};

						// The ids default to 0, so all four must be supplied; getStringArray
						// throws Resources.NotFoundException for an invalid id.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						newFilename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename disables the save. A missing one (null) passes this
						// test, but savePlaylist then reports ERROR_SAVING.
						saveAfterExpanding = 
							(!("".equals(newFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, toExpand.id);
							return;
						}
						else {
							if (toExpand != null)
							{
								resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

									if (expander != null) {
										files = resources.getStringArray(filesResId);
										titles = resources.getStringArray(titlesResId);
										descriptions = resources.getStringArray(descriptionsResId);
										trackTypes = resources.getStringArray(trackTypesResId);

										// Copies the source metadata so the expanded playlist
										// keeps the same author, image, album and genre.
										expander.author = toExpand.author;
										expander.imageUrl = toExpand.imageUrl;
										expander.album = toExpand.album;
										expander.genre = toExpand.genre;

										playlist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}

						// As with loading, cancellation takes priority over a built playlist.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, toExpandId);
						}
						else
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the source playlist, while currentPlaylist
								// is set to the expanded result just below.
								AudioService.onPlaylistExpanded(toExpand);

								if (playlist != null) {
									currentPlaylist = playlist;
									broadcastPlaylistExpanded(playlist.id);
								}

								// The save runs only after the expanded broadcast, so the status
								// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								if (saveAfterExpanding)
									savePlaylist(playlist, newFilename);
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								this.broadcastError(null, toExpandId);
							}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				}
				else
					if (ACTION_SAVE.equals(action)) {
						// Saves currentPlaylist; savePlaylist sets SAVING again itself, and
						// reports an error if no playlist or filename is present.
						setStatus(PlaylistStatus.SAVING);

						Playlist playlist = getCurrentPlaylist();
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(playlist, filename);
					}
					else
						if(ACTION_CANCEL.equals(action)) {
							// handled in onStartCommand()
						}
		}
	}
}
