/*
 * Runs playlist load, expand and save requests one at a time on a background worker queue and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a field
 * and in private shared preferences, so other components can poll it through the static
 * readStatus, isLoading, isSaving and isExpanding helpers. Load and expand results are published
 * in the static currentPlaylist before their broadcast goes out, and save and expand read from
 * there, so they need an earlier successful load or expand. Cancel requests skip the queue:
 * onStartCommand flags the running loader or expander directly.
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

public class Podcast32843_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of the action strings; all four ACTION values begin with it, so receivers can
	 * match any of them by prefix.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.";
	public static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a different namespace from the actions and broadcasts (no Podcast32843
	 * segment), so refer to them through these constants rather than building them from the
	 * prefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Results sent through LocalBroadcastManager; each carries CATEGORY_DEFAULT plus the filename,
	 * playlist id or status extras that its sending method adds.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the private preferences file that holds the single "STATUS" entry written by
	 * saveStatus.
	 */
	private static final String SHARED_PREF_TAG = "com.mivorio.dev5592.app130677.Podcast32843.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which ends once its queue empties; holds the
	 * last loaded or expanded playlist, or one set through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast32843_PlaylistManager()
	{
		super("Podcast32843_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check; without that
	 * extra, onHandleIntent falls back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32843_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		//0 means not to stalecheck
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finishes without cancel or failure and the file is
	 * fresh enough; every other path returns null and leaves the reason in status. The time is
	 * taken before loading, so the length of the read does not count toward the file's age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			PlaylistStatus statusForError = null;
			
			try
			{
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: maxAge 3600000 and a timestamp two hours old give age 7200000, over
					// the limit, so status becomes STALE and null is returned; a timestamp in the
					// future gives a negative age and is also stale. A maxAge of 0 or less skips
					// the check.
					final long ageInMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						//let the AudioService know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					statusForError = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of NOT_LOADED can tell the two apart from the status extra.
				statusForError = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				statusForError = PlaylistStatus.ERROR_LOADING;
			}
			
			// Status is only overwritten when the load failed. If the loader was cancelled, the
			// status stays LOADING.
			if (statusForError != null)
			{
				setStatus(statusForError);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Static so activities can ask for the state without binding to the service; returns UNKNOWN
	 * when no status has been stored yet. The stored string must name a PlaylistStatus constant,
	 * since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final String STATUS_NAME = "STATUS";
			if (prefs.contains(STATUS_NAME))
			{
				String statusName = prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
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
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a new loader, kept in the loader field, and the SAVING status stops onDestroy
	 * from cancelling it.
	 */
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
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					//notify using a Local Broadcast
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
	 * Keeps the in-memory status and the persisted copy in step; status is assigned nowhere else
	 * in this class.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes the preferences file synchronously on the calling thread, normally the
	 * worker thread here.
	 */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(name, status.name());
				
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Attaches the current status name so one ERROR broadcast can describe every failure kind,
	 * such as ERROR_SAVING, CANCELLED_LOADING or ERROR_EXPANDING; callers therefore set the status
	 * before calling. Filename and playlist id are added only when non-null.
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
	
	/**
	 * Reads the persisted status, so it answers from any context even when the service is not
	 * running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		result = status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		result = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		result = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load in progress is cancelled when the service is destroyed, but not while status is
	 * SAVING, so a save that reuses the loader field is left to finish. An expander is cancelled
	 * when it is running or pending.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap; each branch persists a starting status before its work.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// One day is the staleness limit when the intent carries no max-age extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the null result because a cancelled load also
					// returns null; in the other order a cancel would be reported as NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						//not loaded result
						Intent notLoadedIntent = new Intent();
						
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
						// status extra tells which.
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else
					{
						boolean hasExtras = playlist != null;
						
						if (hasExtras)
						{
							//loaded result
							Intent loadedIntent = new Intent();
							
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always works from whatever a previous load or expansion left in
				// currentPlaylist.
				Playlist originalPlaylist = currentPlaylist;
				
				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = originalPlaylist.id;
					
					Playlist playlist = null;
					
					// Resource ids default to 0 when absent; each names a string array, and the
					// four arrays are passed to expand in this order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than ""; a null
					// filename passes this test and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// Stored in the field before its work starts so a CANCEL arriving in
							// onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
		
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								//copy extra info from the original playlist
								expander.author = originalPlaylist.author;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.album = originalPlaylist.album;
								expander.genre = originalPlaylist.genre;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel during expansion is checked before the null result, as in the load
					// branch.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						boolean hasExtras = playlist != null;
						
						//let the AudioService know about the expanded playlist
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (hasExtras)
						{
							//expanded result
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original before the broadcast;
							// with saveAfterExpanding it is then written to filename, which sends
							// SAVED or ERROR.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is why CANCEL is handled here:
	 * onHandleIntent would only see it after the current request finished. The loader is marked
	 * CANCELLED and the expander cancelled, then stopSelf ends the service; the intent still goes
	 * to super and reaches onHandleIntent, which ignores it.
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
