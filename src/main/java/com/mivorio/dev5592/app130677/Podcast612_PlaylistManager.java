/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent branches on the intent action: load
 * reads a file through a PlaylistLoader and checks its age, expand builds a new playlist from four
 * string-array resources around the current playlist's metadata, and save writes the current
 * playlist to a file. Every status change goes through setStatus, which keeps it in a field and in
 * shared preferences, so the static is* helpers can read it from other components. The static
 * currentPlaylist is read by expand and save and replaced whenever a load or expansion is
 * broadcast. Cancel requests are handled in onStartCommand, which runs on the main thread while
 * the worker may still be busy.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast612_PlaylistManager extends IntentService
{
	/**
	 * Shared by the request actions and the broadcast actions; getActionPrefix returns it
	 * unchanged.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.";	
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Preference file that holds only KEY_STATUS, the name of the last PlaylistStatus set.
	 */
	private static final String PREFS = "com.mivorio.dev5592.app130677.Podcast612.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	// save the playlist to disk after expanding
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";		// if the playlist is older than this, it's considered stale
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so it outlives a single service instance; it is set by setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used for the EXTRA_STATUS extra and by onDestroy to
	 * spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced at the start of each load or save and read from other threads by onStartCommand and
	 * onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Podcast612_PlaylistManager()
	{
		super("Podcast612_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast612_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra onHandleIntent
		// falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}		
	
	/**
	 * Returns null for a stale, failed, cancelled or missing file; each of those sets a status
	 * except a plain cancellation, which onHandleIntent detects afterwards.
	 */
	private Playlist loadPlaylist(String sourceFilename, long maxAgeMillis)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so elapsed is measured from when the load started.
				long now = System.currentTimeMillis(); 
				loader.load(this, sourceFilename);
	
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Loaded just fine, so check the file age if there's a max age.
					long elapsed = now - loader.timestamp;
					// With maxAgeMillis of 86,400,000 and a file stamped two days earlier, elapsed
					// is 172,800,000 and the playlist is STALE; a timestamp later than now gives a
					// negative elapsed and is also STALE.
					if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis))
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	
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
		}
		return result;
	}	
	
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{			
			if (prefs.contains(KEY_STATUS))
			{
				String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);			
			// Storing the save loader in the field lets onDestroy see it, and onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this,  filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before the preference write, so broadcasts built after this call carry the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status)
	{ 
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once setStatus returns.
				ed.commit();
			}
		}
	}



	/**
	 * Receivers tell failures apart by the EXTRA_STATUS extra; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// Marks the load as cancelled so onHandleIntent reports CANCELLED_LOADING; the
			// expander is cancelled below whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Note, saves are not cancelled here.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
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
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancellation from onStartCommand or onDestroy
					// overrides any status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// If we got back a playlist, report it.					
					if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// The status extra sent here is STALE, NOT_FOUND, ERROR_LOADING or the
						// LOADING set above.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a local copy so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each id goes to getStringArray below, so all four extras must name
					// string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.genre = originalPlaylist.genre;
								expander.imageUrl = originalPlaylist.imageUrl;
														
								// The expander starts from the original id and title plus the
								// copied author, description, genre and image URL, and the four
								// arrays supply the tracks.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();										
							}
						}
					}

					// Catches a cancel that arrived from onStartCommand or onDestroy while expand
					// was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}				
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						// If we got back an expanded playlist, report it.					
						if (expandedPlaylist != null)
						{
							// This also makes the expanded playlist current, so a later
							// ACTION_SAVE writes the expanded version.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						
						// Runs after the expanded broadcast, so the status goes on from EXPANDED
						// to SAVED or ERROR_SAVING.
						if (save)
						{					
							// Save the expanded playlist to file.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand, so neither a filename nor an id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action))
			{			
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));								
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
		
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);			
			// currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
			// gets the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);			
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the loader and
	 * expander while the worker is busy; the cancel intent is still passed on and is ignored in
	 * onHandleIntent.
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
				if (loader != null)
				{				
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
