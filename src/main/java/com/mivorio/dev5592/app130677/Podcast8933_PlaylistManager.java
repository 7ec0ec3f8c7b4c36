/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps one playlist in a
 * static field shared with callers, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age, EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read the last stored status from any
 * context. Cancel requests are caught in onStartCommand on the main thread, which sets flags on
 * the loader and expander that the worker thread checks after each operation.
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

public class Podcast8933_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
     * receivers can filter on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX +  "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum age used when a LOAD intent carries
     * no max-age extra.
     */
    static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 24L * 60L * 60L * 1000L;

    private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager";
    
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expand and can be set from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and broadcastError read it on the main thread while the worker
     * thread changes it through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL request in onStartCommand; nothing here clears it during this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so that a cancel set from the main thread is seen by the worker thread that owns
     * the current load or save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent for starting playlist load operation.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The max age of 0 turns off the freshness check in loadPlaylist, so any file that reads
        // without error is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast8933_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a local file.
     * <p/>
     * This method should be called from within a worker thread. Pass in the name
     * of the local file from which to load the playlist. If maxAgeMillisecs is
     * positive and the file's data is older than that, nothing is loaded and the
     * status is set to STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the load starts, so the age is measured against the moment the
                // request began.
                final long now = System.currentTimeMillis();

                // NOTE: this call occurs synchronously on the current worker thread.
                loader.load(this, filename);

                // No status is set on cancel here; onHandleIntent sees the loader's cancelled
                // state and sets CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // Cancelled.
                }
                else if (loader.hasFailed()) {
                    // Aborted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {

                    // Load was neither cancelled nor aborted.

                    final long dateUpdated = loader.timestamp;
                    // For example, a timestamp 1,000 ms before now gives an age of 1,000.
                    long age = now - dateUpdated;

                    // A max age of 0 or less accepts any age. Otherwise the age must fall in [0,
                    // max]: with the 24-hour default, an age of 90,000,000 ms is STALE, and a
                    // timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMillisecs <= 0L || (age > -1L && age <= maxAgeMillisecs)) {
                        // Cached playlist is fresh.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Cached playlist is expired.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {

                // A missing file leaves playlist null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                // carrying NOT_FOUND.
                PlaylistStatus status = PlaylistStatus.NOT_FOUND;

                setStatus(status);
            }
            catch (IOException ioe) {

                PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

                ioe.printStackTrace();

                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Gets current status from preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusStr = settings.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // The stored text comes from status.name() in saveStatusPref. valueOf throws
                // IllegalArgumentException for any string that is not a constant name.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Gets intent action for filtering {@link android.content.Intent}s sent
     * for this class.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Sets the active playlist for this session.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the specified file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    
        // This stays false for a null playlist, a null or empty filename, or an IOException, and
        // each of these ends in ERROR_SAVING plus an error broadcast.
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader. While the status is SAVING, onDestroy leaves this
            // loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
    
                    saved = true;

                    // SAVED is stored before the broadcast, so receivers that query getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together; the preference is what the static status
     * checks read.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Broadcasts an intent that informs listeners that a playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent containing status data.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name. The filename and playlist id are
        // added only when they are non-null.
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
     * Gets current in memory playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Determines if an expand operation is in progress.
     */
    static boolean isExpanding(final ContextWrapper cw) {

        boolean expanding = false;

        expanding = (getStatus(cw) == PlaylistStatus.EXPANDING);

        return expanding;
    }

    /**
     * Determines if a load operation is in progress.
     */
    static boolean isLoading(final ContextWrapper cw) {

        boolean loading = false;

        PlaylistStatus status = getStatus(cw);

        // EXPANDING also counts as loading, because an expand builds a new in-memory playlist.
        loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return loading;
    }

    /**
     * Determines if a save operation is in progress.
     */
    static boolean isSaving(final ContextWrapper cw) {

        boolean saving = false;

        PlaylistStatus status = getStatus(cw);

        // EXPANDING also counts as saving, because an expand can end with a save.
        saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return saving;
    }

    public Podcast8933_PlaylistManager() {

        // This name labels the single worker thread on which onHandleIntent runs each intent in
        // turn.
        super("Podcast8933_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast helper depends on this field, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, the loader is left alone so a write in progress is not marked cancelled. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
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

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the 24-hour limit applies; intents from buildLoadIntent
                // pass 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TWENTY_FOUR_HOURS_IN_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation overrides the result, so currentPlaylist is not replaced. An
                    // expander left over from an earlier EXPAND on this instance also counts if it
                    // was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Podcast8933_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {

                    // This branch covers a null or empty filename; loadPlaylist is never called.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist that was loaded or set earlier; otherwise it ends at
                // ERROR_EXPANDING with no filename or id.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;

                    // Get resource ids from intent extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This checks for a cancel that arrived before any expand work started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {

                        Resources res = getResources();

                        if (res != null) {

                            // The new playlist keeps the source's id and title, and the lines
                            // below copy its description, author, image URL and link.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;

                                // The four arrays are passed in this fixed order, and build
                                // produces the playlist that replaces the source.
                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result, so a playlist that was built is
                    // thrown away.
                    boolean interrupted = false;

                    if (expander != null) {
                        if (expander.isCancelled()) {
                            // Cancelled.
                            interrupted = true;
                        }
                    }

                    if (interrupted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast8933_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {

                            // The save runs synchronously on this thread. The stored status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, so
                            // isSaving is true during the write.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again when its arguments are valid; with no current
                // playlist it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because onHandleIntent runs one intent at a time, so a queued
            // cancel would only run after the work it should stop. The intent is still passed to
            // super below, which queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) {
                    // The state field is written directly, and loadPlaylist and onHandleIntent
                    // read it afterwards through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // expander again and, unless a save is in progress, the loader.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
