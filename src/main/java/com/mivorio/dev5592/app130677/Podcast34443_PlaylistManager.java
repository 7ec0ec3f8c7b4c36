/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * loadPlaylist and savePlaylist do the file work through Playlist.PlaylistLoader, and the expand
 * branch builds a new playlist with Playlist.PlaylistExpander from string-array resources. The
 * static currentPlaylist is the hand-off point: successful loads and expansions are stored there,
 * and expand and save read their input from it. Status changes go through setStatus into
 * SharedPreferences, which the static helpers read, while onStartCommand sets cancellation flags
 * before a request reaches the queue.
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

import static com.mivorio.dev5592.app130677.PlaylistStatus.*;

/**
 * Loads, expands and saves playlists on a background thread using this IntentService.
 */
public class Podcast34443_PlaylistManager extends IntentService {

    /**
     * Prefix for action names, and through BROADCAST_BASE for broadcast names too, so
     * getActionPrefix lets receivers match both.
     */
    private static final String ACTION_BASE = "com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "com.mivorio.dev5592.app130677.PlaylistManager.";
    /**
     * These keys appear in both incoming requests and outgoing broadcasts, so senders and
     * receivers must use these same names.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * Age limit in milliseconds; the staleness test in loadPlaylist only runs when this is greater
     * than zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays passed to getStringArray; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * One preferences file is shared by the setStatus writer and the static readStatus reader.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Static, so every instance of this service and every caller in the process sees the same
     * playlist; it is replaced only when a load or an expansion broadcasts success, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save, so the main thread can cancel it by setting
     * its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and kept true for the life of this service instance, so later
     * loads report cancelled and later expansions return early.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast34443_PlaylistManager() {
        super("Podcast34443_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast carrying
     * the same filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast34443_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Set max age to 0 to indicate it's not checked
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can ask without a
     * service instance; it returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                // saveStatus stores the enum name(), so valueOf maps it back; a string that is not
                // a constant name would make valueOf throw.
                result = PlaylistStatus.valueOf(prefs.
                        getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * The three status checks each reread the preferences on every call, so they show the latest
     * setStatus commit.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saver that savePlaylist built, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // If we're loading then interrupt it
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // If we're expanding then interrupt it
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_LOAD.equals(intent.getAction())) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always sets 0, which skips the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive through the flag or through the loader state; if any of
                    // these checks shows it, the result is discarded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            Intent broadcastIntent = new Intent(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled loader leaves the status at LOADING, and it is turned into
                        // CANCELLED_LOADING here.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(intent.getAction())) {
                setStatus(EXPANDING);

                // Read once, so a concurrent setCurrentPlaylist does not change the input partway
                // through.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id;
                    int tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag; a null filename with the
                    // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Checked before any resource work, so a cancel that arrived earlier costs
                    // nothing.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it mid-expansion; the same id is passed for
                            // both arguments.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.id);
                            if (expander != null) {
                                String[] tracks = res.getStringArray(tracksRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                // Local copy keeps this expansion's expander in hand even if the
                                // field is reassigned.
                                Playlist.PlaylistExpander activeExpander = expander;
                                activeExpander.name = inputPlaylist.title;
                                activeExpander.imageUrl = inputPlaylist.imageUrl;
                                activeExpander.genre = inputPlaylist.genre;
                                activeExpander.album = inputPlaylist.album;
                                playlist = activeExpander
                                        .expand(tracks, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, so a cancelled expansion is
                    // never broadcast or saved.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(EXPANDED);
                            // AudioService gets the expanded playlist, and it gets it before
                            // receivers hear of the expansion.
                            AudioService.onPlaylistExpanded(inputPlaylist);
                            broadcastPlaylistExpanded(playlist);

                            // Saving runs in this same request, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    } else {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set yet, so there is nothing to
                    // expand.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intent.getAction())) {
                setStatus(SAVING);
                // Saves whatever playlist is current; the intent supplies only the filename.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service so onDestroy runs and repeats the cancellation for anything
                // pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, id);
    }

    /**
     * Returns the playlist only when the loader succeeded and the data is fresh enough; every
     * other path returns null with the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and null is returned as STALE; a timestamp later
                    // than now gives a negative age, which also counts as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // The playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.readPlaylist(this);
                    setStatus(FRESH);
                    // AudioService is told before the caller broadcasts the load.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Each rejected input gives an ERROR_SAVING broadcast instead of an exception.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The only place status changes; it updates both the field read by broadcasts and the
     * preferences read by the static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers must call setStatus before calling this; filename and
        // id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }
}
