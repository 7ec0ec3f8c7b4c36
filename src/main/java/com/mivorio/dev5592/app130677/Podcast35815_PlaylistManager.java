/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. CANCEL is handled earlier, in
 * onStartCommand on the main thread, by flagging the service and cancelling the active loader or
 * expander. The static currentPlaylist is the shared state: LOAD sets it, EXPAND reads it and
 * replaces it, and SAVE writes it to a file. So EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Each status change is also stored in shared preferences, so the static is*
 * helpers can read it from any context.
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

public class Podcast35815_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.";
	}

	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It fits in an int, so the int multiplication
	 * does not overflow before it is widened to long.
	 */
	public final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	public final static String STATUS_PREFS_KEY = "com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager";
	public final static String STATUS_PREFS_STATUS = "STATUS";

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class. Once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Podcast35815_PlaylistManager() {
		super("Podcast35815_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off loadPlaylist's age check. When the extra is absent, onHandleIntent
	 * uses the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35815_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saver's loader, so it is left alone. The
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus errorStatus;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before p is used because a cancelled loader makes loadPlaylist
					// return null. Without this check, a cancelled load would be reported as
					// NOT_LOADED instead of CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {						
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast is sent, so a receiver that
							// calls getCurrentPlaylist finds the new one.
							setCurrentPlaylist(p);							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					
				} else {
					// Reached when the filename extra is missing or empty.
					errorStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(errorStatus);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist p = null;
					// With no current playlist, the branch ends in ERROR_EXPANDING with no
					// playlist id in the broadcast.
					Playlist currentCollapsed = Podcast35815_PlaylistManager.getCurrentPlaylist();
					String playlistId = null;
					if (currentCollapsed != null) {
						playlistId = currentCollapsed.id;
						// The caller must supply all four resource ids. The four string arrays are
						// passed to expand together.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Only the empty string is excluded here. A null filename with the flag
						// set still reaches savePlaylist, which rejects it and ends in
						// ERROR_SAVING.
						boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentCollapsed.id);
							return;
						} else if (currentCollapsed != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(currentCollapsed.id, currentCollapsed.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the collapsed playlist's playback state, so the
									// expanded playlist resumes at the same track and position.
									expander.currentTrackIndex = currentCollapsed.currentTrackIndex;
									expander.shuffleMode = currentCollapsed.shuffleMode;
									expander.repeatMode = currentCollapsed.repeatMode;
									expander.trackPosition = currentCollapsed.trackPosition;
									p = expander.expand(files, titles, descs, trackTypes).build();
								} else {
									p = null;
								}
							} else {
								p = null;
							}
						}
						// Tested before p, so a cancellation from onStartCommand wins over any
						// result the expander produced.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (p != null) {							
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before it
							// becomes current.
							AudioService.onPlaylistExpanded(currentCollapsed);
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
							// Status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, after the EXPANDED broadcast has already gone out.
							if (save) {
								savePlaylist(p, filename);
							}
						} else {
							errorStatus = PlaylistStatus.ERROR_EXPANDING;  
							setStatus(errorStatus);
							broadcastError(null, playlistId);
						}
					} else {
						errorStatus = PlaylistStatus.ERROR_EXPANDING;  
						setStatus(errorStatus);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// If nothing has been loaded, p is null and savePlaylist ends in
						// ERROR_SAVING.
						Playlist p = Podcast35815_PlaylistManager.getCurrentPlaylist();
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(p, filename);
					}
				}
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Three cases fall through to the ERROR_SAVING broadcast: a null playlist, a null or empty
	 * filename, and an IOException from save. The loader field is replaced by one wrapping p,
	 * which onDestroy leaves alone during SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(p);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// continue on
					}
				} else {
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null whenever the file is not used. Status is then STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p;
		PlaylistStatus errorStatus;
		// Stored in the field so the main thread can cancel it through onStartCommand or
		// onDestroy.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// Example: a timestamp one hour old gives 3,600,000, which is within the
					// 86,400,000 default, so the result is FRESH. A timestamp in the future gives
					// a negative age, which fails the check, so the result is STALE.
					long playlistAge = now - loader.timestamp;
					// a max age of zero or less disables the age check
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sets the current
						// playlist and broadcasts.
						AudioService.onPlaylistLoaded(p);
						return p;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		} else {
			return null;
		}
		// Only the two catch paths reach this point.
		setStatus(errorStatus);
		return null;
	}

	/**
	 * Every status change is written with commit(), which is synchronous. Readers in other
	 * components therefore see it right away, at the cost of disk I/O on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREFS_STATUS, newStatus);
	}

	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		// The stored value is always a PlaylistStatus name written by setStatus. valueOf would
		// throw on any other string.
		if ((prefs != null) && prefs.contains(STATUS_PREFS_STATUS)) {
			String statusStr = prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}	
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast35815_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the in-memory field, so the last stored status still answers
	 * after the service has stopped. EXPANDING counts here as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
}
