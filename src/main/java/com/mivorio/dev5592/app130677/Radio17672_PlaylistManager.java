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
 * IntentService runs each queued intent in turn on one worker thread. The status is also stored in
 * shared preferences, so other components can read it through readStatus without a service
 * instance.
 */
public class Radio17672_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Radio17672.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	private static final String ACTION_EXPAND;
	private static final String ACTION_LOAD;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and setCurrentPlaylist can set it from outside.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static
	{
		/**
		 * Expands the currentPlaylist.
		 * 
		 * <p>
		 * Sends back a broadcast of PLAYLIST_EXPANDED with the expanded
		 * playlist's id or ERROR.
		 */
		ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";

		/**
		 * Loads the Playlist named in the FILENAME intent extra.
		 * 
		 * <p>
		 * Sends back a broadcast of PLAYLIST_LOADED with the loaded playlist's
		 * id, if the file was found and has not expired, PLAYLIST_NOT_LOADED
		 * otherwise, or ERROR if the filename is missing or the load was
		 * cancelled.
		 */
		ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";

		/**
		 * Saves the current playlist to a file named by the FILENAME intent
		 * extra.
		 * 
		 * <p>
		 * Sends back a broadcast of PLAYLIST_SAVED or ERROR.
		 */
		ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

		/**
		 * Cancels any active load or expansion and stops the service.
		 */
		ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	}

	public Radio17672_PlaylistManager()
	{
		super("Radio17672_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so a file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio17672_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, failed, or reported cancelled or in error by
	 * the loader. In that last case the status is left as the caller set it, usually LOADING.
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long ageTolerance)
	{
		Playlist playlist = null;

		// is there a file with that name?
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Age is measured from a time taken before open, so the time spent opening is not
				// counted.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filenameOrUrl);

				if (!(playlistFile.isCancelled() || playlistFile.hasFailed()))
				{
					// yes, load it if it has not expired
					long age = now - playlistFile.timestamp;
					// A tolerance of zero or less accepts any age. A negative age, meaning a
					// timestamp in the future, counts as expired. Example: tolerance 86,400,000
					// and a file 25 hours old gives an age of 90,000,000, which is STALE.
					if ((ageTolerance <= 0) || ((age >= 0) && (age <= ageTolerance)))
					{
						// age is OK
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// too old. must refresh it
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Couldn't find playlist file. No error here.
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

	/**
	 * Returns UNKNOWN if no status has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatus.
		SharedPreferences settings = cw.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX + "PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an ERROR broadcast.
	 * The success path returns early, so the error lines run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is read by broadcastError and onDestroy. The stored copy is read by readStatus.
	 * commit writes synchronously.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		//
		// We have finished saving the playlist, tell the receivers
		//
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes out with every error, so receivers can tell which operation
	 * failed. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//
		// We have had some sort of error, tell the receivers
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (PlaylistStatus.LOADING == s) || (PlaylistStatus.EXPANDING == s);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (PlaylistStatus.SAVING == s) || (PlaylistStatus.EXPANDING == s);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is not cancelled here, because playlistFile holds the saving loader at that
		// point. The expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// cancel playlist loading
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel expanding
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default is 24 h, which is 86,400,000 ms. It applies only when the extra is
				// absent, and createLoadIntent always sends 0.
				long tolerance = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, tolerance);
					// Cancellation is checked after the load and wins over a playlist that did
					// load.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						//
						// We have successfully loaded the playlist
						//
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if
						// the loader reported cancel.
						i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				//
				// Expand the currentPlaylist, optionally saving the result
				//
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist does not change the playlist
				// during expansion.
				Playlist cp = currentPlaylist;
				if (cp != null)
				{
					/*
					 * <p> Sends back a broadcast of PLAYLIST_EXPANDED with the
					 * expanded playlist's id or ERROR.<br /> On entry, the
					 * intent extras should contain:<br /> FILES_RES_ID
					 * (resource id) which points to a string-array<br />
					 * TITLES_RES_ID (resource id) which points to a
					 * string-array<br /> DESCRIPTIONS_RES_ID (resource id)
					 * which points to a string-array<br /> TRACK_TYPES_RES_ID
					 * (resource id) which points to a string-array<br />
					 * FILENAME (string)<br /> SAVE_AFTER_EXPANDING
					 * (boolean)<br />
					 */

					Playlist expandedPlaylist = null;
					String cpId = cp.id;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
						return;
					}
					else if (cp != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(cp.id, cp.title);
							if (expander != null)
							{
								String urls[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.author = cp.author;
								expander.imageUrl = cp.imageUrl;
								expander.album = cp.album;
								expander.genre = cp.genre;
								// Artist, image, album and genre are copied from the current
								// playlist before expand runs.
								expandedPlaylist = expander.expand(urls, titles, descs, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expander never
					// publishes its result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cpId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion.
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(cp);
						if (expandedPlaylist != null)
						{
							//
							// We have finished expanding the playlist
							//
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							// The save runs after the PLAYLIST_EXPANDED broadcast, so the status
							// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cpId);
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
				setStatus(PlaylistStatus.SAVING);

				//
				// Save the current playlist to the specified file
				//
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, so CANCEL takes effect at once instead
	 * of waiting behind queued work. super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
