/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The current playlist lives in a static field: loading
 * and expanding replace it, saving reads it, and other code reaches it through getPlaylist and
 * setPlaylist. Every state change goes through setStatus, which keeps a volatile copy for this
 * instance and commits the name to shared preferences, so the static readStatus helpers can answer
 * from any component. A cancel intent is caught on the main thread in onStartCommand, which flags
 * the running loader or expander and stops the service, while onHandleIntent checks those flags
 * after its work.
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

public class Podcast39128_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names; getPrefix hands it to code outside this class.
     */
    private final static String PREFIX = "com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager.";

    /**
     * Preferences file that holds only the STATUS key in the shown code.
     */
    private final static String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast39128.PlaylistManager";

    private final static String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

    private final static String STATUS = "STATUS";

    /**
     * Shared by every instance in the process; onHandleIntent replaces it only after a successful
     * load or expand, and does so before the matching broadcast is sent.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent loader or saver, kept so that a cancel intent or onDestroy can reach it
     * while it works.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
        + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
        + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_NOT_LOADED = PREFIX
        + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

    public Podcast39128_PlaylistManager() {
        super("Podcast39128_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a readable file of any age loads
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context,
            Podcast39128_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. A cancelled loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // file's age.
                long now = System.currentTimeMillis();

                storage.load(this, fileName);

                if (!storage.isCancelled() && !storage.hasFailed()) {

                    long fileAge = now - storage.timestamp;

                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAge
                    // 5,000 the file is STALE, with maxAge 0 it is FRESH. A timestamp in the
                    // future gives a negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        pl = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Returns UNKNOWN until a status has been committed. putStatus stores the enum name, which
     * valueOf turns back into the constant; a name that matches no constant would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != sp && sp.contains(STATUS)) {
            String listStatus = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(listStatus);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        Podcast39128_PlaylistManager.playlist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A save requested before any playlist was loaded or set reaches this branch with a null
        // playlist.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Storing the saver in storage lets onDestroy see it, and the SAVING status set just
            // above keeps onDestroy from cancelling it.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The commit in putStatus is synchronous, so readStatus sees the new value once this returns.
     * broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        // LocalBroadcastManager matches with IntentFilter rules, so a receiver's filter must list
        // the default category for this intent to reach it.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != sp) {
            SharedPreferences.Editor edit = sp.edit();

            if (null != edit) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra is always present; the file name and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (null != fileName) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }

        if (null != id) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(i);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
        // rely on this being set.
        broadcaster = LocalBroadcastManager
            .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save that may be in progress.
        if ((status != PlaylistStatus.SAVING)
            && storage != null && (storage.isPending() || storage.isRunning())) {
            // The loader is cancelled by setting its state directly, the expander through
            // cancel(); only pending or running ones are touched.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so even a bad intent
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The int default is widened to long for getLongExtra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if (null != fileName && !"".equals(fileName)) {
                    Playlist pl = loadPlaylist(fileName, maxAge);

                    // Any cancellation flag seen after loading overrides the load result, and the
                    // status becomes CANCELLED_LOADING.
                    if (!cancelled
                        && (storage == null || !storage.isCancelled())
                        && (expander == null || !expander.isCancelled())) {

                        if (pl != null) {
                            if (pl != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so a receiver that calls
                                // getPlaylist gets the new playlist.
                                playlist = pl;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once here; without an earlier load or setPlaylist it
                // is null, and the request ends in ERROR_EXPANDING with no id.
                Playlist origPl = playlist;

                if (origPl != null) {
                    Playlist pl = null;
                    String id = origPl.id;

                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id with no resource, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING; an empty name skips the save.
                    boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before the expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPl.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(origPl.id,
                                origPl.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                                String[] typeStrings = resources
                                    .getStringArray(trackTypesResId);
                                // The id and title go to the constructor and these four fields are
                                // copied, so the expander carries the original's metadata
                                // alongside the resource arrays.
                                expander.author = origPl.author;
                                expander.imageUrl = origPl.imageUrl;
                                expander.description = origPl.description;
                                expander.link = origPl.link;
                                pl = expander.expand(files, titles, descriptions, typeStrings).build();
                            }
                        }
                    }

                    // In case the expander was told to stop
                    // at the last minute.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (pl != null) {
                        // EXPANDED is committed before AudioService is told and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the static field is
                        // replaced.
                        AudioService.onPlaylistExpanded(origPl);

                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = pl;
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            // The save sets its own SAVING, then SAVED or ERROR_SAVING, status and
                            // sends its own broadcast after PLAYLIST_EXPANDED, so the last
                            // committed status is a save status.
                            savePlaylist(pl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds when this intent is handled, which may be
                // a playlist set by an earlier load or expand.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
        // only see the cancel after the queued work before it finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // that is still pending or running.
            stopSelf();
        }

        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
