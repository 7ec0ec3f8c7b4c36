/*
 * Runs playlist work in response to explicit intents, one at a time on the IntentService worker
 * thread: LOAD reads a saved playlist file, EXPAND builds a fuller playlist from string-array
 * resources, and SAVE writes a playlist to a file. Each outcome goes out as a local broadcast. The
 * status lives in a volatile field and is also written to shared preferences, so getStatus and the
 * is* helpers can read it from other instances. LOAD and EXPAND store their result in the static
 * current playlist, which later EXPAND and SAVE intents act on. CANCEL is handled on the main
 * thread in onStartCommand, which sets flags that the worker checks after each step.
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
 * Retrieves, expands, and saves playlists. 
 */
public class Podcast40151_PlaylistManager extends IntentService {
    // Actions that this component handles
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action string is built from getActionPrefix(), which returns a literal, so it is ready
     * while these static fields are initialized.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Name of the shared preferences file.
    private static final String SHARED_PREFERENCES_PREFIX = "com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager";

    // Broadcasts that this component produces
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers registered in
     * this app process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";    
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";   
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";  
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";  
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";   

    // Parameters this component accepts to the ACTION_LOAD
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";   

    // Parameters this component accepts to the ACTION_EXPAND
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";  
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Manages sending local broadcast messages to other components
    private LocalBroadcastManager broadcastManager;

    // Object that loads or saves a playlist.
    private volatile Playlist.PlaylistLoader loader;

    // Object that expands a playlist.
    private volatile Playlist.PlaylistExpander expander;

    // True, if processing of a playlist is cancelled.  
    private volatile boolean cancelled;

    // Current (most recently loaded or expanded) playlist.
    private static Playlist currentPlaylist;

    /** 
     * Status of most recent playlist operation in this process.  To get status 
     * of earlier operations, call getStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast40151_PlaylistManager() {
        super("Podcast40151_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 makes loadPlaylist skip the age check, so any
     * saved copy is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast40151_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);  // No age limit for the saved playlist
        return intent;
    }

    /**
     * Loads and builds the saved playlist, or returns null. Status becomes FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING; a cancelled load sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file loads, is young enough, and is read, so the caller treats
        // null as "not loaded".
        Playlist expandedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled but has not failed matches neither branch, so no
                // status is set and null is returned; onHandleIntent then detects the
                // cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAgeMillisecs = now - loader.timestamp;   
                    // Example: with maxAgeMillisecs of 86,400,000 and a timestamp two hours old,
                    // the age is 7,200,000, so the playlist is read. A timestamp in the future
                    // gives a negative age, which counts as STALE.
                    if (maxAgeMillisecs <= 0 || (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= maxAgeMillisecs)) {             
                        expandedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist only on the FRESH path.
                        AudioService.onPlaylistLoaded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to map a missing file to NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return expandedPlaylist;            
    }

    /** 
     * Gets the playlist status saved by the most recent playlist operation that was attempted.
     * Note this status may have been set by another instance of Podcast40151_PlaylistManager or even
     * another process, even if cancelled.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
        // constant name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =  context.getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;       
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast40151.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and ends in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for rejected arguments and for an IOException during save. The error
        // broadcast carries ERROR_SAVING and the filename, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** 
     * Sets and saves playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS in later broadcasts, and the stored copy is what the
        // static getStatus queries read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // Broadcasts that a playlist has been saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);        
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String resource, PlaylistStatus playlistStatus) {
        SharedPreferences sp =  getSharedPreferences(SHARED_PREFERENCES_PREFIX, 
                android.content.Context.MODE_PRIVATE);    
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(resource, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);        
        // The status field is read at send time, so each caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD succeeds, an EXPAND succeeds, or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every handler path sends broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {              
        // Cancel the loader, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled. A finished one is left alone.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel playlist expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stops an expansion still in progress when the service is destroyed.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename still
                // goes LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent.
                // createLoadIntent always puts 0 for no limit.
                long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000L * 24L * 60L * 60L);
                Playlist expandedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    expandedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // If now cancelled, then broadcast an error message, and exit
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }                    
                } else {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast whether a saved playlist could be loaded.
                if (expandedPlaylist != null) {
                    // Set current playlist, so can be easily retrieved by other components
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The saved playlist is missing, stale or unreadable
                    Intent busyIntent = new Intent();
                    busyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    busyIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    busyIntent.putExtra(EXTRA_STATUS, status.name());
                    busyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(busyIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands a podcast stream to include a list of audio items to play

                setStatus(PlaylistStatus.EXPANDING);
                String[] audioFiles;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String filename;
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding = false;
                // EXPAND works on the static current playlist, so a LOAD, an EXPAND or
                // setCurrentPlaylist must come first; otherwise it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource-id extra defaults to 0, which is then passed straight to
                    // getStringArray.
                    filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so the boolean extra
                    // alone decides. savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Expand the playlist using a list of file names, titles, descriptions, and track types.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Each EXPAND makes a new expander and copies the source playlist's
                        // author, description, image URL and link onto it. This field is the one
                        // that onDestroy and onStartCommand cancel.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            audioFiles = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            // The four arrays are passed in parallel to expand, and build()
                            // produces the new playlist.
                            expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel that arrives during expansion discards
                // the built playlist.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Set current playlist, so can be easily retrieved by other components
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so later EXPAND or SAVE intents act on it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and then sends its own SAVED
                        // or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is at this point. With none set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {  
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {      
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // reaches work already running on the worker. Nothing sets this flag back to
                // false, so later LOAD or EXPAND intents handled by this instance end as
                // cancelled.
                cancelled = true;
                // Cancel playlist loader in this process
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel playlist expander in this process
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();
            } 
        }
        // The superclass still queues the intent, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
