/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static readers. Results go out as local broadcasts. A load
 * stores its playlist in the static currentPlaylist. Expand reads that playlist, builds a new one
 * from four string-array resources, puts it back and may save it. Cancel is caught in
 * onStartCommand on the main thread, which sets flags and loader or expander states that the
 * worker checks after each step.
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

public class Podcast35811_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file holding one entry: the status enum name under KEY_PLAYLIST_STATUS,
	 * written by writeStatus and parsed back by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.ERROR";
	
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
	 * hence volatile; broadcastError also copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save; each of those replaces it, and onStartCommand or
	 * onDestroy may mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and left true for this service instance, so expand and load jobs
	 * still queued on it also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; it is the input to expand and save and is
	 * replaced by each successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	public Podcast35811_PlaylistManager() {
		super("Podcast35811_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist tests age only when it is
	 * above 0; a load intent lacking the extra instead gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast35811_PlaylistManager.ACTION_LOAD, null, 
				context, Podcast35811_PlaylistManager.class);
		intent.putExtra(Podcast35811_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast35811_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and is not stale,
	 * else null with status STALE, ERROR_LOADING or NOT_FOUND; on cancellation the status stays
	 * LOADING and the caller reports it. Example: maxAge 86400000 and a timestamp 90000000 ms
	 * before loadStart give duration 90000000 > 86400000, so STALE; a timestamp after loadStart
	 * makes duration negative, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return result;
		}
		
		try {
			long loadStart = System.currentTimeMillis();
				
			// onStartCommand may set this loader to CANCELLED while this runs, which is why
			// isCancelled is checked before anything is read.
			storage.load(this, filename);

			if (!storage.isCancelled()) {
				if (!storage.hasFailed()) {
					// check for stale playlist
					boolean stale = false;
					long duration = loadStart - storage.timestamp;
					if (maxAgeMillis > 0L) {
						if ((duration < 0L) || (duration > maxAgeMillis)) {
							stale = true;
						}
					}
					
					if (stale) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale or failed loads
						// never reach it.
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one because FileNotFoundException is its
			// subclass, and it yields a distinct NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Lets callers outside the worker see progress; gives UNKNOWN when the key was never written,
	 * else maps the stored enum name back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(Podcast35811_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Common leading part of the ACTION_ and BROADCAST_ strings, so receivers can match on it; the
	 * EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
	 * without touching storage; otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing storage with the saving loader matters to onDestroy, which leaves the loader
		// alone while status is SAVING.
		storage = new Playlist.PlaylistLoader(playlistToSave);

		if (storage == null) {
			return;
		}
		
		try {
			storage.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step; callers set the status before broadcastError
	 * because that method reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		writeStatus(KEY_PLAYLIST_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast35811_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast35811_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Podcast35811_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast35811_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast35811_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(Podcast35811_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Podcast35811_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Based on the stored status, so it reflects the last setStatus from any instance, including
	 * one left behind by a service that was destroyed mid-job.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		
		return ((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		
		return ((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Running or pending loaders are cancelled on destroy unless a save is in progress; a
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing; createLoadIntent always sets 0, which
			// disables the age check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlistToExpand = loadPlaylist(filename, maxAgeMillis);
			// Checked even after a successful read, so a cancel that came during loading discards
			// the result and reports CANCELLED_LOADING.
			if (cancelled || 
					((storage != null) && storage.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlistToExpand != null) {
				if (playlistToExpand != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Podcast35811_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that sends ACTION_EXPAND on
					// PLAYLIST_LOADED finds the playlist.
					currentPlaylist = playlistToExpand;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Podcast35811_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Either STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand always starts from the last loaded or expanded playlist, never from the
			// intent.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;

			Playlist playlist = null;
			
			// resource ids of the track arrays, and the file to save the result to
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the save; a null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander currentExpander = expander;
						// Metadata is copied from the loaded playlist so the expanded one keeps
						// its id, title, genre, author and image.
						currentExpander.title = playlistToExpand.title;
						currentExpander.genre = playlistToExpand.genre;
						currentExpander.author = playlistToExpand.author;
						currentExpander.imageUrl = playlistToExpand.imageUrl;

						// Track arrays are matched up inside expand; the built result replaces
						// currentPlaylist only after the cancel check below.
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
	
			// A cancel from onStartCommand during expand shows up here and drops the built
			// playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the playlist as it was before expansion; the expanded one
				// goes into currentPlaylist and the broadcast.
				AudioService.onPlaylistExpanded(playlistToExpand);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Podcast35811_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);		
				broadcastError(null, playlistId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds now, usually the last expansion; if it is null,
			// savePlaylist reports ERROR_SAVING.
			final Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlistToSave, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
