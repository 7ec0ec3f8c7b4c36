/*
 * Runs playlist load, expand and save requests as a background service, one intent at a time on
 * the worker thread that IntentService provides, while cancel requests are handled at once in
 * onStartCommand. A load reads a stored playlist and checks its age; on success the result becomes
 * the shared static cached playlist. Expand and save both start from that cached playlist, so a
 * load or setCachedPlaylist must come first. Every status change is kept in a field and also
 * written to shared preferences, which lets the static query methods report progress. Each outcome
 * is sent as a local broadcast.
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
 * Each request goes through onStartCommand on the main thread before being queued for
 * onHandleIntent, so cancel flags and the loader and expander fields are touched from both
 * threads.
 */
public class Podcast33024_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.mivorio.dev5592.app130677.";

    /**
     * Used as the prefix for both the action names and the broadcast names, so listeners can match
     * on the value returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_PREFIX
            + "Podcast33024.PlaylistManager.";

    private static final String BROADCAST_PREFIX = "broadcast.";

    private static final String EXTRA_PREFIX = "PlaylistManager.extra.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + EXTRA_PREFIX
            + "FILENAME";

    private static final String EXTRA_STATUS = PACKAGE_PREFIX + EXTRA_PREFIX
            + "STATUS";

    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX
            + EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX
            + EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX
            + EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX
            + EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX
            + EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX
            + EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX
            + EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives any single service instance. It is set by sendLoaded,
     * broadcastExpanded and setCachedPlaylist, and read by the expand and save paths.
     */
    private static Playlist CACHED_PLAYLIST;

    private LocalBroadcastManager broadcastManager;

    /**
     * Used only when a load intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PLAYLIST_LOADER_PREFS_FILE = PACKAGE_PREFIX
            + "Podcast33024.PlaylistManager";

    private static final String PLAYLIST_LOADER_PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because onDestroy and broadcastError read it, and the main thread and the worker
     * thread can both reach it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save call, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    public Podcast33024_PlaylistManager() {
        super("Podcast33024_PlaylistManager");

    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as accepting a stored playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast33024_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load fails, is cancelled, is stale, is missing or hits an I/O error.
     * Status is only changed for stale, fresh, failed, not-found and I/O-error outcomes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader is created on every call, so cancellation state from an earlier request
        // does not carry over.
        this.storage = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (this.storage != null) {
            try {
                // The time is taken before loading, so time spent in load does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();

                this.storage.load(this, filename);

                if (!this.storage.isCancelled()) {
                    if (this.storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    } else {
                        // Example: timestamp 1000 and now 5000 give an age of 4000, which is
                        // within 86400000 and so counts as fresh. A timestamp later than now gives
                        // a negative age, which is treated as stale unless maxAgeMillis is 0 or
                        // less.
                        long age = now - this.storage.timestamp;

                        if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
                            result = this.storage.readPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than a service instance's field, so callers outside the
     * service see the last written state. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context
                .getSharedPreferences(PLAYLIST_LOADER_PREFS_FILE,
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences
                    .contains(PLAYLIST_LOADER_PREFS_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(
                        PLAYLIST_LOADER_PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers outside the service supply the playlist that later expand and save requests
     * work on.
     */
    static void setCachedPlaylist(Playlist playlist) {
        CACHED_PLAYLIST = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast. An IOException from save leads to the same result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean bSaved = false;

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            this.storage = new Playlist.PlaylistLoader(playlist);

            if (this.storage != null) {
                try {
                    this.storage.save(this, filename);

                    bSaved = true;

                    // The status is set before the broadcast, so a receiver that calls readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!bSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        putStatus(PLAYLIST_LOADER_PREFS_STATUS_KEY, newStatus);
    }

    //////////////////////////////////////////////////
    // Broadcast intents

    /**
     * Broadcast an intent to indicate that the requested Playlist has been
     * saved to storage
     *
     * @param filename The filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes synchronously, so the new value is on disk before the next step in
     * the handler runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_LOADER_PREFS_FILE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status first. Either
     * identifier may be null and is then left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCachedPlaylist() {
        return CACHED_PLAYLIST;

    }

    /**
     * Like the other query methods, this relies on the persisted status and needs no running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.storage != null)
                    && (this.storage.isPending() || this.storage.isRunning())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null)
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // LOADING is persisted before the filename is checked, so isLoading reports true
                // even for a request that fails right away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra falls back to 24 hours, while buildLoadIntent sends 0 to disable
                // the age check.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first and takes precedence over any result
                    // loadPlaylist returned.
                    if ((this.cancelled)
                            || (this.storage != null && this.storage.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            sendLoaded(filename, playlist);
                        } else {
                            // The status set inside loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) goes out with this broadcast. A cancelled loader or a
                            // null loader leaves the status at LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean error = false;

                final Playlist playlist = getCachedPlaylist();

                String playlistId = null;

                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id must name a string-array resource, and 0 is used when the extra is
                    // absent.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename does not equal "", so with the flag set save is true, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the cached playlist's id and title. The
                            // other metadata is copied onto it below, so the expanded playlist
                            // keeps the author, image, description and link.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);

                                final String[] titles = res.getStringArray(titlesResId);

                                final String[] descriptions = res.getStringArray(descriptionsResId);

                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                this.expander.link = playlist.link;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel sent during expand ends here rather than in the error branch, even
                    // if expand returned a result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the cached playlist as it was before expansion, while the
                        // broadcast and the cache get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }

                        // The save happens after the expanded broadcast, so listeners hear
                        // EXPANDED before SAVED or a save error.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        error = true;
                    }
                } else {
                    // With no cached playlist, playlistId stays null, so the error broadcast
                    // carries no id.
                    error = true;
                }

                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then performs its own checks on the playlist
                // and filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCachedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so the running loader or expander is stopped at once instead of waiting in the
            // queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, so it is queued, and onHandleIntent
        // then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The cache is replaced before listeners are notified, so a receiver can read the new playlist
     * through getCachedPlaylist.
     */
    private void sendLoaded(String filename, Playlist playlist) {
        // Overwrite the cached playlist
        CACHED_PLAYLIST = playlist;

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends whichever status loadPlaylist left behind, so receivers can tell a stale playlist
        // from a missing one.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent to indicate that the expansion task has finished
     *
     * @param playlist The Playlist that has been expanded
     */
    private void broadcastExpanded(Playlist playlist) {
        // When the playlist is null, neither the cache nor any listener changes.
        if (playlist != null) {
            // Overwrite the cached playlist with the expanded version
            CACHED_PLAYLIST = playlist;

            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }
}
