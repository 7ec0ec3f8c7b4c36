/*
 * Runs playlist work as a queued background service: each intent is handled in turn on the
 * IntentService worker thread, which loads a playlist file, expands the current playlist from
 * string array resources, or saves it. Each step records a PlaylistStatus through setStatus, both
 * in the volatile field and in private shared preferences, so static helpers such as readStatus
 * and isLoadingOrExpanding can query progress from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save intents work on, so a load must
 * come first. Cancel intents are acted on in onStartCommand before being queued, by flagging the
 * running loader or expander.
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

public class Podcast40153_PlaylistManager  extends IntentService {

	/** reads and writes playlist files */
	private volatile Playlist.PlaylistLoader playlistLoader;

	  /** expands the current playlist with the entries of string array resources */
	private volatile Playlist.PlaylistExpander expander;

	/** the playlist that has been loaded or expanded last */
	private static Playlist currentPlaylist;


	/** status of the playlist loading or expanding operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** if set to true, the loading or expanding operation should return faster with an CANCELLED-status  */
	private volatile boolean cancelled;

	/** sends the local broadcasts of this service */
	private LocalBroadcastManager broadcastManager;

    /** returns an intent that loads the given playlist file regardless of its age
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, so starting it with this intent runs the
        // ACTION_LOAD branch of onHandleIntent.
        Intent result = new Intent(Podcast40153_PlaylistManager.ACTION_LOAD, null, context, Podcast40153_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist compares the age only
        // when maxAgeMillis is above 0, so the file is read however old it is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /** return the actual Playlist for the given status or null if status != fresh or an Exception has occured */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// A new loader is made for every load and kept in the field so that onStartCommand and
		// onDestroy, which run on the main thread, can mark it CANCELLED while load is working.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {
				result = null;
				// The time is taken before loading, so the age is measured against the moment this
				// load began.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel no status is set here; the status stays LOADING and null is returned.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative age means the file's timestamp lies in the future, and it is
					// treated as stale as well; with the default limit of 86400000 ms, a file
					// 90000000 ms old gives STALE while one 3600000 ms old is read and FRESH.
					long ageMillis = timeNow - playlistLoader.timestamp;
					if ((maxAgeMillis > 0)  &&
					  ((ageMillis < 0) || (ageMillis > maxAgeMillis)) ) {

						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is only read once the age check has passed.
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about a fresh result, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
			    // FileNotFoundException must be caught before IOException, its superclass, or a
			    // missing file would be reported as ERROR_LOADING.
			    setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}

		// null covers cancelled, failed, stale, missing and unreadable files; the caller tells
		// them apart by the status set above.
		return result;
	}

	/** return the PlaylistStatus as saved after the last load-, expand- or save-operation */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned while nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Uses the same file and mode as writeStatusPref, so any component of the app sees the
        // last status this service stored.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)  {
            if (settings.contains(PREF_CURRENT_STATUS)) {
                String s = settings.getString(PREF_CURRENT_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


	/** returns the prefix of the action names of this service
	 */
	public static String getActionPrefix() {
        // The ACTION_ and BROADCAST_ constants all begin with this prefix; the EXTRA_ keys do not.
        return "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.";
    }

	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager";
	private static final String PREF_CURRENT_STATUS = "STATUS";
	public static final String ACTION_LOAD =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.action.SAVE";

	/**
	 * Sent for failed and cancelled operations, with EXTRA_STATUS and, when known, EXTRA_FILENAME
	 * or EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_ERROR =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without being cancelled.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev5592.app130677.Podcast40153.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Used both as a request extra and as an extra in the broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    /**
     * Long extra; when absent, DEFAULT_MAX_AGE_MILLISECS applies, and 0 or less accepts a file of
     * any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * in: ID of a Resources.StringArray containing the external representation of
	 *     filenames for playlists and files
	 */
	public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * in: ID of a Resources.StringArray containing the external representation of
	 *     titles for playlists and files
	 */
	public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * in: ID of a Resources.StringArray containing the external representation of
	 *     descriptions for playlists and files
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * in: ID of a Resources.StringArray holding the TrackType for playlists and files
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * in: TRUE if the expanded playlist should be saved to EXTRA_FILENAME
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService needs a no-argument constructor here; the name given is used for its worker
     * thread.
     */
    public Podcast40153_PlaylistManager() {
        super("Podcast40153_PlaylistManager");
    }

	/**
	 * Runs once the queue is empty or after stopSelf from a cancel; the loader is left alone
	 * during SAVING so a running save can finish, while the expander is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy() {
		// cancel running operations, a running save may finish
		if (status != PlaylistStatus.SAVING) {

			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so a load queued
	 * before an expand has already set currentPlaylist when the expand runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

			    // LOADING is stored before the filename check, so isLoadingOrExpanding reports
			    // true even for a request that then fails at once.
			    setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    	// A missing or empty filename is rejected before any file access, and the error
		    	// broadcast carries ERROR_LOADING.
		    	if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
	    		else {
	    			Playlist p = null;
			    	p = loadPlaylist(filename, maxAgeMillis);
			        // The cancel check comes before looking at p, so a cancelled load is reported
			        // as CANCELLED_LOADING even though loadPlaylist left the status at LOADING;
			        // the cancelled field is never cleared in this class, so it affects every
			        // later intent of the same service instance.
			        if ((cancelled ||
			        	 ((playlistLoader != null) && playlistLoader.isCancelled()) ||
			        	 ((expander != null) && expander.isCancelled())
			        	 	) ) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
			        }
			        else {
		       			if (p != null) {
		       				Intent loadedIntent = new Intent();
		       		        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       					// Stored before the broadcast is sent, so receivers that call
	       					// getCurrentPlaylist get the new playlist.
	       					currentPlaylist = p;
		       			 	loadedIntent.putExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME, filename);
		       			 	loadedIntent.putExtra(Podcast40153_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
		       			 	broadcastManager.sendBroadcast(loadedIntent);
		       			}
			       		else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME, filename);
		       		        broadcastManager.sendBroadcast(notLoadedIntent);
			       		}
			        } // if (... cancelled
	    		}

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is stored first; isExpanding and isSavingOrExpanding read it from
                // preferences.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from the last load or expand; without one the
                // request ends with ERROR_EXPANDING and an error broadcast without filename or id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    int resId, resIdTitles, resIdDesc, resIdFileTypes;
                    String playlistId = p.id;
                    // All four resource ids are needed: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    resId = intent.getIntExtra(Podcast40153_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    resIdTitles = intent.getIntExtra(Podcast40153_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    resIdDesc = intent.getIntExtra(Podcast40153_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resIdFileTypes = intent.getIntExtra(Podcast40153_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(Podcast40153_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist result = null;
                    // A cancel that came earlier stops the expansion before any resource is read,
                    // and return skips the rest of this intent.
                    if (cancelled) {
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so a cancel can reach it while
                            // expand runs; it starts with the id and title of the current
                            // playlist, and the remaining metadata is copied below so the built
                            // playlist keeps it.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] desc;
                                String[] trackTypes;
                                files = res.getStringArray(resId);
                                titles = res.getStringArray(resIdTitles);
                                desc = res.getStringArray(resIdDesc);
                                trackTypes = res.getStringArray(resIdFileTypes);

                                expander.description = p.description;
                                expander.author = p.author;
                                expander.imageUrl = p.imageUrl;
                                expander.link = p.link;
                                // The four arrays are passed in the same order as the extras were
                                // read, and build produces the new Playlist.
                                result = expander.expand(files, titles, desc,
                                        trackTypes).build();
                            } // if expander != null
                        } // if (res != null)
                    }
                    // Cancellation wins over any result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING with the id of the playlist being expanded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded result, which also becomes
                            // currentPlaylist.
                            AudioService.onPlaylistExpanded(p);

                            if (result != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast, so a following save or expand works on it.
                                currentPlaylist = result;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs on this same worker thread, so the status moves on
                            // through SAVING to SAVED or ERROR_SAVING and a second broadcast
                            // follows the expanded one.
                            if (saveAfterExpanding)
                                savePlaylist(result, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else { // if (p != null)
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		} // if (intent != null)
	} // onHandleIntent(

	/**
	 * Runs on the main thread for every start request before IntentService queues it, so a cancel
	 * takes effect while the worker thread is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// cancel any running operation as soon as possible
		        if (playlistLoader != null) {
		        	// Setting the state directly is how a cancel reaches the loader; loadPlaylist
		        	// checks isCancelled once load returns.
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }

		        if (expander != null) {
		        	expander.cancel();
		        }

		        // stop this service
		        stopSelf();
	        }
	    } // if (intent != null)

		// The cancel intent is still queued, and onHandleIntent does nothing for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand(


    /**
     * Both ACTION_SAVE and saveAfterExpanding end here; each call sets SAVED or ERROR_SAVING and
     * sends exactly one broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        boolean playlistSaved = false;
        if (p != null) {
            if ((filename != null) && !"".equals(filename)) {

                setStatus(PlaylistStatus.SAVING);

                // The loader field now wraps p, so a cancel or onDestroy sees the save loader,
                // though onDestroy leaves it alone while the status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(p);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        // Reached only when save returns without an IOException.
                        playlistSaved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

	private void setStatus(PlaylistStatus newStatus) {
		// persist the status so that clients can read it with readStatus
		status = newStatus;
		// The field is volatile so onDestroy on the main thread sees the latest value, and commit
		// writes the preference synchronously before this returns.
		writeStatusPref(PREF_CURRENT_STATUS, status);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored status, not the field, so they need no service instance and
	 * reflect the last status written, even by a service that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.LOADING) ||
		        (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return ((status == PlaylistStatus.SAVING) ||
		        (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared within the process;
	 * setCurrentPlaylist lets other code replace it before an expand or save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
	    currentPlaylist = p;
	}
   
    /**
     * 1000 * 60 * 60 * 24 = 86400000 ms, which fits in the int product since it is below
     * 2147483647.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // one day

	private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is read when sending, so callers set the status first; filename and id are
	 * added only when not null, so receivers must allow for absent extras.
	 */
	private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Podcast40153_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast40153_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Podcast40153_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Podcast40153_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	/** writes a common, known pref
	 * 
	 * @param key
	 * @param statusToWrite
	 */
	private void writeStatusPref(String key, PlaylistStatus statusToWrite) {
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
		    SharedPreferences.Editor editPrefs = settings.edit();
		    if (editPrefs != null) {
		        // The enum name is stored so readStatus can turn it back into a PlaylistStatus
		        // with valueOf.
		        editPrefs.putString(key, statusToWrite.name());
		        editPrefs.commit();
		    } // if (editPrefs != null)
	    }
	} // writeStatusPref(
	
}
