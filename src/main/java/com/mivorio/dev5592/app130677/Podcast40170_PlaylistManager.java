/*
 * Runs playlist work on a background worker thread. Load, expand and save requests arrive as
 * intents and are handled one at a time by onHandleIntent, and results go out as local broadcasts
 * carrying the filename, playlist id or status name. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences under the key "STATUS", so the static is...()
 * checks can read progress from any context. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which later expand and save requests read, so a load has to come first. Cancel
 * requests are caught in onStartCommand, which can flag the loader and expander while a request is
 * still running.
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
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, without the
	 * "Podcast40170." segment, so senders must use these constants rather than ACTION_PREFIX.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Also used as the name of the shared preferences file that holds the persisted status.
	 */
	public static final String PLAYLIST_MANAGER = "com.mivorio.dev5592.app130677.Podcast40170." + "PlaylistManager";
	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expand and read by later expand and save requests.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value written to preferences. sendError and the not-loaded broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast40170_PlaylistManager() {
		super("Podcast40170_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist. The request handler's default,
	 * used when the extra is absent, is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast40170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file. Status is set for the
	 * stale, missing, failed and I/O cases, but a cancelled loader leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader == null)
			return playlist;
		try {
			// The time is taken before loading, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				playlist = null;
				return playlist;
			}
			long age = now - this.loader.timestamp;
			// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the
			// age exceeds the limit and the result is STALE. A negative age, meaning a timestamp
			// in the future, is also stale. A max age of 0 or less skips this check.
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				return playlist;
			}
			// The Playlist is built only after the age check passes, and AudioService is told only
			// about a fresh playlist.
			playlist = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored name that
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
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
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted value rather than the instance field, so callers without the
	 * service instance see the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running, so a save is not
		// cancelled midway.
		setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
	}
	
	
	/**
	 * The current status name lets receivers tell the kind of failure apart. The filename and
	 * playlist id extras are present only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		    intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
		
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before the next step
				// runs on this thread.
				editor.commit();
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the send methods can rely on this being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loading is cancelled only when no save is in progress, while a pending or running
		// expansion is always cancelled.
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
		// Intents are matched against the four actions. An unknown action falls through with no
		// status change.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any cancellation flag, from onStartCommand, the loader or the expander,
					// overrides whatever loadPlaylist returned.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Storing the result here is what later EXPAND and SAVE requests
							// depend on.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The status gives the reason, e.g. STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
		} else	if (ACTION_EXPAND.equals(action)) {
						// Expansion works on the playlist from the last load. The four resource
						// ids name string-array resources, which are handed to the expander in the
						// order files, titles, descriptions, track types.
						setStatus(PlaylistStatus.EXPANDING);
						Playlist lastPlaylist = getLastPlaylist();
						String playlistId = null;
						int filesResId = 0;
						int titlesResId = 0;
						int descriptionsResId = 0;
						int trackTypesResId = 0;
						Playlist expandedPlaylist = null;
						if (lastPlaylist != null) {
							playlistId = lastPlaylist.id;
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							String fileName = intent.getStringExtra(EXTRA_FILENAME);
							// An empty filename turns save-after-expanding off. A null filename
							// does not, and savePlaylist then rejects it with ERROR_SAVING.
							boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							// A cancel that arrived before expansion began ends the request here,
							// with CANCELLED_EXPANDING and the playlist id.
							if (this.cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								sendError(null, lastPlaylist.id);
								expandedPlaylist = null;
								return;
							} else if (lastPlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// The expander copies the loaded playlist's id, title, author,
									// image URL, description and link, so the built playlist keeps
									// that metadata.
									this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
									if (this.expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										this.expander.author = lastPlaylist.author;
										this.expander.imageUrl = lastPlaylist.imageUrl;
										this.expander.description = lastPlaylist.description;
										this.expander.link = lastPlaylist.link;
										expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
							// A cancel during expansion takes precedence over a built result.
							if (this.expander != null && this.expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								sendError(null, playlistId);
							}
							else if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the local lastPlaylist, which is the
								// playlist as loaded. The static field is switched to the expanded
								// one just below.
								AudioService.onPlaylistExpanded(lastPlaylist);
								if (expandedPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory("android.intent.category.DEFAULT");
									Podcast40170_PlaylistManager.lastPlaylist = expandedPlaylist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									this.broadcastManager.sendBroadcast(broadcastIntent);
								}
								// The status then moves from EXPANDED to SAVING, and ends as SAVED
								// or ERROR_SAVING.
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
						// Saves whatever the static field holds, which is the last loaded or
						// expanded playlist.
						savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (!ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancellation is handled in onStartCommand.
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be inside onHandleIntent, so setting
		// the flags here reaches a running request. stopSelf then leads to onDestroy. The cancel
		// intent is still queued by super, where onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
