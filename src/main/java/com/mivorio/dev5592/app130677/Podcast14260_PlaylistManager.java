/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a saved
 * playlist file, extending the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each step sets a PlaylistStatus that is kept in a field and also
 * written to private shared preferences, so the static is... helpers can read it without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is held in a static field that expansion and saving read. A
 * CANCEL intent is acted on as it arrives, in onStartCommand, by flagging the running loader or
 * expander.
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

/**
 * IntentService for handling loading, expanding and caching of playlists.
 */
public class Podcast14260_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

    /**
     * Name of the shared preferences file that holds the last status under STATUS_KEY; readStatus
     * and putStatus both use it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Age limit for ACTION_LOAD in milliseconds; zero or less accepts a file of any age, and when
     * the extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Last playlist loaded or expanded here; ACTION_EXPAND builds on it and ACTION_SAVE writes it.
     * Being static, it outlives each service instance.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a CANCEL intent on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile, like the loader, expander and status fields below.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load and each save, so onStartCommand and onDestroy can cancel whichever
     * one is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Podcast14260_PlaylistManager() {
        super("Podcast14260_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist file named fileName, regardless of its age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast14260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the age check in loadPlaylist, so the file is read however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status from shared preferences, not the service field, so these checks work from
     * any context without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus statusValue = readStatus(cw);
        return (statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus statusValue = readStatus(cw);
        return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus statusValue = readStatus(cw);
        return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the file loads and is young enough; otherwise returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so the file's age is measured from when the request began.
                long before = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    // A cancelled load returns null without setting a status; onHandleIntent then
                    // sees the cancel flag and sets CANCELLED_LOADING.
                    return p;
                }
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return p;
                }
                long loaded = this.loader.timestamp;
                // Age of the saved file: with before 1,000,000 and timestamp 900,000, diff is
                // 100,000 ms, well within the one-day default of 86,400,000, so the file is read.
                // A negative diff means a timestamp later than now and also counts as stale.
                long diff = before - loaded;
                if ((maxAgeMillisecs > 0) && (diff < 0 || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the broadcast; currentPlaylist itself is only
                    // set later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(p);
                }
                return p;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    @Override
	public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; otherwise a pending or
        // running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default when the extra is missing: 24 hours, 86,400,000 ms.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel flag wins over the load result, even if a playlist was read; the error
            // broadcast then carries CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(broadcast);
            } else {
                broadcastPlaylistLoaded(p, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist; without one there is nothing to extend,
            // so the request ends with ERROR_EXPANDING.
            Playlist prevPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String basePlaylistId = "";
            if (prevPlaylist != null) {
                basePlaylistId = prevPlaylist.id;
            } else {
                // error!
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean alwaysSave = false;
            // Saving after expansion is requested only when a filename is given; a null filename
            // still reads the flag, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                alwaysSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancel that arrived before this point stops the request before any resources are
            // read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            } else if (prevPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The expander takes the base playlist's id and title and copies its author,
                    // image, description and link, so the expanded playlist keeps them.
                    this.builder = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
                    if (this.builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        builder.author = prevPlaylist.author;
                        builder.imageUrl = prevPlaylist.imageUrl;
                        builder.description = prevPlaylist.description;
                        builder.link = prevPlaylist.link;
                        expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancel is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.builder != null && this.builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the base playlist here; currentPlaylist switches to the
                // expanded one inside broadcastPlaylistExpanded right after.
                AudioService.onPlaylistExpanded(prevPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (alwaysSave) {
                    // Saving runs within the same request, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(Podcast14260_PlaylistManager.currentPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast14260_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                Podcast14260_PlaylistManager.this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * filename and playlistId are added only when non-null; the status name tells receivers which
     * step failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the field for this instance's broadcasts and persists the value so readStatus can see
     * it from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored PlaylistStatus name
     * written by putStatus is turned back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String valueString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(valueString);
        }
        return statusValue;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing; keeping it in the field lets
        // onStartCommand mark it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
			e.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void putStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows setStatus is sent.
                editor.commit();
            }
        }
    }

}
