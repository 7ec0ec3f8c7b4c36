/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. A load reads a saved playlist through a
 * PlaylistLoader and stores it in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it. A save writes
 * currentPlaylist to a file. Every step's status is held in a field and also committed to shared
 * preferences, so other components can query it through the static helpers without an instance. A
 * cancel intent is acted on in onStartCommand: it flags the running loader or expander, and
 * onHandleIntent checks those flags once its work returns.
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

public class Podcast7799_PlaylistManager extends IntentService {

    /**
     * Action, broadcast and preference names all derive from this prefix. saveStatus and getStatus
     * drop its trailing dot to name the preferences file, so both must keep computing the name the
     * same way.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.";
    // Extras use a prefix without the "Podcast7799." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and can be read or replaced by
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Podcast7799_PlaylistManager() {
        super("Podcast7799_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it answers even when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so during a save the loader is left alone rather
        // than marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. createLoadIntent
                // always sends 0, which turns the age check in loadPlaylist off.
                long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMS);
                    // Cancellation is checked before the null result, so a cancelled load sends an
                    // error broadcast with CANCELLED_LOADING instead of a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers can
                        // fetch it with getCurrentPlaylist. The status stays FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on this snapshot, so a setCurrentPlaylist call made meanwhile
                // does not change its input.
                final Playlist startPlaylist = currentPlaylist;
                if (startPlaylist != null) {
                    String playlistId = startPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // The service-wide flag is checked only before expansion starts. A cancel that
                    // arrives during expansion is caught through the expander's own flag further
                    // down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.id);
                        return;
                    } else if (startPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(startPlaylist.id, startPlaylist.title);
                            if (expander != null) {
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] playbackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = startPlaylist.description;
                                expander.imageUrl = startPlaylist.imageUrl;
                                expander.author = startPlaylist.author;
                                expander.link = startPlaylist.link;
                                // The expander gets the start playlist's id and title in its
                                // constructor and the rest of its metadata here, so the built
                                // playlist carries them over.
                                playlist = expander.expand(urls, titles, descriptions, playbackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins even if build returned a playlist, and that
                    // playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the start playlist, not the expanded one, and it
                        // is notified before the broadcast.
                        AudioService.onPlaylistExpanded(startPlaylist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (shouldSave) {
                            // The save runs inside this same intent, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries only the status and
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. super still queues the cancel intent, and
        // onHandleIntent ignores it.
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any expander that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a loaded playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with now at 10,000,000 and a timestamp of 9,000,000 the age is
                    // 1,000,000 ms, which is under the one-day default, so the playlist is fresh.
                    // A negative age means a timestamp in the future and is treated as stale.
                    long playlistAgeMS = now - loader.timestamp;
                    if (maxPlaylistAgeMS > 0 && (playlistAgeMS < 0 || playlistAgeMS > maxPlaylistAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only read when it is fresh. A stale one returns null, so
                        // the caller sends a not-loaded broadcast carrying STALE.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load without an exception returns null and leaves the status
                // unchanged.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // A null playlist, a null filename and an empty filename are each rejected before any
        // loader is created.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here means a later cancel or onDestroy acts on this save loader,
        // not on the one from the last load.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The status comes from the field, so callers set the failure status before broadcasting. Each
     * caller in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. Only the persisted copy is visible
     * to the static query methods.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        // The file name is PACKAGE_PREFIX without its final dot, and it must match the name
        // getStatus builds.
        String prefsName = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                edit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        // A missing key leaves UNKNOWN. A stored name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String savedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Null until a load or expand succeeds or a caller sets a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
