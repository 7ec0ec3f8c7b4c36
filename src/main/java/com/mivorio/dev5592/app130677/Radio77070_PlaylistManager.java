/*
 * Runs playlist work on the IntentService worker thread: each queued intent asks it to load a
 * playlist file, expand the current playlist from string-array resources, or save it. Progress
 * goes into a volatile status field, and setStatus copies it into private shared preferences so
 * static helpers such as readStatus and isLoadingOrExpanding can read it from any context. Results
 * go out as local broadcasts that carry the file name, the playlist id or the status name. A
 * successful load or expansion replaces the static currentPlaylist. A cancel intent is caught in
 * onStartCommand on the main thread, so it can mark the loader or expander while the worker thread
 * is still using it.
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

public class Radio77070_PlaylistManager extends IntentService {

    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The object used to load the file containing the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The object used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the current playlist manager has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The playlist manager's status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast from this class goes through it, so the broadcasts stay
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * The status is stored under STATUS in this private preferences file, so it can be read
     * without a service instance.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    public Radio77070_PlaylistManager() {
        super("Radio77070_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. A max age of 0 fails the maxAgeMillisecs > 0 test in
     * loadPlaylist, so any file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it was stale, missing, unreadable, cancelled or
     * failed. Cancellation reported by the loader sets no status here, so LOADING stays in
     * place.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load, so the age does not include the time spent loading.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp after now) also counts as stale. Example: with max
                    // age 86,400,000 and a timestamp 90,000,000 ms before now, age 90,000,000 >
                    // 86,400,000 gives STALE and a null result.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when it is fresh. AudioService is told before
                        // onHandleIntent updates currentPlaylist and broadcasts.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it from a read error.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        return result;
    }

    /**
     * Reads the status from shared preferences.
     *
     * @return The playlist manager status read from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet. Enum.valueOf throws
        // IllegalArgumentException if the stored string names no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                                                                     MODE_PRIVATE);
        if (preferences != null &&
            preferences.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                                                                  PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Each action and broadcast name below begins with the string getPrefix returns.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions; every broadcast intent also gets CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio77070 part of the action names, so they do not start with
     * getPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static String getPrefix() {
        return "com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.";
    }

    /**
     * Sets the current playlist that the playlist manager will be working with.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Expand and save act on this value. If it is null when such an intent is handled, the
        // result is ERROR_EXPANDING or ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a finished save reports SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write because onDestroy leaves the loader alone while the
            // status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader, replacing any loader left from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before preferences, so a broadcast built next and any readStatus caller see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                                                             MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of file name and playlist id is non-null. Load
     * and save paths pass the file name; expand paths pass the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Gets the current playlist being managed.
     *
     * @return The playlist being managed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is currently being expanded.
     *
     * @return Whether the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works without a running service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is currently being loaded or expanded.
     *
     * @return Whether the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is currently being saved or expanded.
     *
     * @return Whether the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before onHandleIntent, since every result is reported through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write is not cut off. Otherwise a
        // pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // Called last; the IntentService super class then stops its worker, and intents still
        // queued are not handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null &&
                    !"".equals(filename)) {

                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist because a cancel can arrive from the main thread
                    // during the load. A set flag or a cancelled loader or expander gives
                    // CANCELLED_LOADING, even if loadPlaylist already set FRESH.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (result != null) {
                        // broadcast the playlist loaded message
                        if (result != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = result;

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Error message
                        Intent errorMessage = new Intent();
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errorMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        errorMessage.putExtra(EXTRA_STATUS, status.name());
                        errorMessage.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorMessage);
                    }
                } else {
                    // A null or empty file name is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                String id = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    id = playlist.id;

                    // Each id must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the save flag and a name other than the empty string. A null name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the expander was built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if (expander != null) {
                                String[] locations = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata onto the expander so build
                                // carries it into the result.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                result = expander.expand(locations,
                                                            titles,
                                                            descriptions,
                                                            trackTypes)
                                                 .build();
                            }
                        }
                    }

                    // A cancel beats a finished build: a cancelled expander gives
                    // CANCELLED_EXPANDING even if result is non-null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, while
                        // currentPlaylist and the broadcast id come from result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (result != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                    } else {
                        // Error message
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Reached only after a successful expansion, since every failing branch above
                // returns; the expanded result is what gets saved.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so a cancel reaches a loader or expander the worker thread
            // is using right now.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels whatever is still running. The call to
                // super below still queues the cancel intent like any other.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
