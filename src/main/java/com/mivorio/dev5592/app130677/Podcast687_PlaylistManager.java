/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist file, checks its
 * age and, on success, stores it in the static current playlist that expand and save then work on.
 * Expanding builds a new playlist from four string-array resources and can save the result
 * straight away. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can check progress from any ContextWrapper. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander through the volatile fields and stops the service.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast687_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = ACTION_PLAYLIST_MANAGER_PREFIX +
            "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX +
            "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX +
            "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_PREFIX +
            "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_PREFIX +
            "PLAYLIST_SAVED";

    /**
     * Sent for cancelled loads or expansions, a missing load filename, a failed expansion and a
     * failed save; EXTRA_STATUS tells receivers which one.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }

    // intent params
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Read only for ACTION_EXPAND, where it saves the expanded playlist to EXTRA_FILENAME once it
     * is built.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // preferences
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager";

    /**
     * Key under which setStatus stores the status name in the preferences file above; readStatus
     * reads the same key.
     */
    private static final String STATUS = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it for EXTRA_STATUS, so
     * callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy set its state to
     * CANCELLED on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once a cancel intent sets this, it is never cleared in this instance, so later loads and
     * expansions handled by it report a cancellation; saves do not check it.
     */
    private volatile boolean cancelled;

    // Localized broadcast manager
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    // Keep the current playlist in memory across all instances of this service
    private static Playlist currentPlaylist;

    public Podcast687_PlaylistManager() {
        super("Podcast687_PlaylistManager");
    }

    // Use to create an intent to load a playlist; a max age of 0 disables the staleness check
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast687_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The 24-hour default in onHandleIntent applies only to load intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the read finished and the saved copy is fresh enough, otherwise
     * null. A cancelled read leaves the status the caller set. STALE, NOT_FOUND and
     * ERROR_LOADING record the other outcomes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a cancel arriving on the main thread can
        // reach this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the read, so the read's own duration does not
                // count toward the file's age.
                long nowms = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loaderCompleted = (!loader.isCancelled() && !loader.hasFailed());
                if (loaderCompleted) {
                    long ageMillis = nowms - loader.timestamp;
                    // With a max age of 86,400,000 and a timestamp one hour old, age is 3,600,000
                    // and the copy is fresh; a timestamp in the future gives a negative age and
                    // counts as stale unless the max age is 0 or less.
                    boolean isFresh = (maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis);
                    if (isFresh) {
                        // The playlist is read only for fresh copies, and AudioService is told
                        // about it before the caller broadcasts.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    // cancel any loading or expanding still in progress
    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader that savePlaylist created for writing,
        // so it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intents are handled on the worker thread one at a time in arrival order, so a load queued
     * before an expand finishes before the expand starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This works out to 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips the read and is reported as ERROR_LOADING through
                // the error broadcast rather than PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that lands after a
                    // successful read still wins and the playlist does not become current.
                    boolean serviceStopped = cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled());
                    if (serviceStopped) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a loaded playlist replaces the shared current playlist; failed or
                        // cancelled loads keep the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcast.sendBroadcast(broadcastIntent);
                    } else { // error loading playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcast.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works from a single playlist even
                // if setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist = Podcast687_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    boolean saveOnCompletion = false;
                    String currentPlaylistId = currentPlaylist.id;
                    // Resource ids default to 0 when absent, so the sender must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion starts returns early, without
                    // creating an expander.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so the main thread can cancel it; metadata is
                            // copied from the current playlist, then the four arrays are expanded
                            // into a new playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                if (expandedPlaylist != null) {
                                    saveOnCompletion = saveAfterExpanding;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancelled expander takes priority over any built result, so a cancelled
                    // run never replaces the current playlist and never saves.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the expanded playlist becomes the current playlist
                            Podcast687_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcast.sendBroadcast(broadcastIntent);
                        }
                        // The save happens only after the expanded broadcast has gone out, and it
                        // sends its own SAVED or error broadcast.
                        if (saveOnCompletion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever playlist is current at this moment; with none loaded,
                // savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = Podcast687_PlaylistManager.currentPlaylist;

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; onStartCommand does the work
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checking for ACTION_CANCEL from onStartCommand means we don't
        // have to wait for other actions already queued up to complete
        // before we can process the cancellation.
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
                // stopSelf leads to onDestroy; super.onStartCommand below still queues the cancel
                // intent, and onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader that does the write. Success sets SAVED and sends
     * PLAYLIST_SAVED, while a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSucceeded = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveSucceeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveSucceeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so broadcasts and the static query methods
     * report the same step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands at the time of the call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { // filename will be null if error occurred during expanding
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf would throw IllegalArgumentException on a
     * string that is not a constant name, and writeStatus stores only names.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Static, so the playlist outlives any single service instance for as long as the process
     * runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than a live field, so they report the last
     * recorded step even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    // return true if playlist has status LOADING or EXPANDING at the time the function is called
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // return true if playlist has status SAVING or EXPANDING at the time the function is called
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
