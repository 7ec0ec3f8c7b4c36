/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under one key, so the
 * static query methods can read the latest status from any ContextWrapper, even with no running
 * service. A loaded or expanded playlist is kept in a static field that expand and save read
 * later, so a load or setCurrentPlaylist call must come before either of them, or they end in an
 * error status. Cancel intents skip the queue: onStartCommand flags the running loader or
 * expander, and each handler checks for cancellation after its work returns.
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

public class Podcast683_PlaylistManager extends IntentService{
    /**
     * Serves as the SharedPreferences file name for the stored status; getPrefsName hands out this
     * name with a dot appended, which is not the exact file name used here.
     */
    private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; the load and expand handlers replace it on
     * success, and the expand and save handlers read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last setStatus call; broadcasts read their EXTRA_STATUS from this field. It is
     * volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    // Handle queued actions in our own thread
    public Podcast683_PlaylistManager() {
        super("Podcast683_PlaylistManager");
    }

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each save or load replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing shown resets this flag, so once a cancel arrives it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelRequested;
 
    public static String getPrefsName() { 
    	return PREFS_NAME + ".";
    	}

    /**
     * Returns UNKNOWN when the key has never been written; a stored name that is no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_STATUS_KEY)) {
                return PlaylistStatus.valueOf(sp.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This and the two checks below each read the persisted status, not the instance field, so
     * they work without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus curStatus = getStatus(ctx);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus curStatus = getStatus(ctx);
        return curStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus curStatus = getStatus(ctx);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every branch of onHandleIntent ends by
        // broadcasting through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    //handles cancel requests right away, before the queued intents are processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // super.onStartCommand still queues the cancel intent, but onHandleIntent does nothing
            // for it; stopSelf ends the service once the worker finishes.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, the expander
                    // through cancel(); either flag is read back after load or expand returns.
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
        if (intent == null ) return; //nothing to do
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxHourOldMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); //default is 1 day
            Playlist pl = null;
            // A null or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if (filename != null && !"".equals(filename)) {
                pl = loadPlaylist(filename, maxHourOldMilliSecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A cancelled expander left from an earlier expand also counts here. CANCELLED_LOADING
            // overrides whatever status loadPlaylist set, even if a playlist was read.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), or
                // left LOADING if the loader was cancelled; the broadcast carries that status.
                if (pl == null) {
                    Intent bi = new Intent();
                    bi.setAction(Podcast683_PlaylistManager.BROADCAST_PLAYLIST_LOAD_FAILED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bi);
                } else {
                    if (pl != null) {
                        Intent bi = new Intent();
                        bi.setAction(Podcast683_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Podcast683_PlaylistManager.setCurrentPlaylist(pl);
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        localBroadcastManager.sendBroadcast(bi);
                    }
                }
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = null;
            Playlist curPl = getCurrentPlaylist();
            // Expansion only works on a playlist that an earlier load, expand or
            // setCurrentPlaylist left in the static field.
            if (curPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String curPlId = curPl.id;
            // resource ids of the string arrays that describe the tracks
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename forces doSave off; with a null filename and the save flag
            // true, doSave is true and savePlaylist then ends in ERROR_SAVING.
            final boolean doSave = "".equals(saveFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // Checked before any resource is read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPl.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(curPl.id, curPl.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);
                        // The expanded playlist takes its id, title, author, image, album and
                        // description from the current playlist; only the tracks come from the
                        // four arrays.
                        expander.author = curPl.author;
                        expander.imageUrl = curPl.imageUrl;
                        expander.album = curPl.album;
                        expander.description = curPl.description;
                        pl = expander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // Cancellation is checked before success, so a cancelled expander reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlId);
            } else if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion; the static field is
                // replaced with the expanded one only afterwards.
                AudioService.onPlaylistExpanded(curPl);
                if (pl != null) {
                    Intent bi = new Intent();
                    bi.setAction(Podcast683_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast683_PlaylistManager.setCurrentPlaylist(pl);
                    bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    localBroadcastManager.sendBroadcast(bi);
                }
                // Saving runs after the EXPANDED broadcast and moves the stored status on to
                // SAVING, then SAVED or ERROR_SAVING, so EXPANDED does not remain the final
                // status.
                if (doSave) {
                    savePlaylist(pl, saveFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, curPlId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; when none is set or the filename is missing,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) { 
            //actual cancelling logic executes in onStartCommand
        }
    }
    
    /**
     * Fails fast on a null playlist or a null or empty filename; otherwise writes through a new
     * loader and broadcasts either a saved event or an error.
     */
    private void savePlaylist(Playlist pl, String saveFile) {
        if (pl == null || saveFile == null || "".equals(saveFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(saveFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader here means onDestroy, which skips the loader while the
        // status is SAVING, leaves this save running.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
                loader.save(this, saveFile);
                // SAVED is recorded only when save returns without an IOException; its catch
                // records ERROR_SAVING and broadcasts the error with the filename.
                setStatus(PlaylistStatus.SAVED); 
                broadcastPlaylistSaved(saveFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING); 
                broadcastError(saveFile, null);
                return;
            }
        }
    }
    
    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; in every other case it returns null and sets a reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxHoursOldMilliSecs) {
        Playlist pl = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before the load, so the file's age is measured against when loading began,
                // not when it finished.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeDeltaMilliSecs = curTime - loader.timestamp;
                    // With a one-day maximum of 86400000 and a timestamp two days old, the delta
                    // is 172800000, so the result is STALE and null is returned; a timestamp in
                    // the future gives a negative delta and is also STALE, and a maximum of zero
                    // or less skips the check.
                    if (maxHoursOldMilliSecs > 0 && (timeDeltaMilliSecs < 0 || timeDeltaMilliSecs > maxHoursOldMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);                    
                    } else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Updates the in-memory field first, so a broadcast sent right after this call carries the new
     * status, then persists it for the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_STATUS_KEY, newStatus);
    }
    
    private void storeStatus(String key, PlaylistStatus val) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, val.name());
                // commit writes synchronously on the worker thread, so the static status checks
                // see the new value as soon as setStatus returns.
                e.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR action with the current status; filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String plId) {
        Intent bi = new Intent();
        bi.setAction(ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
        if (plId != null) bi.putExtra(EXTRA_PLAYLIST_ID, plId);
        localBroadcastManager.sendBroadcast(bi);
    }
    
    private void broadcastPlaylistSaved(String saveFile) {
        Intent bi = new Intent();
        bi.setAction(Podcast683_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, saveFile);
        localBroadcastManager.sendBroadcast(bi);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless a save is under way; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // don't interrupt a save operation
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel loading still in progress
            }
        }
        if (expander != null && (
                expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
       super.onDestroy();
    }

    private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOAD_FAILED = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev5592.app130677.Podcast683.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
        
 
    /**
     * Builds an explicit intent for this service that the caller passes to startService; the
     * filename is put in unchecked, so an empty one fails in the load handler.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlIntent = new Intent(ACTION_LOAD, null, context, Podcast683_PlaylistManager.class);
        loadPlIntent.putExtra(EXTRA_FILENAME, filename);
        //zero disables the max age check
        loadPlIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadPlIntent;
    }
}
