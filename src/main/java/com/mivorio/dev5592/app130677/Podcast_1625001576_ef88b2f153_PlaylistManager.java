/*
 * Runs playlist work on a background worker thread, handling each queued intent in turn; the
 * intent's action picks loading a playlist file, expanding the current playlist from string-array
 * resources, or saving it. Each step writes a status name to a private SharedPreferences file
 * through setStatus, so static helpers such as readStatus and isLoadingOrExpanding can report
 * progress from any Context without a service instance. Results go out as local broadcasts, and a
 * successful load or expansion replaces the static currentPlaylist that expansion and saving read.
 * A CANCEL intent is handled in onStartCommand on the main thread, so it can reach a loader or
 * expander while onHandleIntent is still busy.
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

public class Podcast_1625001576_ef88b2f153_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and threads and null until set. Successful load and expand
     * broadcasts set it, and so does setCurrentPlaylist; the EXPAND and SAVE actions read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Kept in memory as well as in preferences: onDestroy checks it so a save is not cancelled,
     * and the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled = false;

    public Podcast_1625001576_ef88b2f153_PlaylistManager() {
        super("Podcast_1625001576_ef88b2f153_PlaylistManager");
    }

    /**
     * Creates an intent to use to load a playlist
     * from the provided file and broadcasts a message
     * when the playlist is loaded.
     */
    static Intent createLoadIntent(Context context, String sourceFilename) {
        // This action string must match the LOAD branch of onHandleIntent exactly, or the intent
        // is ignored.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.LOAD",
                null, context, Podcast_1625001576_ef88b2f153_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", sourceFilename);
        // A max age of zero turns off the staleness check in loadPlaylist, so intents built here
        // load the file whatever its timestamp; without this extra the handler would use its
        // one-day default.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Loads filename through a fresh loader and returns the playlist, or null when the file is
     * stale, missing, unreadable or the load was cancelled. Each outcome except cancellation sets
     * a status; the caller handles cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            long loadStartTime;
            long fileAgeMillis = 0;
            try {
                // Taken before the load, so file age is measured against the moment loading began.
                loadStartTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Example: a load starting at 1,000,000 with a file timestamp of 900,000 gives
                    // an age of 100,000 ms, which is fresh against 86,400,000. A timestamp later
                    // than the start gives a negative age, which also counts as stale when a max
                    // age is set.
                    fileAgeMillis = loadStartTime - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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

    /**
     * Gets the current status code of the playlist
     * @return current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and mode must match writeStatus, or reader and writer would use different
        // stores.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * This is the common prefix of the action and broadcast names used in this class, so callers
     * can build the full names from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.";
    }

    /**
     * Installs the playlist that later SAVE and EXPAND requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves playlist to targetFilename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty name, or an IOException ends instead in ERROR_SAVING and an error broadcast that
     * carries the name.
     */
    private void savePlaylist(Playlist playlist,
                              String targetFilename) {

        if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {
            // SAVING is set before writing so that onDestroy leaves this loader running instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, targetFilename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(targetFilename);

                // Returning here skips the shared error tail below.
                return;    // normal exit
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFilename, null);
    }

    /**
     * Updates the in-memory status and also persists it, so the static readers see the change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name current at send time, which callers set just before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String sourceFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        if (sourceFilename != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", sourceFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Gets the current playlist, if it is currently loaded.
     * @return currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status rather than the field, so it
     * reflects whatever status was written last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);

        result = (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);

        result = (status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);

        result = (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);

        return result;
    }


    /**
     * Gets the local broadcast manager used for this service's broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before any intent is handled, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tells the playlist loader (unless saving) and the playlist expander to stop
     * if they are in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {    // if not saving currently, cancel
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the name is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a load interrupted after
                    // producing a playlist still reports CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached for a stale, missing or failed file; the broadcast carries the
                        // status that loadPlaylist set.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //  First, check for currentPlaylist and bail out with error if it's missing...
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = unexpandedPlaylist.id;

                    //  Retrieve parameters from the intent
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each resource id falls back to 0 when its extra is absent, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the extra set and a filename that is not empty.
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(expandedFilename)) &&
                                intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    //  If cancelled, bail out with cancelled error
                    //  otherwise expand current playlist (unless error)...
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL on the main thread can call cancel()
                            // on it partway through the expansion.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Carries the source playlist's metadata over to the expanded
                                // playlist.
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.link = unexpandedPlaylist.link;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    //  If cancelled, bail out with cancelled error
                    //  otherwise broadcast expanded playlist if available
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion; the expanded
                        // one becomes current next, in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // The save runs after the expanded broadcast, so PLAYLIST_EXPANDED is sent
                        // before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Makes the expanded playlist current before sending, so receivers that call
     * getCurrentPlaylist get it.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Makes the loaded playlist current before sending, so receivers that call getCurrentPlaylist
     * get it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1625001576_ef88b2f153.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
