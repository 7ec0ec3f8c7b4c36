/*
 * Runs queued intents one at a time on a background thread to load a playlist from a file, expand
 * the current playlist from string-array resources, or save it. Each step records a status in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the static helpers. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist lives in a static field read by
 * getCurrentPlaylist, and expand and save both read it, so a load or setCurrentPlaylist must come
 * first. Cancel requests arrive through onStartCommand and set flags that the worker checks.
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

// Service that loads, expands and saves playlists and broadcasts the results

public class Podcast39129_PlaylistManager extends IntentService {

	public static final String PREFIX = "com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.";
	public static String getPrefix(){ return PREFIX; };

	public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	public static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager";

	public static final String ACTION_PREFIX = getPrefix() + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra keys use their own prefix, which differs from PREFIX, so senders must use these
	 * constants rather than building the keys.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Key under which setStatus stores the enum name in the PREFS_NAME preferences.
	 */
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expand.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static so the playlist outlives this service instance and is visible to any caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager localBroadcastManager = null;

	// **** Static Methods ****

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any cached file is
	 * accepted; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; otherwise it returns the last value that
	 * setStatus committed, even from an earlier service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// **** Public Instance ****

	public Podcast39129_PlaylistManager()
	{
		super("Podcast39129_PlaylistManager");
	}

	// **** Service Methods ****

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;
		String filename = null;
		long maxAgeMillisecs = 0;
		Playlist working_playlist = null;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Status is set before the filename is checked, so observers see LOADING while the
				// request is processed.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					working_playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the service flag or from either worker object,
					// because onStartCommand may cancel during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (working_playlist != null)
						{
							// We have a current playlist. Broadcast details so
							// that it can be retrieved by components as needed
							if (working_playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = working_playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, working_playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Broadcast if the playlist has not been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				working_playlist = currentPlaylist;

				if (working_playlist != null)
				{
					Playlist sourcePlaylist = working_playlist;
					String unexpandedId = sourcePlaylist.id;
					// Cleared so that any path that does not build an expanded playlist ends in
					// ERROR_EXPANDING.
					working_playlist = null;
					// Missing resource-id extras default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because only the empty string is excluded;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander takes the source id and title, and the remaining
								// metadata is copied so the expanded playlist keeps it.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;

									// Expand our loaded playlist using the content of these arrays
									working_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand because a cancel intent can call expander.cancel on the
					// main thread while expand runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else
					{
						if (working_playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (working_playlist != null)
							{
								// We have an expanded playlist. Broadcast details so that it can
								// be retrieved by components as needed
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = working_playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, working_playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								// The status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(working_playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				working_playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(working_playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				;
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts need this instance, and onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the saving loader, so it is left alone; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be busy with
			// an earlier intent, so the cancel takes effect here instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any worker still pending
				// or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// **** Private Methods ****

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the cache age is measured from the start of
				// the request.
				long timeNow = System.currentTimeMillis();
				// Do the playlist loading in this thread
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Use our cached playlist
					long ageMillisecs = timeNow - loader.timestamp;
					// With a max of 86400000 and a file timestamp two days old, the age is
					// 172800000, which is greater than the max, so the status becomes STALE and
					// nothing is read. A timestamp in the future also counts as stale.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						// Saved playlist older than we want
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Our saved playlist is recent enough
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
				{
					// Cancellation is reported separately from failure so receivers can tell the
					// two apart.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a loader wrapping the playlist, and onDestroy uses
			// the SAVING status to avoid cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field serves this instance's broadcasts and onDestroy, while the preference serves
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status comes from the field, so callers must call setStatus first or the broadcast
	 * reports the previous state.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
