/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast. Each step records its progress through
 * setStatus, which keeps the value in memory and also writes it to shared preferences, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can query it from any context.
 * The static currentPlaylist links the requests: a successful LOAD or EXPAND replaces it, and
 * EXPAND and SAVE read it, so either a load or setCurrentPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread and sets flags that the worker checks between
 * steps.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Podcast39468_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file; saveStatus writes to it and readStatus reads from it,
     * so both must use the same name.
     */
    private static final String PlaylistManager_UniqueName = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager";
    /**
     * Every action and broadcast constant below begins with this prefix; the extra keys do not.
     */
    private static final String PlaylistManager_Action_Prefix = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.";
    private static final String PlaylistManager_Status_Key = "STATUS";

    private static final String PlaylistManager_Action_LOAD = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_Action_EXPAND = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_Action_SAVE = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_Action_CANCEL = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.action.CANCEL";

    /**
     * The FILENAME key is used both in incoming request intents and in outgoing broadcasts.
     */
    private static final String PlaylistManager_Extra_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent stores 0 here, which turns off the age check in loadPlaylist; if the extra
     * is absent, onHandleIntent defaults to one day.
     */
    private static final String PlaylistManager_Extra_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_Extra_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_Extra_PlayListId = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_Extra_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_Extra_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_Extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_Extra_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_Extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PlaylistManager_Broadcast_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_Broadcast_ERROR = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistManager_Broadcast_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_Broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_Broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast39468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives any one service instance; LOAD, EXPAND and setCurrentPlaylist write
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, it is never reset for this instance, so later LOAD and EXPAND requests
     * on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast39468_PlaylistManager() {
        // The name passed to the superclass becomes the worker thread's name.
        super("Podcast39468_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(PlaylistManager_Action_LOAD, null, context, Podcast39468_PlaylistManager.class);
        i.putExtra(PlaylistManager_Extra_FILENAME, playlistFilename);
        i.putExtra(PlaylistManager_Extra_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only if the loader finished without being cancelled or failing and its
     * timestamp lies within the age limit; every other path returns null with the status set. A
     * cancelled loader that did not fail leaves the status as LOADING, and onHandleIntent then
     * detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The current time is taken before the load starts, so the time spent loading is
                // not counted in the age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed() ) {
                    long age = now - fileTask.timestamp;
                    // For example, with a one-day limit of 86400000 and a timestamp 90000000 ms
                    // old, the age exceeds the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age, which is also
                    // treated as stale unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || ( (age >= 0) && (age <= maxAgeMillisecs) )) {
                        p = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PlaylistManager_UniqueName, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PlaylistManager_Status_Key)) {
            status = PlaylistStatus.valueOf(sp.getString(PlaylistManager_Status_Key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PlaylistManager_Action_Prefix;
    }

    /**
     * Lets callers supply the playlist used by later EXPAND or SAVE requests without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. On success the status is set to SAVED before the saved
     * broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean good = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            good = false;
        }
        if (good) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask means a CANCEL arriving during the save marks this loader as
            // cancelled.
            fileTask = new Playlist.PlaylistLoader(playlist);
        }
        if (good && fileTask != null) {
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved.
                broadcastPlaylistSaved(filename);
                good = true;
            } catch (IOException ie) {
                ie.printStackTrace();
                good = false;
            }
        }
        if (!good) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory status is used for onDestroy and for broadcast extras; the persisted copy is
     * what the static status helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist status in the shared preferences so readStatus() can see it.
        saveStatus(PlaylistManager_Status_Key, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PlaylistManager_Broadcast_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManager_Extra_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PlaylistManager_UniqueName, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so setStatus must run before this call for
     * receivers to learn which kind of error occurred. Null filename or id extras are simply left
     * out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(PlaylistManager_Broadcast_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManager_Extra_STATUS, status.name());
        if (filename != null) {
            i.putExtra(PlaylistManager_Extra_FILENAME, filename);
        }
        // Broadcast playlist identifier to identify the current playlist.
        if (playlistId != null) {
            i.putExtra(PlaylistManager_Extra_PlayListId, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent only runs after onCreate, so the broadcast calls always find this manager
        // set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (PlaylistManager_Action_CANCEL.equals(action)) {
                // Mark this service as cancelled.
                cancelled = true;
                // Cancel the PlaylistLoader.
                if (fileTask != null) {
                    // The loader is cancelled by setting its state field directly, whereas the
                    // expander is cancelled through its cancel method.
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the PlaylistExpander.
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stop this service.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is passed on to the superclass, which queues it for
        // onHandleIntent; there a CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do NOT cancel the PlaylistLoader while saving (status is PlaylistStatus.SAVING).
        if (status != PlaylistStatus.SAVING) {
            // Cancel the PlaylistLoader if it is still working.
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the PlaylistExpander if it is still working.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager_Action_LOAD.equals(action)) {
                // Mark this service as "Loading".
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(PlaylistManager_Extra_FILENAME);
                // The default of 86400000 ms equals 24 × 60 × 60 × 1000, which is one day.
                final long maxAgeMillis = intent.getLongExtra(PlaylistManager_Extra_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                boolean good = true;
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    good = false;
                }
                if (good) {
                    p = loadPlaylist(playlistFileName, maxAgeMillis);
                }
                // Cancellation is detected through the service flag, the loader, or an expander
                // left over from an earlier EXPAND request.
                if (good && (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    good = false;
                }
                // There are three outcomes: an error broadcast (bad name or cancelled), a loaded
                // broadcast carrying the playlist id, or a not-loaded broadcast whose status is
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (!good) {
                    broadcastError(playlistFileName, null);
                    return;
                } else if (p != null) {
                    // Broadcast that the playlist was loaded.
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(PlaylistManager_Broadcast_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds.
                        currentPlaylist = p;
                        i.putExtra(PlaylistManager_Extra_FILENAME, playlistFileName);
                        // Broadcast playlist identifier to identify the current
                        // playlist.
                        i.putExtra(PlaylistManager_Extra_PlayListId, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    Intent i = new Intent();
                    i.setAction(PlaylistManager_Broadcast_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(PlaylistManager_Extra_STATUS, status.name());
                    i.putExtra(PlaylistManager_Extra_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            } else if (PlaylistManager_Action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // The static field is read once, so the rest of this branch works on a single
                // snapshot.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray throws unless all four ids are supplied.
                    final int filesResId = intent.getIntExtra(PlaylistManager_Extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager_Extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager_Extra_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(PlaylistManager_Extra_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(PlaylistManager_Extra_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(PlaylistManager_Extra_SAVE_AFTER_EXPANDING, false);
                    }
                    // A pending cancel is checked before any resource work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descr = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                // The metadata is copied from the source playlist so the expanded
                                // playlist keeps the same author, image, album and genre.
                                expandTask.author = playlistToExpand.author;
                                expandTask.imageUrl = playlistToExpand.imageUrl;
                                expandTask.album = playlistToExpand.album;
                                expandTask.genre = playlistToExpand.genre;
                                p = expandTask.expand(files, titles, descr, types).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expanding, because CANCEL may arrive on
                    // the main thread while expand is running.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding, while
                        // currentPlaylist is set below to the newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // Broadcast that the playlist was expanded.
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(PlaylistManager_Broadcast_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            // Broadcast playlist identifier to identify the current playlist.
                            i.putExtra(PlaylistManager_Extra_PlayListId, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save happens after the expanded broadcast, so the status moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, fileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // EXPAND with no current playlist fails immediately, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (PlaylistManager_Action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set, this is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(PlaylistManager_Extra_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (PlaylistManager_Action_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
