/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands it with
 * track data from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can poll it through the static helpers. The static loadedPlaylist links the
 * steps: a successful load stores it, expand reads it and replaces it with the expanded copy, and
 * save writes whatever it holds, so expand and save need a prior load or setLoadedPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker thread is still busy.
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
 * IntentService handles queued intents one at a time, so each status change belongs to the request
 * currently in onHandleIntent, apart from the cancel path in onStartCommand.
 */
public class Podcast34505_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string getActionPrefix returns; the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and the result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only the KEY_STATUS entry, stored as the enum constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these and the main thread reads and cancels them
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared on this instance, so any later request this
     * instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance and can be read by other classes
     * through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;


    public Podcast34505_PlaylistManager() {
        super("Podcast34505_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAge is positive; without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent i = new Intent(Podcast34505_PlaylistManager.ACTION_LOAD, null, ctx, Podcast34505_PlaylistManager.class);
        i.putExtra(Podcast34505_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Podcast34505_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(Podcast34505_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if(sp != null && sp.contains(Podcast34505_PlaylistManager.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(Podcast34505_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone, so a save that is still writing is not
     * flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        // Clean up items that might be running in background threads
        if(status != PlaylistStatus.SAVING && playlistFile != null) {
            if(playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist stored in the given file; returns null if it is older
     * than maxAge milliseconds (when maxAge is positive), missing or loading was stopped.
     */
    private Playlist loadPlaylist(String playListFilename, long maxAge) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistLoader();
        if(this.playlistFile != null) {

            // The clock is read before loading, so the age runs from the start of this request to
            // the timestamp the loader reports for the file.
            final long timestamp = System.currentTimeMillis();
            try {
                playlistFile.load(this, playListFilename);
                if(playlistFile.hasFailed() || playlistFile.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Don't re-read stale playlist
                    final long age = timestamp - playlistFile.timestamp;
                    // Example: maxAge 86,400,000 and a file timestamp 90,000,000 ms old give an
                    // age above maxAge, so the result is STALE; a negative age, meaning a
                    // timestamp in the future, is treated as stale too.
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null without reading the items, and onHandleIntent then
                        // broadcasts PLAYLIST_NOT_LOADED carrying STALE.
                        return playlist;
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Write out the given playlist to indicated filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Write out the current playlist
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached after an IOException, so a failed write leaves ERROR_SAVING in place of
        // SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Load flow: validate the filename, load, check for cancellation, then broadcast either
        // LOADED or NOT_LOADED.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Request to load playlist from given filename
            final String beatPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is missing; createLoadIntent always
            // supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if(beatPlaylistFilename == null || "".equals(beatPlaylistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(beatPlaylistFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(beatPlaylistFilename, maxAge);
            // Checked after loading, so a cancel that arrives mid-load overrides the result; an
            // expander cancelled by an earlier request on this instance also counts.
            if(cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(beatPlaylistFilename, null);
                return;
            }
            Intent resultIntent;
            if(playlist != null) {
                if(playlist != null) {
                    // Keep loaded playlist in memory
                    resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getLoadedPlaylist
                    // see the new playlist.
                    loadedPlaylist = playlist;

                    // Send back name of file we loaded playlist items from
                    resultIntent.putExtra(EXTRA_FILENAME, beatPlaylistFilename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else {
                // Unable to load playlist with indicated file name
                resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING as set in
                // loadPlaylist.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, beatPlaylistFilename);
                broadcaster.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Request to load title and description data from string arrays
            final Playlist playlist = loadedPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionssResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename forces false. A missing filename is null, so the flag is
            // still read; savePlaylist then rejects the null and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) ?
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            final Playlist expandedPlaylist;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if(playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the playlist id and title, then receives link,
                    // genre, album and description before the four resource arrays are expanded.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionssResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.link = playlist.link;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.album = playlist.album;
                        playlistExpander.description = playlist.description;
                        expandedPlaylist = playlistExpander.
                                expand(files, titles, descriptions, trackTypes).
                                build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
            // Checked after expansion, so a cancel during expand discards the result even if the
            // build succeeded.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent resultIntent;
                if(expandedPlaylist != null) {
                    // Keep loaded playlist in memory
                    resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the in-memory playlist means the save below, and any later
                    // ACTION_SAVE, writes the expanded version.
                    loadedPlaylist = expandedPlaylist;

                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVED
                // or ERROR_SAVING and a second broadcast follows.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, and falls to ERROR_SAVING when loadedPlaylist
            // is null.
            setStatus(PlaylistStatus.SAVING);
            // Request to save playlist to indicated filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Sent only after save returns without an IOException, carrying the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Send back name of file we just wrote playlist items to
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * The current status is always attached, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String beatPlaylistFilename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(beatPlaylistFilename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, beatPlaylistFilename);
        }
        if(playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Keeps the field used in broadcasts and the stored value read by getStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if(ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the stored status is in
                // place before setStatus returns and the next broadcast goes out.
                ed.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy; the intent is still passed on and later
        // reaches onHandleIntent, where it does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own check of the loader
            // and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared prefix of the action and broadcast names, letting callers build or match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.";
    }
}
