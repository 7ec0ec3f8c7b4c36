/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent dispatches each queued
 * intent by action to loading a playlist from a file, expanding the current playlist from string
 * array resources, or saving it. Each step records a PlaylistStatus through setStatus, which keeps
 * it in a volatile field and commits it to private shared preferences, so static helpers such as
 * isExpanding can read it from any context. Outcomes go out as local broadcasts carrying the file
 * name, playlist id or status. A cancel intent is caught in onStartCommand on the main thread,
 * which flags the loader and expander that the worker checks. The loaded or expanded playlist is
 * kept in a static field shared by every caller in the process.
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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * in the background. Results are reported as local broadcasts, and the last
 * status of the service is kept in shared preferences under the STATUS key.
 */
public class Podcast39979_PlaylistManager extends IntentService {

    /**
     * Set by a cancel intent in onStartCommand on the main thread and read on the worker thread in
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save, and reached from the main thread by onStartCommand and
     * onDestroy, which set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expansion; onStartCommand calls cancel on it, and onDestroy does so while
     * it is pending or running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its
     * name, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is visible to callers of
     * getCurrentPlaylist; expand and save both start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so every broadcast helper
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the preferences file in which the service stores its status.
     */
    public static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager";

    /**
     * Key to preferences for the service holding its current status.
     */
    public static final String STATUS = "STATUS";

    /**
     * Action that tells the service to load a playlist from a file.
     */
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

    /**
     * 86,400,000 ms is 24 hours; it applies when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_FILE_AGE_LIMIT_MILLISECS = 86400000;

    /**
     * Action that indicates to the service to save a playlist.
     */
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

    /**
     * Action that indicates that the service should cancel the loading,
     * expanding, or saving of a playlist if it is currently doing so when it
     * receives this message.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Action that tells the service to expand the current playlist from string
     * array resources. The expanded playlist becomes the current playlist.
     */
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    /**
     * Broadcast action to indicate that a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for success in loading a playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for failure in loading a playlist.
     */

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for success in expanding a playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action for a failed or cancelled operation.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The id of the playlist that was loaded, expanded or could not be handled.
     */

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The id of the string array resource for the playlist file names.
     */

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The id of the resource (string) array for the playlist track titles.
     */

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The id of the resource (string) array for the playlist track descriptions.
     */

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The id of the resource (string) array for the playlist track types.
     */

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The filename to which a saved or loaded playlist corresponds.
     */

    public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";

    /**
     * Whether after expanding a playlist, it should be automatically saved.
     */

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum allowed age of the saved playlist file; an older file is
     * reported as stale. A value of zero or less disables the check.
     */

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status of the service when the broadcast was sent.
     */

    public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Podcast39979_PlaylistManager() {
        super("Podcast39979_PlaylistManager");
    }

    /**
     * Sets a max age of 0L, which turns off the staleness check in loadPlaylist, so a saved file
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast39979_PlaylistManager.class);
        intent.putExtra(Podcast39979_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast39979_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading was neither cancelled, failed nor stale; every other
     * path returns null and leaves the reason in the status. Example with maxAgeMillis 86,400,000:
     * now 1,000,000,000 and a timestamp of 950,000,000 give an age of 50,000,000, so the file is
     * read and marked FRESH. A cancelled loader sets no status here; onHandleIntent detects the
     * cancellation instead.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                boolean maxAgeExceeded = false;
                // Taken before load, so the age is measured from the start of the request rather
                // than from when the read finishes.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long savedTimeMillis = playlistLoader.timestamp;
                    long age = currentTimeMillis - savedTimeMillis;
                    if (maxAgeMillis > 0) {
                        // A negative age, from a timestamp later than now, is also treated as
                        // stale.
                        if (age < 0 || age > maxAgeMillis) {
                            maxAgeExceeded = true;
                        }
                    }
                    if (maxAgeExceeded) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the timestamp check passes, so a stale
                        // file is never turned into a Playlist.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only on this fresh, successful
                        // path.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than ERROR_LOADING. This catch must stay
                // ahead of the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status committed by storeStatus and returns UNKNOWN when the key was never
     * written. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        String loadStatusKey = STATUS;
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null && playlistManagerPreferences.contains(loadStatusKey)) {
            String loadStatusValue = playlistManagerPreferences.getString(loadStatusKey,
                    PlaylistStatus.UNKNOWN.name());
            loadStatus = PlaylistStatus.valueOf(loadStatusValue);
        }
        return loadStatus;
    }

    /**
     * Prefix of the action names used by this service and its broadcasts.
     */
    public static String getActionPrefix() {
        // The static action and broadcast constants call this during class initialisation.
        return "com.mivorio.dev5592.app130677.Podcast39979.PlaylistManager.";
    }

    /**
     * Written on the worker thread after a load or expansion. Readers on other threads go through
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and reports SAVED with a saved broadcast. A null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast that
     * carries the file name when there is one.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated before the preferences, so a broadcast built right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a later loadStatus call sees the value
     * stored here.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerPreferences = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The file name and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String expansionId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (expansionId != null) {
            broadcastIntent.putExtra(Podcast39979_PlaylistManager.EXTRA_PLAYLIST_ID, expansionId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist that was last loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether a playlist is currently being expanded.
     *
     * @return true if the service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        // Uses the persisted status, so the answer reflects the last status any service instance
        // committed, even if no instance is running now.
        PlaylistStatus currentStatus = loadStatus(contextWrapper);
        isExpanding = currentStatus == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * Returns whether a playlist is currently loading or expanding.
     *
     * @return true if the service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        // Both LOADING and EXPANDING come from the preferences written by setStatus, not from the
        // in-memory field.
        PlaylistStatus currentStatus = loadStatus(contextWrapper);
        isLoadingOrExpanding = currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    /**
     * Returns whether a playlist is currently saving or expanding.
     *
     * @return true if the service is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        // SAVING is also set at the start of a save request, before the playlist and file name are
        // checked.
        PlaylistStatus currentStatus = loadStatus(contextWrapper);
        isSavingOrExpanding = currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING. Otherwise a pending or running loader
        // is marked CANCELLED, and a pending or running expander is cancelled, before the service
        // goes away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so that isLoadingOrExpanding reports the load while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long defaultFileAgeLimit = DEFAULT_FILE_AGE_LIMIT_MILLISECS;
                // If the intent has no max age, the 24-hour default applies; createLoadIntent
                // passes 0 instead, which disables the check.
                long fileAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultFileAgeLimit);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, fileAgeLimit);
                    // Cancellation is checked before the result. A cancel that arrives during
                    // loading wins even when a playlist came back, and that playlist is not made
                    // current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (loadedPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(Podcast39979_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    // Reached for a null or empty file name, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the current playlist, so a load or expansion must have
                // happened earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                Playlist playlist = getCurrentPlaylist();
                String playlistExpansionId = null;
                Playlist playlistToExpand = playlist;
                if (playlistToExpand != null) {
                    playlistExpansionId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing, and 0 is not a
                    // valid resource id, so getStringArray throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless the name is empty. A null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, doSave);
                    }
                    Playlist expandedPlaylist = null;
                    String[] fileNames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // Checked before any resource work, so a cancel that came in earlier stops the
                    // expansion without touching the arrays.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title from the current playlist, and the
                            // other metadata is copied across before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (playlistExpander != null) {
                                fileNames = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a null or built result, as in the load
                    // path.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistExpansionId);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistExpansionId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast. If requested, the save then runs
                            // with the intent's file name and sends its own saved or error
                            // broadcast after this one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Podcast39979_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (doSave) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the current playlist. When the input is valid, savePlaylist sets SAVING
                // again before writing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is in progress instead of waiting behind it. super.onStartCommand still queues
        // the cancel intent, which onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels a pending or running expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
