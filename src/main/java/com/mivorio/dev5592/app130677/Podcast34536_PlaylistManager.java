/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports the outcomes as local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can answer without a service instance. A successful load or expand
 * replaces the static currentPlaylist, which a later expand or save reads, so those two actions
 * rely on an earlier load or setCurrentPlaylist. A cancel intent, handled in onStartCommand, marks
 * the live loader and expander as cancelled, and onHandleIntent checks for this after a load or
 * expand finishes.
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

public class Podcast34536_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast names start with ACTION_PREFIX, the same prefix that getActionPrefix returns.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast34536.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int
     * arithmetic before widening to long.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives a single service instance; load and expand write it, while expand and
     * save read it, as do getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
     * these fields are volatile to make writes from one thread visible to the other.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the status last written to preferences; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Podcast34536_PlaylistManager() {
        super("Podcast34536_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34536_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAge is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a missing, unreadable or stale file, or when the loader was cancelled or
     * failed. A cancelled loader sets no status, so the caller's status stays; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Kept in the field before loading starts, so onStartCommand and onDestroy can mark this
        // loader as cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maxAge rejects playlists that are older or dated in the future.
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is
                    // 90,000,000, which exceeds maxAge and gives STALE; a timestamp 5,000 ms after
                    // now gives age -5,000, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here on the worker thread, before onHandleIntent
                    // makes the result currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first for a missing file to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // When nothing has been stored yet, the result stays UNKNOWN.
            if (preferences.contains(PREFERENCE_STATUS)) {
                String statusName = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !("".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // during the save reaches this loader.
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is passed, so the error broadcast carries only the status and, when
            // non-null, the file name.
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a static reader sees the new status once this returns.
        writeStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status current at the time of the call, so each caller runs setStatus before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per instance; every broadcast helper and branch of onHandleIntent sends through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader's state is left untouched; otherwise a pending or
        // running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file name is checked, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is one day; createLoadIntent always passes 0,
                // which turns the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is tested before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back; an expander cancelled by an
                    // earlier request also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast goes out,
                            // so receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so the whole expand works on one playlist even if the
                // static field changes meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // A missing resource-id extra reads as 0, which names no resource.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes the empty-string test, so with the flag set
                // savePlaylist is called and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileNameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is built from the source playlist's id and title, and its
                        // metadata fields are copied over before expand is called.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.description = playlistToExpand.description;
                            expander.link = playlistToExpand.link;
                            // The four string arrays are passed in files, titles, descriptions,
                            // track-types order, and build() produces the new playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist; currentPlaylist is replaced by
                    // the expanded one just after.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs only after the expanded broadcast, so receivers learn of the new
                    // playlist before any saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileNameToSave);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when the arguments are invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it can reach work already running on the worker
            // thread, where onHandleIntent would only see it after that work ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
