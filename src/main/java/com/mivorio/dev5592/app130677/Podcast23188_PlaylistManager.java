/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, chosen by the intent's action. Each step records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so the static getStatus helpers can report it
 * from any context. Results reach listeners as local broadcasts carrying the status, filename or
 * playlist id. The static currentPlaylist is shared between requests: a successful load or expand
 * replaces it, and EXPAND and SAVE read it instead of taking a playlist from the intent, so a load
 * or setCurrentPlaylist call has to come first. CANCEL is handled in onStartCommand on the main
 * thread, where it can stop work already running on the worker thread.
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

public class Podcast23188_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it stays null until a load, an expand or
     * setCurrentPlaylist assigns it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent writes this on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and polled by the worker thread between steps;
     * nothing shown resets it, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save, so only the most recent loader can be cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Podcast23188_PlaylistManager() {
        super(Podcast23188_PlaylistManager.class.getSimpleName());
    }


    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix; a load action, for example,
        // is this prefix followed by "action.LOAD".
        return getSharedPreferenceFilename() + ".";
    }

    private static String getSharedPreferenceFilename() {
        return "com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager";
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast23188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a load from this intent
        // never ends STALE.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Checks the status persisted in preferences, not an instance field, so it works without a
        // reference to the running service.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here as well as loading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getSharedPreferenceFilename(), Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
        Podcast23188_PlaylistManager.currentPlaylist = pCurrentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast helper can use it; they run after onCreate.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is running, its loader is left alone so the write can finish; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expansion is cancelled whatever the status is.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any action that matches no branch, including CANCEL, is ignored here.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // Without the extra the limit defaults to 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because a cancel from onStartCommand can
                    // arrive while the load is running; it then ends with CANCELLED_LOADING and an
                    // error broadcast instead of a result.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // A null playlist with no cancel means loadPlaylist left STALE, NOT_FOUND or
                // ERROR_LOADING, and the not-loaded broadcast carries that status.
                if (playlist != null) {
                    sendLoadedBroadcast(playlist, filename);
                } else {
                    sendNotLoadedBroadcast(filename);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so it fails with ERROR_EXPANDING
                // unless a load or setCurrentPlaylist came first.
                final Playlist inputPlaylist = Podcast23188_PlaylistManager.currentPlaylist;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.id;
                    // Each of these four extras names a string-array resource; the arrays are read
                    // together in getExpandedPlaylist.
                    final int urlsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                    final boolean saveExpandedPlaylist;
                    // A non-empty filename lets the caller ask for the expanded playlist to be
                    // saved to it; an empty one never saves.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        saveExpandedPlaylist = false;
                    }
                    final Playlist expandedPlaylist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        expandedPlaylist = getExpandedPlaylist(inputPlaylist, urlsResId, titlesResId, descriptionsResId, trackTypesResId);
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander can be cancelled from onStartCommand while expand runs, so this
                    // is checked after it returns and before any result is published.
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // On success the status goes to EXPANDED, AudioService is told, listeners
                        // receive the broadcast (which also makes the expanded playlist current),
                        // and only then is an optional save started, which moves the status on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (expandedPlaylist != null) {
                            sendExpandedBroadcast(expandedPlaylist);
                        }
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Podcast23188_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // savePlaylist rejects a null current playlist or an empty filename by setting
                // ERROR_SAVING and sending an error broadcast.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // noop--can only set cancelled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread before queuing the intent, so a cancel takes
        // effect at once, even while onHandleIntent is busy with an earlier intent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The CANCEL intent is still handed to super afterwards and gets queued, where
            // onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status;
        // Kept in a field so that onDestroy and onStartCommand can cancel this load from the main
        // thread.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when this load began.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // On cancel this returns null and leaves status at LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with a 24-hour limit and a timestamp one hour before now, the age
                    // is 3,600,000 ms, so the playlist is read and marked FRESH; a timestamp later
                    // than now gives a negative age and ends STALE, unless the limit is 0 or less.
                    final long age = now - this.playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return playlist;
    }

    private Playlist getExpandedPlaylist(Playlist inputPlaylist, int urlsResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = this.getResources();
        if (resources != null) {
            // Kept in a field so that a cancel can reach it from the main thread while expand runs
            // on the worker thread.
            this.playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
            if (this.playlistExpander != null) {
                String[] urls = resources.getStringArray(urlsResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypesString = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                // Copies the playlist-level fields so the expanded playlist keeps the input's id,
                // title, author, description, image and link, and only its tracks come from the
                // resource arrays.
                playlistExpander.author = inputPlaylist.author;
                playlistExpander.description = inputPlaylist.description;
                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                playlistExpander.link = inputPlaylist.link;
                expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypesString).build();
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as the failure status; only a save that completes replaces it with SAVED and
        // returns early.
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist for writing and replaces any earlier loader in the
            // field, so onDestroy sees this save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                status = PlaylistStatus.SAVED;
                setStatus(status);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, an empty or null filename, or an IOException during save;
        // the error broadcast carries ERROR_SAVING and the filename.
        setStatus(status);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra in this instance's broadcasts; the preference copy is
        // what the static getters read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(getSharedPreferenceFilename(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it; this runs on the worker thread, not the main thread.
                prefsEditor.commit();
            }
        }
    }


    private void sendNotLoadedBroadcast(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Includes the status so listeners can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcastManager.sendBroadcast(intent);
    }


    private void sendLoadedBroadcast(Playlist playlist, String playlistFilename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is set before sending, so a receiver that calls
            // getCurrentPlaylist gets the loaded playlist.
            Podcast23188_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }


    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the input as current before listeners are told.
            Podcast23188_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }


    private void sendSavedBroadcast(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
        // Carries only the filename; the saved playlist is whatever was passed to savePlaylist.
        this.broadcastManager.sendBroadcast(intent);
    }


    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Uses the status set just before this call, such as CANCELLED_LOADING, ERROR_EXPANDING or
        // ERROR_SAVING, so listeners can tell failures apart.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        // Filename and playlist id are added only when they are known, so a receiver has to allow
        // for either extra being missing.
        if (playlistFilename != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


}
