/*
 * Runs playlist work on a background worker: it loads a playlist file, expands a playlist from
 * string-array resources, and saves a playlist. Each outcome goes out as a local broadcast. Every
 * status change is also written to SharedPreferences so that other components can query progress
 * through the static helpers. Load, expand and save requests run one at a time in onHandleIntent,
 * while cancel is handled in onStartCommand, which sets volatile flags that the worker checks
 * after each phase. The playlist last loaded, expanded or set is kept in a static field, so expand
 * and save work on whatever a previous load, expansion or setCurrentPlaylist left there.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1610642656_a6c5441c73_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private final static String ACTION_PREFIX =
            "com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73" + ".PlaylistManager.";

    /**
     * Extras use a shorter prefix than actions, so extra keys cannot be derived from
     * ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";

    /**
     * Preference file that holds only the STATUS key, so readStatus can report progress even when
     * no service instance is running.
     */
    private final static String PREFS_NAME =
            "com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The value is stored as the enum constant's name, which readStatus turns back into a
     * PlaylistStatus with valueOf.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * If this extra is absent, the load handler uses MILLISECS_PER_DAY; a value of 0 or less turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    private final static long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand writes them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to preferences; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with the static accessors and with any later instance of the
     * service.
     */
    private static Playlist currentPlaylist;

    public Podcast_1610642656_a6c5441c73_PlaylistManager() {
        super("Podcast_1610642656_a6c5441c73_PlaylistManager");
    }

    /**
     * Builds a load request that accepts a stored playlist of any age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1610642656_a6c5441c73_PlaylistManager.class);
        // Put the filename into the Intent so that it can be fetched later.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null, and
     * the status says why. If the loader reports cancelled without failing, the status keeps its
     * previous value.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading starts, so the age is measured against the time the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp one hour old, the age
                    // is 3,600,000, so the playlist is read. A two-day-old timestamp, or one in
                    // the future (negative age), gives STALE unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING, as an
     * IOException does. Only success returns early, after broadcasting SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a loader that is
        // writing a playlist is left alone.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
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
                // newLoadIntent always sets this extra to 0, so the one-day default applies only
                // to intents built some other way.
                long expiryMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, expiryMillis);
                    // If a cancel occurs during the loading phase, we have to
                    // discard the loaded playlist. We use both the cancelled
                    // flag and the state of the expander and loader to try and
                    // ensure the final loaded playlist is returned only if it
                    // was not cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached when the load returned null without a cancel. EXTRA_STATUS tells
                // receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or, when a
                // cancelled loader returned null, the LOADING status set above.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The expansion works on a snapshot of the shared field, so a concurrent
                // setCurrentPlaylist does not change the playlist mid-expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    // Each of the four resource ids must name a string array; the default of 0 is
                    // not a valid resource id, so getStringArray would throw.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpansion =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If a cancel occurred before the expansion phase, ensure
                    // expansion is not performed and the unexpanded playlist is
                    // not returned.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before it runs, so a cancel from
                            // onStartCommand can reach it during expand.
                            expander =
                                    new PlaylistExpander(unexpandedPlaylist.id,
                                            unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.author = unexpandedPlaylist.author;
                                expander.link = unexpandedPlaylist.link;
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                // The four arrays are handed to the expander together, and build
                                // produces the new playlist.
                                playlist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If a cancel occurred during the expansion phase, we have
                    // to discard the expanded playlist. We use the state of the
                    // expander to try and ensure the final expanded playlist is
                    // returned only if not cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist, while currentPlaylist is
                        // replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        if (savePlaylistAfterExpansion) {
                            // The save runs in the same worker call after the EXPANDED broadcast,
                            // so its SAVED or ERROR_SAVING status overwrites EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no current playlist was set before the expand request.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its own valid path; this earlier write covers
                // the wait while the filename is read.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared field holds, whether it came from a load, an expansion
                // or setCurrentPlaylist.
                savePlaylist(Podcast_1610642656_a6c5441c73_PlaylistManager.currentPlaylist,
                        filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Unused, see onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so cancel takes effect while a long load or
     * expansion blocks the worker queue. The cancel intent is still passed to super, so it is
     * queued and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation needs to be handled directly here as the long-running
        // playlist loading and expansion actions will block an incoming
        // Intent until completed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so it stays true for this instance, and
                // any load or expansion it handles afterwards is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXTRA_STATUS always carries the current status; filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field and the persisted copy, so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // any broadcast sent after this call.
                editor.commit();
            }
        }
    }

    /**
     * May be null until a load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reports EXPANDING only while that value is stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}
