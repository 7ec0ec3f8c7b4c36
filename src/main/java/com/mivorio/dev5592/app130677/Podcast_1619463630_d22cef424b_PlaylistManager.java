/*
 * Runs playlist work (load, expand, save) on an IntentService worker thread and keeps one shared
 * current playlist in a static field. It records progress as a status in SharedPreferences so that
 * other components can query it through readStatus and the is* helpers. A LOAD reads a file and
 * checks its age. An EXPAND builds a larger playlist from four string-array resources plus the
 * current playlist's metadata, then may save it. A SAVE writes the current playlist. Results go
 * out as local broadcasts under getActionPrefix, and cancel intents are handled on the calling
 * thread by flags the worker checks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1619463630_d22cef424b_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the root of every action string; extras
     * use their own EXTRA_PREFIX instead.
     */
    private static final String prefix = "com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager";
    private static final String ACTION_LOAD = prefix + ".action.LOAD";
    private static final String ACTION_SAVE = prefix + ".action.SAVE";
    private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
    private static final String ACTION_CANCEL = prefix + ".action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * 3,600,000 ms; a LOAD without a max-age extra defaults to 24 of these, 86,400,000 ms.
     */
    private static final long HOURS_IN_MILLISECS = 60 * 60 * 1000L;

    /**
     * Key under which the status enum name is persisted.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so the loaded or expanded playlist is shared with callers of getCurrentPlaylist and
     * outlives each service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status, read by broadcastError, the not-loaded broadcast and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Podcast_1619463630_d22cef424b_PlaylistManager() {
        super(Podcast_1619463630_d22cef424b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no limit, so the file is read whatever its
     * timestamp.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast_1619463630_d22cef424b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return prefix + ".";
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; valueOf throws if the stored string names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the step that set it
     * continues.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough, else null with the
     * reason left in status. Example: max age 86,400,000 and a timestamp 2 hours old gives elapsed
     * 7,200,000, read as FRESH; 25 hours old gives STALE and null. A timestamp in the future makes
     * elapsed negative, so it is STALE unless max age is 0 or less. A cancelled, unfailed load
     * leaves status LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when this request began.
                long thisCheck = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastLoad = loader.timestamp;
                    long elapsed = thisCheck - lastLoad;
                    if (maxAgeMillis <= 0L || elapsed >= 0L && elapsed <= maxAgeMillis) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * A null playlist or a null or empty filename is rejected up front with ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field so cancel paths can reach it; onDestroy skips it while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        String resName = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        intent.setAction(resName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell which failure happened; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        String resName = getActionPrefix() + "broadcast.ERROR";
        intent.setAction(resName);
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't get cancelled if saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The state is set directly, so a load that already finished is not marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            // LOAD: validate filename, load, check cancellation, then broadcast loaded or not
            // loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // The intent may contain a filename to load from, if needed.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The intent can optionally contain a value for the max age after which a reload
                // must ensue.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, HOURS_IN_MILLISECS * 24);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over any result: even a read
                // playlist is dropped, and status becomes CANCELLED_LOADING. The flag, a cancelled
                // loader and a cancelled expander each count.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    // Send message to registered receivers.
                    Intent bcast = new Intent();
                    String resName = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                    bcast.setAction(resName);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced only on a successful load.
                    currentPlaylist = newPlaylist;

                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(bcast);
                } else {
                    // Send message to registered receivers.
                    Intent bcast = new Intent();
                    String resName = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                    bcast.setAction(resName);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is the reason the load gave no playlist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works only on the existing currentPlaylist; without one it ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                final boolean saveAfterExpanding;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing ids default to 0; getStringArray throws Resources.NotFoundException
                    // for 0, so callers must supply all four.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING after
                    // expansion succeeds.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id and title,
                                // and its other metadata fields are copied over before expanding.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards
                    // newPlaylist even if one was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passed the playlist as it was before expansion, while the broadcast
                        // below carries the new one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            // Send message to registered receivers.
                            Intent bcast = new Intent();
                            String resName = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                            bcast.setAction(resName);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here the expanded playlist is the shared current one, and it is
                            // also what any following save writes.
                            currentPlaylist = newPlaylist;

                            bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, each
                    // followed by its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the checks in savePlaylist, which overwrite it with SAVING again or
                // with ERROR_SAVING; a null current playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Handles cancel requests right away, before they reach the worker thread.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy. The
        // intent is still passed to super and queued, and onHandleIntent later ignores it because
        // no branch matches.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
