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
 * Runs load, expand and save jobs one at a time on the IntentService worker thread, writes each
 * status change to shared preferences and reports outcomes as local broadcasts inside the app.
 */
public class Podcast40170_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast40170." + "PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER = "com.mivorio.dev5592.app130677.Podcast40170." + "PlaylistManager";
	/**
	 * Shared across instances. It holds the playlist most recently loaded or expanded, which SAVE
	 * and EXPAND both read.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so after a cancel every later job handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast40170_PlaylistManager() {
		super("Podcast40170_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, unlike the one-day default used when the extra
	 * is absent.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString) {
		Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Podcast40170_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, paramString);
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file. Status is set for the
	 * stale, missing, failed and I/O cases, but a cancelled loader leaves it unchanged.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist localPlaylist = null;
		if (this.loader == null)
			return localPlaylist;
		try {
			long l1 = System.currentTimeMillis();
			this.loader.load(this, paramString);
			if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				localPlaylist = null;
				return localPlaylist;
			}
			// Age of the saved playlist, e.g. now 1,000,000 minus timestamp 400,000 gives 600,000
			// ms.
			long l2 = l1 - this.loader.timestamp;
			// A max age of 0 or less accepts any age. A negative age, from a timestamp in the
			// future, counts as stale.
			if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
				setStatus(PlaylistStatus.STALE);
				localPlaylist = null;
				return localPlaylist;
			}
			localPlaylist = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(localPlaylist);
			return localPlaylist;
		} catch (FileNotFoundException localFileNotFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return localPlaylist;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return localPlaylist;
	}
	
	/**
	 * Reads what setStatus wrote, so callers can check progress without a service instance. A
	 * missing key gives UNKNOWN, and the stored string must be a PlaylistStatus name or valueOf
	 * throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER, 0);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist paramPlaylist) {
		lastPlaylist = paramPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist paramPlaylist, String paramString) {
		if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(paramString, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, paramString);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(paramString);
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(paramString, null);
			}
	}
	
	
	private void sendError(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory("android.intent.category.DEFAULT");
		// The current status tells receivers which phase failed. Filename and playlist id are
		// added only when known.
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(paramString1 != null)
		    localIntent.putExtra(EXTRA_FILENAME, paramString1);
		if(paramString2 != null)
		    localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	private void sendPlaylistSaved(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_FILENAME, paramString);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	
	private void setStatus(PlaylistStatus paramPlaylistStatus) {
		this.status = paramPlaylistStatus;
		writeStatus("STATUS", paramPlaylistStatus);
		
	}
	
	private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, 0);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(paramString, paramPlaylistStatus.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On destroy the loader is marked cancelled unless a save is in progress.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports the job while it runs.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, one day, when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				} else {
					Playlist localPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load and wins over any result it produced.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else if (localPlaylist != null) {
						if (localPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast so receivers calling getLastPlaylist get
							// the new playlist.
							lastPlaylist = localPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
							this.broadcastManager.sendBroadcast(localIntent);
						}
					} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory("android.intent.category.DEFAULT");
							// The status gives the reason, e.g. STALE or NOT_FOUND.
							localIntent.putExtra(EXTRA_STATUS, this.status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(localIntent);
					}
				}
		} else	if (ACTION_EXPAND.equals(action)) {
						setStatus(PlaylistStatus.EXPANDING);
						// Expansion always starts from the last loaded or expanded playlist. With
						// none, it reports ERROR_EXPANDING with a null id.
						Playlist lastPlaylist = getLastPlaylist();
						String playlistId = null;
						int filesResId = 0;
						int titlesResId = 0;
						int descriptionsResId = 0;
						int trackTypesResId = 0;
						Playlist expandedPlaylist = null;
						if (lastPlaylist != null) {
							playlistId = lastPlaylist.id;
							// All four array ids must be supplied. They default to 0, which is not
							// a valid resource id.
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							String fileName = intent.getStringExtra(EXTRA_FILENAME);
							// An empty filename disables the follow-up save. A null one still
							// allows it, and savePlaylist then reports ERROR_SAVING.
							boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							if (this.cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								sendError(null, lastPlaylist.id);
								expandedPlaylist = null;
								return;
							} else if (lastPlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
									if (this.expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// Copy the source playlist's metadata so the expanded
										// playlist keeps it.
										this.expander.author = lastPlaylist.author;
										this.expander.imageUrl = lastPlaylist.imageUrl;
										this.expander.description = lastPlaylist.description;
										this.expander.link = lastPlaylist.link;
										expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
							if (this.expander != null && this.expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								sendError(null, playlistId);
							}
							else if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(lastPlaylist);
								if (expandedPlaylist != null) {
									Intent localIntent = new Intent();
									localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									localIntent.addCategory("android.intent.category.DEFAULT");
									// The local lastPlaylist shadows the static field, so the
									// class name is needed to store the expanded playlist.
									Podcast40170_PlaylistManager.lastPlaylist = expandedPlaylist;
									localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									this.broadcastManager.sendBroadcast(localIntent);
								}
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, fileName);
								}
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								sendError(null, playlistId);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
		} else	if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whichever playlist was last loaded or expanded. With none, the
						// result is ERROR_SAVING.
						savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (!ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancellation is handled in onStartCommand.
		}
	}
	
	
	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		// Cancel is handled here on the main thread because onHandleIntent only receives intents
		// queued behind the running job. Handling it here lets it stop work already in progress.
		if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
	
}
