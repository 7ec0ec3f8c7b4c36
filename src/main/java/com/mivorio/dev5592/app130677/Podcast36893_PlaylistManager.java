/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it, each chosen by the intent action.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as readStatus can report progress to other components without a service instance.
 * Results leave as local broadcasts, and the latest loaded or expanded playlist is kept in a
 * static field shared with callers. Cancel requests are taken in onStartCommand on the main thread
 * and reach the worker through volatile fields.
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

public class Podcast36893_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Static, so it outlives service instances; replaced after a successful load or expansion and
     * read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Set in onCreate; both broadcast helpers and the inline broadcasts need it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Last status set; broadcastError and the not-loaded broadcast copy its name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast36893_PlaylistManager() {
        super("Podcast36893_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is always 0, which in loadPlaylist disables the staleness
     * check, so any file read without failure counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.LOAD", null, context, Podcast36893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded, wasn't cancelled and isn't too old;
     * otherwise null, with status STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING when the
     * loader was cancelled. Example: max age 86,400,000 ms and a timestamp two days old give an
     * age of 172,800,000 ms, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {

                // Taken before load, so the age is measured from when the request started, not
                // after the file read.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean tooOld = false;

                    long age = currentTimeMillis - playlistLoader.timestamp;

                    if (maxAgeMillisecs > 0) {
                        // A negative age, meaning a timestamp ahead of the clock, also counts as
                        // too old.
                        tooOld = ((age < 0) || (age > maxAgeMillisecs));
                    }

                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // lastPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // Only a failed loader lands here; a cancelled one leaves status at LOADING
                    // for onHandleIntent to turn into CANCELLED_LOADING.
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
     * Reads the status persisted by setStatus, so callers without the service instance see its
     * progress; UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
     * stored string isn't a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusStr);
            }

        }

        return status;
    }

    /**
     * Matches the start of this class's action and broadcast names, but not its extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.";
    }

    /**
     * Lets callers choose what a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and ends in SAVED plus a PLAYLIST_SAVED broadcast;
     * a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            boolean savedOk = false;

            if ((playlist != null) && (filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Kept in the field so onDestroy can see it; onDestroy leaves it alone while
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (playlistLoader == null) {
                    return;
                }

                playlistLoader.save(this, filename);

                savedOk = true;

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            }

            if (!savedOk) {
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Field and preference are updated together so in-process and cross-component readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusPreference(String statusName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit writes synchronously, so a readStatus right after setStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which tells receivers which kind of error happened;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component holding a
     * context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled; pending or running loads and expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                boolean errorLoading = true;

                // A null or empty filename skips loading and falls through to the ERROR_LOADING
                // branch below.
                if ((filename != null) && !"".equals(filename)) {
                    errorLoading = false;

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a loaded playlist is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // set this here so it is ready before the listener gets broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Receivers read this status to tell, for example, STALE from NOT_FOUND.
                        broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

                if (errorLoading) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.EXPAND".equals(action)) {
                boolean errorExpanding = false;

                int filesResId = 0;

                String playlistId = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last load or setCurrentPlaylist left; with none, only the
                // error at the end is sent.
                final Playlist playlist = lastPlaylist;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id names a string array resource; the four arrays go to the expander in
                    // this order.
                    filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a missing filename with the flag set still
                    // leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before expansion starts returns at once, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the volatile field so CANCEL and onDestroy can call cancel
                            // on it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the remaining playlist fields to the expander
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build produced a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. lastPlaylist is
                        // replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers and a later SAVE see the
                            // expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first,
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Only reached when lastPlaylist was null, so playlistId is still null and the
                    // error below is sent.
                    errorExpanding = true;
                }

                if (errorExpanding) {
                    if (playlistId == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist checks its inputs; a null lastPlaylist or filename then
                // turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, filename);
            } else if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.CANCEL".equals(action)) {    // Ignore; done in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The intent is still queued, CANCEL included; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
