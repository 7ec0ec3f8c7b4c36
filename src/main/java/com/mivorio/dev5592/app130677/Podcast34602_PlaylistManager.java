/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * picking the job from the action of each incoming intent. onHandleIntent hands off to
 * loadPlaylist, to an expand step that builds a new playlist from four string-array resources, or
 * to savePlaylist. Each step records progress through setStatus, which keeps the status in a
 * volatile field and in private shared preferences, so static helpers such as readStatus,
 * isLoading and isSaving can query it from other components. Results go out as local broadcasts
 * carrying the filename and/or the playlist id. The static currentPlaylist is shared across
 * service instances: load and expand replace it, and save reads it. Cancel intents act in
 * onStartCommand on the main thread, ahead of the queue, by flagging the current loader and
 * expander.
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

public class Podcast34602_PlaylistManager extends IntentService {

    /**
     * Preference file holding the last persisted status; the service writes it and the static
     * helpers read it.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager";

    // this is a singleton playlist
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the persisted status for this instance. It is volatile because the main thread reads
     * it in onDestroy while the worker writes it. broadcastError copies its name into every error
     * event.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent on the main thread and checked by the worker. Nothing here
     * clears it, so any later job in the same instance ends cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and each save. onStartCommand and onDestroy reach the current one
     * through this field to stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Intent extra keys are this prefix plus one of the names below, e.g. the filename extra is
     * EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    private static final String KEY_PREFIX =
            "com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.";

    private static final String DEFAULT_MAX_AGE_MILLISECS =
            "MAX_AGE_MILLISECS";
    private static final String DEFAULT_PLAYLIST_ID =
            "PLAYLIST_ID";
    private static final String DEFAULT_FILENAME =
            "FILENAME";
    private static final String DEFAULT_FILES_RESOURCE_ID =
            "FILES_RES_ID";
    private static final String DEFAULT_TITLES_RESOURCE_ID =
            "TITLES_RES_ID";
    private static final String DEFAULT_DESCRIPTIONS_RESOURCE_ID =
            "DESCRIPTIONS_RES_ID";
    private static final String DEFAULT_TRACK_TYPES_RESOURCE_ID =
            "TRACK_TYPES_RES_ID";
    private static final String DEFAULT_SAVE_AFTER_EXPANDING =
            "SAVE_AFTER_EXPANDING";
    /**
     * Used bare as the shared-preferences key by setStatus and readStatus, and with EXTRA_PREFIX
     * as the status extra in broadcasts.
     */
    private static final String DEFAULT_STATUS =
            "STATUS";
    private static final String ACTION_PREFIX =
            "com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.action.";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist. An intent without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context parent, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, parent, Podcast34602_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + DEFAULT_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + DEFAULT_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the saved copy is stale, missing or unreadable, or when the loader was
     * cancelled. In the cancelled case it sets no status, so the status stays LOADING as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: max age 86,400,000 ms and a playlist saved 25 hours ago gives age
                    // 90,000,000, which is over the limit, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    // A max age of 0 or less skips the check.
                    long age = now - loader.timestamp;
                    if (max_age_millisecs > 0) {
                        if (age < 0 || age > max_age_millisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Returns UNKNOWN when no status was ever persisted. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(DEFAULT_STATUS)) {
                String value = prefs.getString(
                        DEFAULT_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus playlist_status = readStatus(parent);
        return playlist_status == PlaylistStatus.LOADING ||
                playlist_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus playlist_status = readStatus(parent);
        return playlist_status == PlaylistStatus.SAVING ||
                playlist_status == PlaylistStatus.EXPANDING;
    }

    public Podcast34602_PlaylistManager() {
        super("Podcast34602_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so the file write is not cut short. Otherwise a
        // pending or running loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent joins the queue, so a cancel reaches the
        // job already running instead of waiting behind it. The intent is still queued by super
        // and later lands in the empty cancel branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + DEFAULT_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                long max_age_millisecs = intent.getLongExtra(EXTRA_PREFIX + DEFAULT_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename sets ERROR_LOADING. broadcastError then leaves out the
                // filename extra if it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any cancel flag, including a cancelled expander left from an earlier expand
                    // in this instance, turns the outcome into CANCELLED_LOADING even if the load
                    // succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent event = new Intent();
                                event.setAction(BROADCAST_PLAYLIST_LOADED);
                                event.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                event.putExtra(EXTRA_PREFIX + DEFAULT_FILENAME, filename);
                                event.putExtra(EXTRA_PREFIX + DEFAULT_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(event);
                            }
                        } else {
                            // The status extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent event = new Intent();
                            event.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            event.addCategory(Intent.CATEGORY_DEFAULT);
                            event.putExtra(EXTRA_PREFIX + DEFAULT_STATUS, status.name());
                            event.putExtra(EXTRA_PREFIX + DEFAULT_FILENAME, filename);
                            broadcastManager.sendBroadcast(event);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so the rest of the expand works on a
                // single object.
                Playlist temp_playlist = currentPlaylist;
                String playlist_id = null;
                if (temp_playlist != null) {
                    playlist_id = temp_playlist.id;
                    // Each missing id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. Callers must
                    // supply all four ids.
                    int res_id_of_files = intent.getIntExtra(EXTRA_PREFIX + DEFAULT_FILES_RESOURCE_ID, 0);
                    int res_id_of_titles = intent.getIntExtra(EXTRA_PREFIX + DEFAULT_TITLES_RESOURCE_ID, 0);
                    int res_id_of_descriptions = intent.getIntExtra(EXTRA_PREFIX + DEFAULT_DESCRIPTIONS_RESOURCE_ID, 0);
                    int res_id_of_track_types = intent.getIntExtra(EXTRA_PREFIX + DEFAULT_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + DEFAULT_FILENAME);
                    // Saves only when the flag is true and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save_after_expanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_PREFIX + DEFAULT_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist = null;
                    // A cancel that arrived before the expand started skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else {
                        if (temp_playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        temp_playlist.id, temp_playlist.title);
                                if (expander != null) {
                                    // The arrays go to expand in the order files, titles,
                                    // descriptions, track types. Author, image URL, album and
                                    // genre are copied from the source playlist.
                                    String[] file_array = resources.getStringArray(res_id_of_files);
                                    String[] title_array = resources.getStringArray(res_id_of_titles);
                                    String[] description_array = resources.getStringArray(res_id_of_descriptions);
                                    String[] track_type_array = resources.getStringArray(res_id_of_track_types);
                                    expander.author = temp_playlist.author;
                                    expander.imageUrl = temp_playlist.imageUrl;
                                    expander.album = temp_playlist.album;
                                    expander.genre = temp_playlist.genre;
                                    expanded_playlist = expander.expand(file_array, title_array, description_array,
                                            track_type_array).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    // Steps run in this order: status EXPANDED, AudioService notified,
                    // currentPlaylist replaced and broadcast, then the optional save, which moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which currentPlaylist also
                        // becomes.
                        AudioService.onPlaylistExpanded(temp_playlist);
                        if (expanded_playlist != null) {
                            Intent event = new Intent();
                            event.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            event.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_playlist;
                            event.putExtra(EXTRA_PREFIX + DEFAULT_PLAYLIST_ID, expanded_playlist.id);
                            broadcastManager.sendBroadcast(event);
                        }
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // With no current playlist there is nothing to expand. playlist_id is still
                    // null here, so the error event carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at this moment. A null playlist ends as
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + DEFAULT_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing - onStartCommand(...) handled busy loader/expander
            }
        }
    }

    /**
     * Only a save that finishes without an IOException returns early. A null playlist, a null or
     * empty filename, or a failed write all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader with one wrapping the playlist. The SAVING status set
            // just above tells onDestroy to leave this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the value. This call runs on whichever thread invokes
     * it, usually the worker.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(DEFAULT_STATUS, value);
    }

    /**
     * The status extra is always present. The filename and playlist id are added only when they
     * are non-null, so receivers must allow for either one missing.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent event = new Intent();
        event.setAction(BROADCAST_ERROR);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_PREFIX + DEFAULT_STATUS, status.name());
        if (filename != null) {
            event.putExtra(EXTRA_PREFIX + DEFAULT_FILENAME, filename);
        }
        if (playlist_id != null) {
            event.putExtra(EXTRA_PREFIX + DEFAULT_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(event);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent event = new Intent();
        event.setAction(BROADCAST_PLAYLIST_SAVED);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_PREFIX + DEFAULT_FILENAME, filename);
        broadcastManager.sendBroadcast(event);
    }

    /**
     * commit() writes synchronously and returns only when the write is done, so a readStatus call
     * that follows sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
