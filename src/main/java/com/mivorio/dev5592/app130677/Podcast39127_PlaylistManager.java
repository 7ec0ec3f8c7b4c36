/*
 * Loads, expands and saves one process-wide playlist on an IntentService worker thread. Progress
 * is kept as a status in a volatile field and in private SharedPreferences, and outcomes go out as
 * local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE: LOAD goes through
 * loadPlaylist; EXPAND builds a new playlist from four resource string arrays and may then call
 * savePlaylist; SAVE writes the static current playlist. CANCEL is handled in onStartCommand on
 * the main thread, which sets a flag and cancels the loader or expander, so the worker re-checks
 * those after each long step.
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

public class Podcast39127_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance; it is replaced after a successful load or
	 * expand, or through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared on this instance, so later intents
	 * on the same instance see it too.
	 */
	private volatile boolean cancelled;
	
	public Podcast39127_PlaylistManager()
	{
		super("Podcast39127_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, because that check needs a
	 * positive value; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.LOAD", null, context, Podcast39127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it can be called with any
	 * ContextWrapper, not only from the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and the status
	 * records which. A cancel without failure leaves the status at LOADING; onHandleIntent then
	 * sees the cancelled store and reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		
		if (null != playlistStore)
		{
			try
			{
				// The time is taken before loading, so time spent in load does not add to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					if (playlistStore.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Check expiry
				long age = now - playlistStore.timestamp;
				// With maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before now, the age of
				// 90000000 exceeds the limit and the result is STALE. A negative age, from a
				// timestamp after now, is stale as well. A limit of 0 or less skips the check.
				if (0 < maxAgeMilliSecs && (age < 0 || age > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Read the playlist from the loaded store
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent assigns it to
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStore)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		// Reached either from the argument check or after the IOException catch.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is written first, then committed to preferences synchronously, so every status
	 * change costs a disk write on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * The STATUS extra is the status at call time, so callers run setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager", MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string names no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager", MODE_PRIVATE);
		if (null != preferences)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running; only load work and expansion are cancelled
		// here.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != playlistStore)
			{
				if (playlistStore.isRunning() || playlistStore.isPending())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService worker thread runs this for one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				// One day, used only when the intent carries no max-age extra.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loadPlaylist returns, because a CANCEL may arrive mid-load.
					// Even a loaded playlist is then dropped, and currentPlaylist keeps its old
					// value.
					if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null != loadedPlaylist)
					{
						if (null != loadedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					String playlistId = playlist.id;
					// An absent extra gives id 0. All four extras must name string-array
					// resources, or getStringArray throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a filename other than "". A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (false == "".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist)
					{
						Resources resources = this.getResources();
						if (null != resources)
						{
							// The new playlist keeps the current id and title, and the metadata
							// copied below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander)
							{
								// Read the track arrays from resources
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if build
					// already produced a playlist.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the playlist as it was before expansion, ahead of
						// currentPlaylist switching to the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Status then runs EXPANDED, SAVING, then SAVED or ERROR_SAVING, after the
						// expanded broadcast has gone out.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if ("com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand handles this
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is busy; the CANCEL intent itself is still queued and onHandleIntent ignores it.
		if (null != intent && "com.mivorio.dev5592.app130677.Podcast39127.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (null != playlistStore)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for any
			// loader or expander still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
