/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. The last loaded or expanded playlist is kept in a static field that other components can
 * read and replace. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static status queries can read progress through any ContextWrapper.
 * Results go out as LocalBroadcastManager broadcasts (loaded, not loaded, expanded, saved or
 * error) carrying the file name, playlist id or status name as extras. A CANCEL intent is caught
 * in onStartCommand before it is queued; it flags the running loader or expander, and
 * onHandleIntent checks those flags after each load or expand.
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

public class Podcast40172_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. LOAD and EXPAND replace it on success, while SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load and save. onStartCommand and onDestroy reach the current one to mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent. Once set, every later LOAD or EXPAND in the same
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Podcast40172_PlaylistManager() {
        super("Podcast40172_PlaylistManager");
        // This starts only the in-memory value. The preferences keep whatever an earlier instance
        // stored until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.LOAD", null, context, Podcast40172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 accepts a saved file of any age. An intent lacking this extra falls
        // back to the one-day default in onHandleIntent.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader ends
     * cancelled or failed. A cancelled load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge and the playlist is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If reading throws IOException, the catch below sets ERROR_LOADING and
                        // null is returned, so FRESH and the AudioService call are skipped.
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, and returns UNKNOWN when nothing has been stored
     * yet. Enum.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Keeps the field and the preference in step. commit writes synchronously, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty file name, skips saving and falls through to the
     * ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING also keeps onDestroy from marking this loader cancelled while it writes.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here prevents the error broadcast below from following a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.";
    }

    /**
     * Sends the status currently in the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three queries read the persisted status, not an instance field, so they work without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this, and onCreate runs before any intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other pending or running loader is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 hours) applies only when the intent lacks the
                // extra.
                long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing name fails without calling loadPlaylist, and the error
                // broadcast carries the name only if it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced only when loading succeeded.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a local copy so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // A missing extra yields resource id 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving. A null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps it.
                                playlistExpander.author = current.author;
                                playlistExpander.imageUrl = current.imageUrl;
                                playlistExpander.album = current.album;
                                playlistExpander.genre = current.genre;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(current);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // Saving runs after the expanded broadcast, so receivers hear of the
                        // expansion before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither id nor file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expansion already running on the worker. The volatile fields make the flags visible
        // there.
        if (intent != null && "com.mivorio.dev5592.app130677.Podcast40172.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
