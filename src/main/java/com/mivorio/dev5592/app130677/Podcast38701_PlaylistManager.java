/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with in-process local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and also in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can check progress without a service instance. A playlist that loads or expands
 * successfully is cached in a static field, and later EXPAND and SAVE requests read that cache, so
 * one of those must succeed first. CANCEL is caught in onStartCommand on the main thread, which
 * flags the shared loader and expander before the queue reaches the request.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38701_PlaylistManager extends IntentService {
    /**
     * Fields used both by the main thread (onStartCommand, onDestroy) and by the worker thread
     * (onHandleIntent) are volatile, so a write on one thread is seen by the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so CANCEL and onDestroy always reach the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true and never cleared, so after a CANCEL every later LOAD in this instance
     * ends as CANCELLED_LOADING and every later EXPAND ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, and every broadcast goes through it, so results reach only receivers
     * in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Strong reference to the current Playlist instance
    private static Playlist currentPlaylist;
    
    public Podcast38701_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Podcast38701_PlaylistManager");
    }

    /**
     * Shared with other components through getActionPrefix, and the broadcast actions below are
     * nested under it.
     */
    protected final static String actionPrefix = "com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager.";
    protected final static String statusKey = "STATUS";
    private final static String preferencesName = "com.mivorio.dev5592.app130677.Podcast38701.PlaylistManager";
    /**
     * Extra keys use their own prefix, separate from actionPrefix, so new extras must be built
     * from extrasPrefix to match the readers below.
     */
    private final static String extrasPrefix = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    private final static String broadcastPrefix = Podcast38701_PlaylistManager.actionPrefix + "broadcast.";

    private final static String INTENT_ACTION_EXPAND = Podcast38701_PlaylistManager.actionPrefix + "action.EXPAND";
    private final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING = Podcast38701_PlaylistManager.extrasPrefix + "SAVE_AFTER_EXPANDING";
    private final static String INTENT_EXTRA_FILES_RES_ID = Podcast38701_PlaylistManager.extrasPrefix + "FILES_RES_ID";
    private final static String INTENT_EXTRA_TITLES_RES_ID = Podcast38701_PlaylistManager.extrasPrefix + "TITLES_RES_ID";
    private final static String INTENT_EXTRA_DESCRIPTIONS_RES_ID = Podcast38701_PlaylistManager.extrasPrefix + "DESCRIPTIONS_RES_ID";
    private final static String INTENT_EXTRA_TRACK_TYPES_RES_ID = Podcast38701_PlaylistManager.extrasPrefix + "TRACK_TYPES_RES_ID";
    private final static String INTENT_ACTION_CANCEL = Podcast38701_PlaylistManager.actionPrefix + "action.CANCEL";
    private final static String INTENT_ACTION_LOAD = Podcast38701_PlaylistManager.actionPrefix + "action.LOAD";
    private final static String INTENT_ACTION_SAVE = Podcast38701_PlaylistManager.actionPrefix + "action.SAVE";

    /**
     * Receivers tell outcomes apart by action, and ERROR broadcasts carry a STATUS extra that
     * gives the cause.
     */
    private final static String INTENT_ACTION_PLAYLIST_NOT_LOADED = Podcast38701_PlaylistManager.broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private final static String INTENT_ACTION_PLAYLIST_LOADED = Podcast38701_PlaylistManager.broadcastPrefix + "PLAYLIST_LOADED";
    private final static String INTENT_ACTION_PLAYLIST_EXPANDED = Podcast38701_PlaylistManager.broadcastPrefix + "PLAYLIST_EXPANDED";
    private final static String INTENT_ACTION_PLAYLIST_SAVED = Podcast38701_PlaylistManager.broadcastPrefix + "PLAYLIST_SAVED";
    private final static String INTENT_ACTION_ERROR = Podcast38701_PlaylistManager.broadcastPrefix + "ERROR";

    /**
	 * Create an Intent for launching the LOAD action for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // An explicit component Intent, so it starts this service directly.
        Intent intent = new Intent(Podcast38701_PlaylistManager.INTENT_ACTION_LOAD, null,
                context, Podcast38701_PlaylistManager.class);
        intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads as
        // FRESH, while LOAD intents without this extra get the one-day default in onHandleIntent.
        intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * These keys are package-visible so that broadcast receivers can read the extras.
	 */
	final static String INTENT_EXTRA_FILENAME = Podcast38701_PlaylistManager.extrasPrefix + "FILENAME";
    final static String INTENT_EXTRA_MAX_AGE_MILLISECS = Podcast38701_PlaylistManager.extrasPrefix + "MAX_AGE_MILLISECS";
    final static String INTENT_EXTRA_STATUS = Podcast38701_PlaylistManager.extrasPrefix + "STATUS";
    final static String INTENT_EXTRA_PLAYLIST_ID = Podcast38701_PlaylistManager.extrasPrefix + "PLAYLIST_ID";
    
    /**
     * Attempt to load a Playlist from a saved-state file
     * @return if the load is successful, the Playlist object loaded from the saved-state file
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;

        // A new loader for each call, kept in the shared field so onStartCommand and onDestroy can
        // mark this load cancelled while load is still running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // After a cancel without an exception, status keeps its previous value, which is
                // LOADING when called from onHandleIntent. A loader error sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: timestamp 4000 and now 10000 give an age of 6000, which is STALE
                    // with a max age of 5000 and FRESH with 8000. A timestamp later than now gives
                    // a negative age, which is STALE unless the max age is 0 or less.
                    if (maxAgeInMs <= 0 || (age >= 0 && age <= maxAgeInMs)) {
                        // Only the FRESH path produces a playlist, so a STALE result returns null
                        // and the caller sends NOT_LOADED.
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, which is before
                        // onHandleIntent caches the playlist and sends LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
     * Returns the status of the single (global) PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN if no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that saveStatus writes, so any context can call
        // this.
        android.content.SharedPreferences savedSettings = context.getSharedPreferences(
                Podcast38701_PlaylistManager.preferencesName, Context.MODE_PRIVATE);
        if (savedSettings != null) {
            if (savedSettings.contains(Podcast38701_PlaylistManager.statusKey)) {
                // valueOf needs the stored string to be a constant name, and saveStatus always
                // stores name(), so values it wrote read back correctly.
                result = PlaylistStatus.valueOf(savedSettings.getString(Podcast38701_PlaylistManager.statusKey,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns the action prefix of the global PlaylistManager to other 
     * services and components launching Intents
     */
    public static String getActionPrefix() {
    	return actionPrefix;
    }

    /**
     * Caches the provided Playlist in the PlaylistManager for fast retrieval by other components
     * in the same process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the cache outlives the service instance and is shared by every instance in
        // the process.
        currentPlaylist = playlist;
    }
    
    /**
     * Save the specified Playlist to the filename specified
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing, so isSavingOrExpanding sees it and onDestroy leaves
            // this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader, which replaces any loading loader in the shared
            // field.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps the success path out of the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If we get here, we had some kind of error saving...
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Update the in-process status of the PlaylistManager as well as saving 
     * it so it can be retrieved by components not in-process with the PlaylistManager. Sets the 
     * internal status field and updates the saved state in SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves readers in this process, and the stored copy serves getStatus.
        status = newStatus;
        saveStatus(Podcast38701_PlaylistManager.statusKey, newStatus);
    }

    /**
     * Saves the status using the preferences mechanism.
     */

    private void saveStatus(String key, PlaylistStatus newStatus) {
        android.content.SharedPreferences preferences = getSharedPreferences(
                Podcast38701_PlaylistManager.preferencesName, Context.MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is current when setStatus
                // returns, before any following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Sends a Playlist-Saved broadcast back to any receiving components. The filename is included
     * as an optional but recommended extra in the Intent.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast38701_PlaylistManager.INTENT_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an Error broadcast back to any receiving components. The filename or the playlist id
     * are included as optional, but recommended, Intent extras.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast38701_PlaylistManager.INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before this method.
        intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_STATUS, this.status.name());
        // Null values are left out, so receivers must treat the filename and playlist id as
        // optional.
        if (filename != null) {
            intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current Playlist instance used by the PlaylistManager
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand has succeeded in this process.
        return currentPlaylist;
    }

    /**
     * Tests the global PlaylistManager to see if it is currently expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored value, not the field, so it answers even when no service instance
        // exists and reflects the last status written.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests the global PlaylistManager to see if it is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Either state counts as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests the global PlaylistManager to see if it is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // IntentService overrides
    // ***********************
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the manager is ready before any
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are stopping the service when we're supposed to still be working, 
        // stop any in-progress work
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        // super.onDestroy is called last, so the cancel flags are set before IntentService shuts
        // down its worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast38701_PlaylistManager.INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request without a
                // filename briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME);
                final long maxAgeInMs = intent
                        .getLongExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMs);
                    // Cancellation is checked after loadPlaylist returns. It can come from the
                    // flag, from the loader's own state, or from an expander left by an earlier
                    // EXPAND, and any of these makes the result CANCELLED_LOADING even when a
                    // playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Podcast38701_PlaylistManager.INTENT_ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist on LOADED sees the new playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
                            i.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // We weren't cancelled, but we didn't succeed in loading the Playlist either
                        Intent i = new Intent();
                        i.setAction(Podcast38701_PlaylistManager.INTENT_ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_STATUS, this.status.name());
                        i.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Couldn't load... no filename was available
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Here the filename is null or empty, and sendErrorBroadcast leaves out a null
                    // filename.
                    sendErrorBroadcast(filename, null);
                    return;
                }
            } else if (Podcast38701_PlaylistManager.INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the cached playlist, so an earlier LOAD or EXPAND must have
                // succeeded.
                final Playlist newPlaylist = currentPlaylist;
                if (newPlaylist != null) {
                    Playlist playlist = null;
                    // A missing resource id extra arrives as 0.
                    final int filesId = intent.getIntExtra(
                            Podcast38701_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(
                            Podcast38701_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            Podcast38701_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            Podcast38701_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME);
                    // A null filename passes this test. Example: with no filename and the save
                    // flag true, saveAfter is true, and savePlaylist(playlist, null) then reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    Podcast38701_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // The flag is checked before resources are read, so no expansion starts after
                    // a CANCEL has been seen.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, newPlaylist.id);
                        return;
                    } else if (newPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the shared field so that CANCEL can call cancel() while
                            // expand is running.
                            playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileEntries = res.getStringArray(filesId);
                                final String[] titleEntries = res.getStringArray(titlesId);
                                final String[] descriptionEntries = res
                                        .getStringArray(descriptionsId);
                                final String[] trackTypeEntries = res
                                        .getStringArray(trackTypesId);
                                // Metadata is copied from the cached playlist, and the tracks come
                                // from the four string arrays.
                                playlistExpander.author = newPlaylist.author;
                                playlistExpander.album = newPlaylist.album;
                                playlistExpander.imageUrl = newPlaylist.imageUrl;
                                playlistExpander.genre = newPlaylist.genre;
                                playlist = playlistExpander.expand(fileEntries, 
                                                               titleEntries,
                                                               descriptionEntries, 
                                                               trackTypeEntries).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion throws away any
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, newPlaylist.id);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the cache and the broadcast all get the expanded result.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Podcast38701_PlaylistManager.INTENT_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced with the expanded playlist before the
                            // broadcast.
                            setCurrentPlaylist(playlist);
                            i.putExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR, and the final status is SAVED or ERROR_SAVING
                        // instead of EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, newPlaylist.id);
                        return;
                    }
                } else {
                    // With no cached playlist, the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            } else if (Podcast38701_PlaylistManager.INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra(Podcast38701_PlaylistManager.INTENT_EXTRA_FILENAME);
                // Saves the cached playlist. If there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (Podcast38701_PlaylistManager.INTENT_ACTION_CANCEL.equals(action)) {
                // CANCEL needs no work here, because onStartCommand already handled it.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, so a cancel takes effect while the
        // worker is busy with an earlier request.
        if (intent != null) {
            if (Podcast38701_PlaylistManager.INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // If we are stopping the service when we're supposed to still be working, 
                // stop any in-progress work
                if (playlistStore != null) {
                    // Sets the loader state directly, so a load still in progress stops.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling the loader and
                // expander again.
                stopSelf();
            }
        }
        // CANCEL is still passed to super, so it is queued too and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
