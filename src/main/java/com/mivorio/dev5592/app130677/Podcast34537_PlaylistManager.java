/*
 * Runs playlist jobs on the IntentService worker thread, choosing by intent action: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes one
 * to a file. Every status change goes both to the volatile field and to private SharedPreferences
 * under "STATUS", so other components can query progress through readStatus and the is... helpers
 * without a service reference. Results leave as local broadcasts carrying filename, playlist id or
 * status name. Loaded and expanded playlists become the static shared playlist, which EXPAND and
 * SAVE take as input, so a LOAD or setSharedPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread.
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

public class Podcast34537_PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across them.
     */
    private volatile boolean                cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
     * into the STATUS extra.
     */
    private volatile PlaylistStatus         status;
    /**
     * Kept as a field so onStartCommand and onDestroy can mark the running job cancelled;
     * savePlaylist replaces it with a loader wrapping the playlist to write.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by broadcastPlaylistLoaded, the EXPAND branch and setSharedPlaylist; read as the input
     * of EXPAND and SAVE.
     */
    private static Playlist                 sharedPlaylist;

    public Podcast34537_PlaylistManager()
    {
        super("Podcast34537_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier run
        // wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, which applies only when the
     * age limit is above 0; an intent without this extra gets the 86400000 ms default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.LOAD", null, context, Podcast34537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough; otherwise null, with status STALE, ERROR_LOADING or NOT_FOUND, or still
     * LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            PlaylistStatus errorStatus;

            try
            {
                // Keep track of the current time.
                long currentTime = System.currentTimeMillis();

                // Load the playlist file.
                this.loader.load(this, filename);

                // A cancelled load sets no status here and returns null, and
                // onHandleIntent then reports it.
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // Reject the playlist if it is older than the allowed maximum age.
                    long age = currentTime - this.loader.timestamp;

                    // Example: a timestamp 2000 ms old with a limit of 1000 gives age 2000 > 1000,
                    // so STALE; a timestamp in the future gives a negative age, also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only after the age test passes, so a stale file is
                        // never parsed.
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!this.loader.isCancelled())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                errorStatus = PlaylistStatus.NOT_FOUND;
                this.setStatus(errorStatus);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                this.setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * The action and broadcast strings in this class all start with this prefix; the extra keys
     * use a different one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.";
    }

    static Playlist getSharedPlaylist()
    {
        return Podcast34537_PlaylistManager.sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        Podcast34537_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value the service wrote,
     * even from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Podcast34537_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Podcast34537_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Podcast34537_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A null playlist sends nothing; otherwise the shared playlist is replaced before sending, so
     * receivers calling getSharedPlaylist see the new one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast34537_PlaylistManager.sharedPlaylist = playlist;
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Empty or null input is rejected with ERROR_SAVING and an error broadcast before any file
     * work; a good save ends as SAVED with a saved broadcast, an IOException as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always present; filename and playlist id are added only when non-null, so
     * receivers can tell which job failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Field and preference are updated together so in-process checks and readStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast method uses it and onHandleIntent only runs after
        // onCreate.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled unless the status is SAVING, so a loader left in a saving
        // state is not touched.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this for one queued intent at a time; each branch sets a working status
     * first and ends with a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast rather than a not-loaded one.
                    if (this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        this.broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra carries STALE, NOT_FOUND or ERROR_LOADING.
                        Intent toNotify = new Intent();
                        toNotify.setAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        toNotify.addCategory(Intent.CATEGORY_DEFAULT);
                        toNotify.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
                        toNotify.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(toNotify);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the shared playlist; with none set, the final else reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist source = Podcast34537_PlaylistManager.sharedPlaylist;
                Resources res;
                int titlesResId, trackTypesResId, descriptionsResId, filesResId;
                String filename;
                boolean savePlaylistAfterExpanding;

                if (source != null)
                {
                    String playlistId = source.id;
                    filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                    savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Example: flag true with filename "" gives false; a null filename keeps it
                    // true, and savePlaylist then rejects it with ERROR_SAVING.
                    savePlaylistAfterExpanding = !"".equals(filename) && savePlaylistAfterExpanding;
                    playlist = null;

                    // Catches a CANCEL that arrived before the expansion began.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        res = this.getResources();
                        if (res != null)
                        {
                            // A new expander is made per EXPAND with the source id and title;
                            // author, album, genre and image URL are copied next.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (this.expander != null)
                            {
                                String[] filesStringArray = res.getStringArray(filesResId);
                                String[] titlesStringArray = res.getStringArray(titlesResId);
                                String[] descriptionsStringArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesStringArray = res.getStringArray(trackTypesResId);

                                this.expander.author = source.author;
                                this.expander.album = source.album;
                                this.expander.genre = source.genre;
                                this.expander.imageUrl = source.imageUrl;

                                // The four arrays are passed together to expand, and build
                                // produces the resulting playlist.
                                playlist = this.expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
                            }
                        }
                    }

                    // Catches a cancel made during expand; no playlist is published then.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // EXPANDED is written before any save, which then moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist from before expansion.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null)
                        {
                            Intent toNotify = new Intent();
                            toNotify.setAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            toNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers and a later SAVE use it.
                            Podcast34537_PlaylistManager.sharedPlaylist = playlist;
                            toNotify.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(toNotify);
                        }

                        if (savePlaylistAfterExpanding)
                        {
                            // The save runs inside this same job, after the expanded broadcast has
                            // been sent.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes whatever playlist is shared now; with none, savePlaylist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                playlist = Podcast34537_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

                this.savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.CANCEL".equals(action))
            {
                // Already processed the cancel action in onStartCommand.
                // Nothing more to do here.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once while
     * another job may still be running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is read when onHandleIntent checks for cancellation before or after a
                // job.
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent; without it LOAD, EXPAND
        // and SAVE would never run.
        return super.onStartCommand(intent, flags, startId);
    }
}
