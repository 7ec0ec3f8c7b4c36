/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: loading a saved
 * playlist from a file, expanding the loaded playlist from four string-array resources, and saving
 * it back to a file. Each step writes its PlaylistStatus both to a field and to SharedPreferences,
 * so other components can poll it through the static readers without a service reference. Results
 * go out as in-process local broadcasts. The playlist that was loaded or expanded is kept in a
 * static field that outlives the service instance, and the SAVE action and the next EXPAND read
 * it. A CANCEL intent is handled in onStartCommand on the calling thread, so it can flag a job
 * that is still running.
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

public class Podcast12001_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the broadcast action strings, which receivers match exactly;
     * BROADCAST_EXTRA_PREFIX below is a separate string used for extras.
     */
    static final String ActionPrefix = "com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.";

    static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ActionPrefix + "broadcast.ERROR";
    /**
     * A max age of 0 turns the freshness check off in loadPlaylist, because that check only
     * applies when the age limit is above zero.
     */
    static final long LOAD_MAX_AGE_NOT_SET = 0L;
    /**
     * Used when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours, so a file stamped
     * 90,000,000 ms ago is reported STALE.
     */
    static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    static final String INTENT_ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.action.";
    static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

    static final String BROADCAST_EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";

    static final String STR_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    static final String STR_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";
    static final String INT_EXTRA_RES_ID_FILES = BROADCAST_EXTRA_PREFIX + "FILES_RES_ID";
    static final String INT_EXTRA_RES_ID_TITLES = BROADCAST_EXTRA_PREFIX + "TITLES_RES_ID";
    static final String INT_EXTRA_RES_ID_DESCRIPTIONS = BROADCAST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String INT_EXTRA_RES_ID_TRACK_TYPES = BROADCAST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String BOOL_EXTRA_SAVE_AFTER = BROADCAST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String LONG_EXTRA_MAX_AGE_MILLIS = BROADCAST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String SHARED_PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager";

    static final String STR_SHARED_PREF_STATUS = "STATUS";

    /**
     * Static so the playlist stays reachable after this IntentService stops and is destroyed. It
     * is replaced just before the loaded and expanded broadcasts are sent, so receivers that call
     * getLoadedPlaylist see the new one.
     */
    private static Playlist mLoadedPlaylist = null;

    private LocalBroadcastManager mBroadcastMgr;
    /**
     * Kept in memory for onDestroy and the broadcast extras, and mirrored to SharedPreferences
     * through setStatus.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean mCancelled;

    public static String getActionPrefix() {
        return ActionPrefix;
    }

    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast12001_PlaylistManager.mLoadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
     * written by saveStatus back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STR_SHARED_PREF_STATUS)) {
                String statusName = sharedPrefs.getString(STR_SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String
            fileName){
        // The explicit component targets this service, and the action picks the LOAD branch in
        // onHandleIntent.
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Podcast12001_PlaylistManager.class);
        intent.putExtra(Podcast12001_PlaylistManager.STR_EXTRA_FILENAME,
                fileName);
        // Passes 0 on purpose: with it, the load accepts the file however old its timestamp is,
        // instead of falling back to the one-day default.
        intent.putExtra(Podcast12001_PlaylistManager.LONG_EXTRA_MAX_AGE_MILLIS,
                Podcast12001_PlaylistManager.LOAD_MAX_AGE_NOT_SET);
        return intent;
    }

    public Podcast12001_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast12001_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method uses this manager.
        mBroadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null or empty filename fails at once with ERROR_LOADING. Otherwise loadPlaylist
            // sets the outcome status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and returns the
            // playlist only when it is FRESH.
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist newLoadedPlaylist = null;
                String filename = intent.getStringExtra(STR_EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(LONG_EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    newLoadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, because a CANCEL may arrive while the load runs. A
                // cancelled load replaces whatever status loadPlaylist left with
                // CANCELLED_LOADING.
                if (mCancelled
                        || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
                        || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newLoadedPlaylist != null) {
                    // Inform that the playlist has finished loading
                    broadcastPlaylistLoaded(filename, newLoadedPlaylist);
                } else {
                    // Inform that the playlist was not loaded
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newLoadedPlaylist = null;
                // Copied to a local so the whole expansion works on a single snapshot of the
                // shared static playlist.
                Playlist loadedPlaylist = mLoadedPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    // All four ids must name string-array resources. An absent extra reads as 0,
                    // and 0 is not a valid resource id for getStringArray.
                    filesResId = intent.getIntExtra(INT_EXTRA_RES_ID_FILES, 0);
                    titlesResId = intent.getIntExtra(INT_EXTRA_RES_ID_TITLES, 0);
                    descriptionsResId = intent.getIntExtra(INT_EXTRA_RES_ID_DESCRIPTIONS, 0);
                    trackTypesResId = intent.getIntExtra(INT_EXTRA_RES_ID_TRACK_TYPES, 0);
                    filename = intent.getStringExtra(STR_EXTRA_FILENAME);
                    // Saving follows only when the caller asked for it and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(BOOL_EXTRA_SAVE_AFTER, false);
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the current playlist's id and title, and
                            // its metadata fields are copied over below. Only the track arrays
                            // come from the resources.
                            mPlaylistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.title);
                            if (mPlaylistExpander != null) {
                                String[] filelist = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                mPlaylistExpander.author = loadedPlaylist.author;
                                mPlaylistExpander.description = loadedPlaylist.description;
                                mPlaylistExpander.imageUrl = loadedPlaylist.imageUrl;
                                mPlaylistExpander.link = loadedPlaylist.link;
                                newLoadedPlaylist = mPlaylistExpander.expand(filelist, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancelled state takes priority over a built result, so a
                    // CANCEL that lands during expand() is reported as CANCELLED_EXPANDING.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newLoadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist to AudioService
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // Inform that the playlist has finished expanding
                        broadcastPlaylistExpanded(newLoadedPlaylist);
                        // The save runs only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(newLoadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(STR_EXTRA_FILENAME);
                // Saves the static playlist. When none is loaded or no filename is given,
                // savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(mLoadedPlaylist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // can reach a job the worker thread is still running. The CANCEL intent itself is
            // still queued by the super call and does nothing in onHandleIntent.
            if (INTENT_ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Asks the service to stop, so onDestroy also cancels any loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, while a loader that is still loading is marked cancelled.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistLoader != null
                    && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mPlaylistExpander != null
                && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename,
           long maxAgeMilliSecs) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before the load starts, so the time the load itself takes is
                // not counted in the playlist's age.
                long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                if (!mPlaylistLoader.isCancelled()) {
                    if (!mPlaylistLoader.hasFailed()) {
                        // Check if the loaded playlist is not too old
                        long age = now - mPlaylistLoader.timestamp;
                        // A timestamp in the future (negative age) is also treated as stale. For a
                        // stale file the playlist is not read, so null is returned and the caller
                        // broadcasts PLAYLIST_NOT_LOADED.
                        if (maxAgeMilliSecs > 0
                                && (age < 0 || age > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = mPlaylistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is given the playlist before the loaded broadcast is
                            // sent.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping this playlist, so onDestroy checks the
            // save's loader while the status is SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared failure path below. Any other way out, such
                    // as a null playlist, a null or empty filename, or an IOException, ends in
                    // ERROR_SAVING and an error broadcast.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so a receiver can tell failures from cancellations, for example
        // ERROR_LOADING from CANCELLED_LOADING, since both use the same action.
        intent.putExtra(BROADCAST_EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(STR_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(STR_EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastMgr.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver reacting to the broadcast can fetch the playlist
            // through getLoadedPlaylist.
            mLoadedPlaylist = playlist;
            intent.putExtra(STR_EXTRA_FILENAME, filename);
            intent.putExtra(STR_EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastMgr.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(BROADCAST_EXTRA_STATUS, mStatus.name());
        intent.putExtra(STR_EXTRA_FILENAME, filename);
        mBroadcastMgr.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stores the expanded playlist, which replaces the one read at the start of the EXPAND
            // branch.
            mLoadedPlaylist = playlist;
            intent.putExtra(STR_EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastMgr.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STR_EXTRA_FILENAME, filename);
        mBroadcastMgr.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that later broadcasts read the same status that is
        // persisted.
        mStatus = status;
        saveStatus(STR_SHARED_PREF_STATUS, mStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the next broadcast goes out.
                sharedPrefsEditor.commit();
            }
        }
    }
}
