/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in private shared preferences and reports outcomes through
 * LocalBroadcastManager. Loading reads a file through Playlist.PlaylistLoader, rejects it when
 * older than a maximum age, and on success stores it in the static currentPlaylist. Expanding
 * needs that current playlist: it builds a new one from four string-array resources with
 * Playlist.PlaylistExpander, replaces currentPlaylist, and can chain a save. A cancel request is
 * seen in onStartCommand on the main thread and flags the running loader or expander.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1600807338_645c5582d2_PlaylistManager extends IntentService {

	/* Loads and saves playlist files on the background thread */
	private volatile Playlist.PlaylistLoader loader;
	/* Expander takes resource arrays and builds the expanded Playlist */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true by onStartCommand on the main thread and read by the worker, hence volatile;
	 * nothing clears it, so every later load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/* Current playlist, in RAM */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * it into EXTRA_STATUS, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Assigned in onCreate; every broadcast from this service goes through it, so results stay
	 * inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	/* Public actions */
	public static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_ASYNC = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* Extras for the broadcasts
	 * - BROADCAST_ERROR always carries EXTRA_STATUS, plus EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID when known */  
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	
	/* Extras for ACTION_EXPAND */
	public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID"; //string-array resource
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID"; //string-array resource
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //string-array resource
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //string-array resource
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //boolean
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS"; //long

	public Podcast_1600807338_645c5582d2_PlaylistManager()
	{
		super("Podcast_1600807338_645c5582d2_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, because loadPlaylist only compares ages when the
	 * limit is above zero; an intent with no such extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context c, String filename) 
	{
		Intent i = new Intent(ACTION_LOAD, null, c, Podcast_1600807338_645c5582d2_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** Run method for background thread */
	private Playlist loadPlaylist(String fullFilename, long maxAgeMillisecs)
	{
		// Returns null when the load is cancelled, fails, is stale or hits an I/O error, and sets
		// a status for each case except cancellation, which leaves LOADING for the caller to
		// replace. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try
		{
			/* Timestamp before loading file */
			long now = System.currentTimeMillis();
			
			/* Loads the file */
			loader.load(this, fullFilename);
			
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// The clock is read before loading, so load time does not count toward the age. With
			// the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE;
			// a timestamp later than now gives a negative age and is also STALE.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			/* Reads saved playlist */
			playlist = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can ask about progress without
	 * holding this service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/** Name of prefs attached to this instance that will record playlist status */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager"; //$NON-NLS-1$
	public static String getPrefsName() {
		return "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager."; //$NON-NLS-1$
	}


	/** Key for PlaylistStatus member in prefs for PlaylistManager */
	private static final String STATUS = "STATUS";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks reflect the last stored status, which can remain LOADING, EXPANDING or SAVING
	 * if the service stopped before writing a final value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/** Called in background thread */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty name is reported as ERROR_SAVING with only the
		// filename as extra.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the save starts, and onDestroy checks it so that it does not cancel
		// a save in progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Keeps the in-memory field and the persisted value in step; both are needed, since broadcasts
	 * read the field and readStatus reads the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra is whatever status was set just before this call, so callers set an ERROR_ or
		// CANCELLED_ status first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Sets the loader state directly, not through a method; expander cancellation uses its
		// cancel method instead.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fullFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24-hour limit; createLoadIntent always supplies 0, which
			// disables the check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (fullFilename == null || "".equals(fullFilename)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fullFilename, null);
				return;
			}				

			Playlist playlist = loadPlaylist(fullFilename, maxAge);
			
			// Catches a cancel that arrived while loading; the expander test also fires when an
			// earlier expand in this instance was cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fullFilename, null);
				return;
			}

			if (playlist == null)
			{
				final Intent playlistNotLoadedIntent = new Intent();
        		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fullFilename);
        		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        		return;
			}

			{
				final Intent playlistLoadedIntent = new Intent();
        		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Stored before the broadcast so receivers calling getCurrentPlaylist see the new
        		// playlist.
        		currentPlaylist = playlist;
        		playlistLoadedIntent.putExtra(EXTRA_FILENAME, fullFilename);
        		playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(playlistLoadedIntent);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			// Kept in a local so this request works on one playlist even if the static field
			// changes meanwhile.
			final Playlist current = currentPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = current.id;

			// Each id should name a string-array resource; the four arrays are passed to the
			// expander in this order.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The flag alone is not enough: an empty filename turns saving off, while a null
			// filename still leads to savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null)
			{
				Resources r = getResources();
				if (r != null)
				{
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null)
					{
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypeStrings = r.getStringArray(trackTypesResId);

						// The expander constructor takes only id and title, so the remaining
						// metadata is copied from the current playlist.
						expander.link = current.link;
						expander.imageUrl = current.imageUrl;
						expander.description = current.description;
						expander.genre = current.genre;

						playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
					}
				}
			}

			// A cancel can arrive while expand runs; it is reported under the id captured before
			// expanding.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives the playlist as it was before expansion; currentPlaylist
        		// is replaced with the expanded one just below.
        		AudioService.onPlaylistExpanded(current);

        		if (playlist != null)
        		{
        			final Intent playlistExpandedIntent = new Intent();
        			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
            		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(playlistExpandedIntent);
        		}

				// The save runs inside the same request, so the status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING, and the expanded broadcast comes before the save
				// result.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again after its own argument checks; this earlier write
			// lets readers see the status as soon as the request starts.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}

		if (ACTION_CANCEL_ASYNC.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect while the worker is still busy. The intent is still passed to super below and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL_ASYNC.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Asks the service to stop; onDestroy then cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
