package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader;
import com.mivorio.dev5592.app130677.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, SAVE and EXPAND one at a time on a worker thread. CANCEL is handled in
 * onStartCommand on the main thread, because a queued intent would wait behind the running one.
 * Status goes to shared preferences so other components can read it without binding.
 */
public class Podcast30070_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    /**
     * Kept as a string and parsed with Integer.parseInt, so it must stay within int range. It
     * applies only when a LOAD intent has no max-age extra. Intents from createLoadIntent always
     * carry 0.
     */
    private static final String DEFAULT_MAX_AGE_IN_MILLISECS = "86400000";      // 1 day
    private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or replace these fields.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
     * components.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a cancel arrives it stays set for the rest of
     * this instance.
     */
    private volatile boolean cancelled;

    public Podcast30070_PlaylistManager() {
        super("Podcast30070_PlaylistManager");
    }

    /* Used to decorate the name of actions broadcast by this class.
     * 
     * @return The action prefix for this package (app).
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Used to set the current playlist.
     * 
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /** Used by other components to get the current status of
     * this manager.
     * 
     * @param caller The calling application component.
     * @return Status of the most recent operation conducted.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            caller.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant, for example after renaming one.
        if ((sp != null) && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Used by other components to get the current playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Used to tell if a manager is loading or expanding a playlist.
     * 
     * @param caller The caller's context
     * @return True if loading or expanding; otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {

        // This is the last status written, not proof that work is running; nothing here clears
        // LOADING or EXPANDING when the service stops.
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /** Used to tell if a manager is saving or expanding a playlist.
     * 
     * @param caller The caller's context
     * @return True if saving or expanding; otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {

        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /** Used to tell if a manager is expanding a playlist.
     * 
     * @param caller The caller's context
     * @return True if expanding; otherwise false.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /** Used to load a playlist that has been saved on the device.
     * 
     * @param filename The filename where the playlist was saved.
     * @param maxAgeMilliseconds The max age allowed.
     * @return The playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist result = null;
        loader = new PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancel returns null without setting a status, leaving LOADING in place;
                // onHandleIntent then reports the cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                long lastModified = loader.timestamp;
                long age = (now - lastModified);

                if (maxAgeMilliseconds > 0) {

                    // A negative age, meaning the file time is in the future, also counts as
                    // stale. Example: with a limit of 86400000, a file written 25 hours ago has an
                    // age of 90000000 and is stale.
                    if ((age < 0) || (age > maxAgeMilliseconds)) {

                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                result = loader.readPlaylist(this);
                // FRESH is set only after getPlaylist succeeds, and AudioService is told before
                // any broadcast goes out.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Leave the loader running while it is saving.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        // Always stop the expander.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The intent can be null when the system restarts the service.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_IN_MILLISECS,
                    Integer.parseInt(DEFAULT_MAX_AGE_IN_MILLISECS));
                // A null or empty filename fails before any loader is made. broadcastError leaves
                // out the null filename.
                if ((filename == null) || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename,
                        maxAgeMilliseconds);

                    // Cancellation wins even when a playlist was loaded. The expander check looks
                    // at any expander left over from an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
                        // whichever status applies.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Saves the static current playlist, not anything carried in the intent; a null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Hopefully the playlist is the current one.
                Playlist test = currentPlaylist;
                Playlist result = null;
                String playlistId = null;

                if (test != null) {

                    playlistId = test.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    // All four extras must name string-array resources. A missing one stays 0, and
                    // getStringArray rejects 0 with Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, trackTypesResId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;

                    // A null filename passes this test, so save can be true; savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
                    }

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, test.id);
                        return;

                    } else if (test != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new PlaylistExpander(test.id, test.title);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = test.author;
                                expander.imageUrl = test.imageUrl;
                                expander.description = test.description;
                                expander.link = test.link;
                                PlaylistExpander addAudioItems = expander.expand(files, titles,
                                    descriptions, trackTypes);
                                Playlist expanded = addAudioItems.build();
                                result = expanded;
                            }
                        }
                    }

                    // Checked after expansion, so a cancel during expand discards a finished
                    // result.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService and listeners of the broadcast both get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(test);

                        if (result != null) {
                            broadcastPlaylistExpanded(result);
                        }

                        // Saving comes after the EXPANDED status and broadcast, so listeners hear
                        // about expansion before the status moves to SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /** Used to save a playlist for later retrieval.
     * 
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        // A null playlist, or a null or empty filename, skips the loader entirely and goes
        // straight to the error broadcast.
        if ((playlist == null) || (filename == null) ||
            ("".equals(filename))) {

            error = true;

        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this saving
            // loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {

                return;

            } else {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    
                    e.printStackTrace();
                    error = true;

                }
            }
        }

        if (error) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Used to cancel the current operation.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // STEP: Handle events sent to this service.
        if (intent != null) {

            // Runs before the intent is queued, so a cancel reaches the worker while it is still
            // busy. stopSelf then leads to onDestroy, which cancels the expander and, unless
            // saving, the loader.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues the intent; a CANCEL reaching onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Broadcasts that the playlist was not loaded from local storage.
     * 
     * @param filename The filename of the load.
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send it to any listeners
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that the playlist was properly loaded from local storage.
     * 
     * @param filename The filename of the load.
     * @param playlist The loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist.
        // The playlist must not be null.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Send it to any listeners
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that the playlist was properly saved to local storage.
     * 
     * @param filename The filename of the save.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send it to any listeners
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that the playlist was properly expanded.
     * 
     * @param playlist The expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Send it to any listeners
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that an error occurred.
     * 
     * @param filename The filename of the load.
     * @param playlistId The playlist id.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is now, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send it to any listeners
        broadcastManager.sendBroadcast(intent);
    }

    /** Used to persist the most recent manager state to
     * the shared preferences store.
     * 
     * @param key The preference key.
     * @param status The status to store.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences sp =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /** Used to set the status value for external retrieval
     * at any point in the lifecycle of this manager.
     * 
     * @param status The most recent manager status.
     */
    private void setStatus(PlaylistStatus status) {

        // The in-memory field is set first for broadcasts; the stored copy is for other
        // components.
        this.status = status;
        putStatus(STATUS, status);
    }
}
