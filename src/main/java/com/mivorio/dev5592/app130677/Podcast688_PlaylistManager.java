/*
 * An IntentService that handles playlist load, expand, save and cancel requests and reports each
 * outcome through local broadcasts. Load, expand and save run one at a time on the worker thread.
 * Loading reads a file through Playlist.PlaylistLoader and checks its age against a limit from the
 * intent; a fresh result becomes the static loadedPlaylist. Expanding builds a larger playlist
 * from loadedPlaylist and string-array resources, and can then save it; saving writes
 * loadedPlaylist to a named file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query progress through the static is…
 * helpers. Cancel is handled in onStartCommand, so it reaches work that is already running.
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

/** 
 * Load and expand {@link Playlist}. 
 */
public class Podcast688_PlaylistManager extends IntentService 
{
    /* Actions */
    public static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.";
    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead,
     * because that runs on the main thread as soon as the intent arrives.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
    
    /* Extras (input) */
    public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"; 
    /**
     * Load only: the largest allowed age, in milliseconds, of the saved playlist's timestamp. Zero
     * or a negative value accepts any age; when the extra is absent the load uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
    
    /* Broadcast actions and extras */
    public static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";
    /**
     * Every broadcast also carries INTENT_CATEGORY.
     */
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The error and not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    
    
    /* Extras specific to ACTION_EXPAND */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID"; 
    /**
     * Expand only: ids of string-array resources passed in this order to PlaylistExpander.expand;
     * each reads as 0 when the extra is absent.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID"; 
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    /**
     * Takes effect only when it is true and EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    

    /**
     * Loader of the most recent load or save. It is volatile because onStartCommand and onDestroy
     * mark it cancelled while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader cache;
    /**
     * Expander of the most recent expand, volatile for the same reason; the load path also checks
     * it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the status last written to preferences; the error and not-loaded broadcasts report
     * its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, by a cancel request, so later intents handled by the
     * same service instance also see it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. It is replaced by a successful load or
     * expand and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    
    public Podcast688_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Podcast688_PlaylistManager");
    }

    /** Creates an intent that loads the playlist from the given file regardless of its age. */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast688_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Set the loaded playlist directly (as an alternative to loading from file) */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }


    /**
     * Returns whether a playlist is in the process of being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper cw) {
        // Status comes from shared preferences, so any component can ask without a bound or
        // running service.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is in the process of being expanded.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is in the process of being saved or expanded.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** 
     * Returns the prefix ("ACTION_PREFIX") used to prefix ALL ACTION constants. */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty name ends the load with ERROR_LOADING; broadcastError adds the
                // filename only when it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Three cancellation sources are checked: the flag, the loader's state, and an
                    // expander left from an earlier expand.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Cancelled. Broadcast an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // A null result keeps the status set by loadPlaylist, such as STALE or
                        // NOT_FOUND, and that status is sent in the not-loaded broadcast.
                        if (playlist != null) {
                            // Loaded. Broadcast the loaded playlist.
                            broadcastLoaded(playlist, fileName);
                        }
                        else {
                            // Broadcast that no playlist was loaded, with the current status.
                            broadcastNotLoaded(fileName);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loadedPlaylist, read once here; an earlier load or
                // setLoadedPlaylist must have set it.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                String sourceFileName = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                if (sourcePlaylist != null) {
                    // Extract data from intent
                    playlistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    sourceFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which does not equal "", so this can be true
                    // with a null name; savePlaylist then ends with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(sourceFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                else {
                    // No loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                boolean expandedSuccessfully = false;
                // A cancel that arrived before expansion starts returns here without creating an
                // expander.
                if (cancelled) {
                    // Cancelled. Broadcast an error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if (expander != null) {
                            // Expand the loaded playlist with the track resources
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // The source playlist's metadata is copied onto the expander before
                            // expanding, so the built playlist carries it.
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.album = sourcePlaylist.album;
                            expander.genre = sourcePlaylist.genre;

                            // expand returns an expander whose build produces the resulting
                            // playlist.
                            Playlist.PlaylistExpander resultExpander = expander.expand(files, titles, descriptions, trackTypes);

                            expanded = resultExpander.build();
                        }
                    }
                }

                // Cancellation during expand is checked before the result, so a cancelled run
                // reports CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    // Cancelled. Broadcast an error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    expandedSuccessfully = true;
                    // The status is set before the broadcast, and broadcastExpanded replaces
                    // loadedPlaylist with the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell AudioService that the playlist was expanded
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    // Broadcast the expanded playlist
                    broadcastExpanded(expanded);
                }
                else {
                    // Expanded to nothing
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // The save runs after the EXPANDED broadcast on the same thread, moving the status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if (expandedSuccessfully && saveAfterExpanding) {
                    savePlaylist(expanded, sourceFileName);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save the loaded playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded; a null playlist or a missing name ends in
                // ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - variable "cancelled" will have been set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy, so these
                // flags reach the running task.
                cancelled = true;

                if (cache != null) {
                    // The loader is cancelled by setting its state directly.
                    cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Cancel the expander
                    expander.cancel();
                }

                // stopSelf with no start id stops the service, which leads to onDestroy; for an
                // IntentService that also ends processing of intents still queued.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // The status is set before broadcastError because the broadcast reports the status field.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist and replaces cache; onDestroy leaves it alone while the
        // status is SAVING.
        cache = new Playlist.PlaylistLoader(playlist);

        if (cache != null) {
            // Save Playlist
            try {
                // Save synchronously
                cache.save(this, fileName);
                // The save is synchronous, so SAVED is set only after the write returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(fileName);
            }
            catch (IOException e) {
                // A failed write is logged and reported with ERROR_SAVING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);

            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Each load gets a fresh loader in the field, so a cancel targets the current load.
        cache = new Playlist.PlaylistLoader();

        if (cache != null) {
            try {
                // now is taken before the file is read, so the read time is not counted in the
                // age.
                final long now = System.currentTimeMillis();

                // Load Playlist from file
                cache.load(this, filename);

                if (!(cache.isCancelled() || cache.hasFailed())) {
                    long age = now - cache.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds the limit, so the status is STALE and null is returned. A timestamp
                    // in the future gives a negative age, which is also stale unless maxAgeMillis
                    // is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = cache.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Tell AudioService that the playlist was loaded
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // Playlist is older than the allowed age; do nothing, just return.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (cache.hasFailed()) {
                    // A loader that is cancelled but has not failed leaves the status at LOADING;
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one used by putStatus.
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The status is stored as the enum name, and valueOf turns it back into the constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /** 
     * Broadcast that the playlist was loaded successfully and keep it as the loaded playlist. */
    private void broadcastLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(INTENT_CATEGORY);
        // loadedPlaylist is set before sending, so any receiver that calls getLoadedPlaylist gets
        // the new playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        // Broadcast that the playlist has been saved
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** 
     * Broadcast that the playlist was expanded successfully and keep it as the loaded playlist. */
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(INTENT_CATEGORY);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcast an error with the current status. */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(INTENT_CATEGORY);
        // The status comes from the field, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name()); 
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcast that no playlist was loaded, with the current status. */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name()); 
        // The filename is added even when it is null.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && cache != null && (cache.isPending() || cache.isRunning())) {
            // Cancel the loader
            cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is pending or still running is cancelled as the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expander
            expander.cancel();
        }

        super.onDestroy();
    }
}
