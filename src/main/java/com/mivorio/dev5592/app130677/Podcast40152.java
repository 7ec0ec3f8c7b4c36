/*
 * Drives a podcast list screen. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, skip, download, delete, share and ringtone requests, mostly
 * by Intents, to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast40152_PlaylistManager. onStart binds the audio and cache services and registers four
 * local broadcast receivers; onStop unbinds both, unregisters all four, cancels CacheSyncTask and
 * saves an expandable playlist. The shared fields playlist, audioService and cacheService may each
 * be null at any moment, so nearly every path checks them. Playlist content comes either
 * synchronously from resource arrays or through PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts,
 * which replace the playlist, reconcile it with the service and rebuild the adapter.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click and context-menu listener for its own rows: setupAdapter passes this
 * activity to PlaylistAdapter three times, so row taps come back to onItemClick and long presses
 * to onCreateItemContextMenu, whose entries are then handled by onContextItemSelected.
 */
public class Podcast40152 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Managed-dialog ids. showDialog creates each dialog once through onCreateDialog,
     * onPrepareDialog fills it every time it is shown, and removeDialog discards it so the next
     * showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing the progress dialog with this id is what starts an info fetch: its onPrepareDialog
     * branch launches the background task for trackInfoItem, and showTrackInfo removes the dialog
     * when the result arrives.
     */
    private static final int DIALOG_GETTING_ITEM_INFO = 3;

    /**
     * Static, so the value is shared by every instance of this screen; when false the download
     * entries, groups 11 and 12, are left out of the row context menu.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text written to the track title through showTrackTitle; saved as "StatusText" and shown
     * again in onCreate so an error message survives recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and kept after disconnection until onDestroy clears
     * it. Every use checks for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and set to null in onStop after unbinding. CacheSyncTask copies it
     * once into a local because onStop can null the field while the task runs.
     */
    private AudioCacheService cacheService;
    /**
     * The four receivers are created and registered with broadcastManager in onStart and
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate; onStart and onStop rely on it being set before they register or
     * unregister receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Most recently started CacheSyncTask. Each startCacheSync replaces it, and onStop cancels
     * whichever task it holds then.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the resource arrays describe a playlist that Podcast40152_PlaylistManager must
     * expand, load and save; false means the playlist is built synchronously from resources in
     * onCreate. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is negative, the first of setupAdapter or onServiceConnected that
     * sees both a playlist and the service starts track 0 if the service is idle, and then clears
     * the flag.
     */
    private boolean autoStartPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh item, held only while the menu includes it; null before the menu is
     * built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it once the item exists. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists in
     * onCreate and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's
     * instance and PlaylistManagerReceiver with the manager's, so code should not hold on to an
     * older reference.
     */
    private Playlist playlist;
    private CacheStatusSource adapterSource;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * progressRunnable and the POSITION_CHANGED handler update it only when it is non-null; onStop
     * sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by showCurrentTime and reused afterwards; the blink runnable toggles its
     * visibility.
     */
    private TextView currentTimeView;

    /**
     * Cached title view. showTrackTitle looks it up again when null, and playTrack and onStop null
     * it so the next call re-reads it from the layout.
     */
    private TextView trackTitleView;

    /**
     * -1 marks the accent color as not yet read; onCreate fills it, and both share paths pass it
     * to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * scroll view, onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int infoScrollY;
    /**
     * These strings fill the sections of the track info dialog; onPrepareDialog hides each section
     * whose string is null or empty. All are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;

    /**
     * serviceBound turns true only in the connection callback, while serviceBindRequested turns
     * true as soon as bindService is called; onStop unbinds when either is set, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pairing as the audio flags, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These three flags gate context-menu groups 1 to 3 in onContextItemSelected; while they are
     * false, choosing those entries does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry, group 4, both when the row context menu is built and when it is
     * chosen.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses whether onCreateOptionsMenu shows the share action always or removes it.
     */
    private boolean showShareAction = true;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Current phase of the time blinker; each blink run shows the time when this is true and then
     * flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it, such as those in showTrackInfo, run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" extra of the launching intent, -1 for
     * none. Read only on first creation and reset to -1 once consumed, so a rebind or recreation
     * does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binder on the main thread. On connection it reconciles the
     * playlist shown here with the service's, starts a cache sync and honours any pending
     * auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to ServiceBinder and takes the service from its reference; a binder
            // of another type would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Without a playlist nothing is reconciled here; when the playlist arrives later,
            // PlaylistManagerReceiver and setupAdapter do that work.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty copy of this same playlist, which is
                // adopted so the index and state shown match playback; it holds nothing or an
                // empty list, which is replaced by ours; or it holds a different non-empty
                // playlist, which is left untouched.
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    // Update local playlist if service playlist is compatible
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance also makes later isCurrentIndex checks
                        // in the context menu read the service's current index.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service playlist is null or empty, so installing ours
                    // interrupts no other playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist is settled so the sync compares cache records against
                // the list the service now holds.
                startCacheSync();

                // Idle means stopped, or paused on a different playlist. A service that is
                // playing, or paused on this playlist, is left alone by auto-play requests.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Take requests from notifications
                if (autoPlayTrack >= 0) {
                    // Consumed once and reset to -1, so a later rebind does not start it again.
                    // As in setupAdapter, it plays only when the service is stopped, or paused
                    // on another playlist.
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (serviceIdle) {
                        // Start playing from the beginning
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can reconsider the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder, points the service at this screen's cache files and hands
     * it to the adapter; disconnection detaches it again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Chooses the shared cache file and then asks for this screen's own cache file to be
            // loaded; onStart repeats the same two calls when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast40152_cache.dat");

            // Check for cache changes since audio service last connected
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Update the adapter with the new data source
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may not exist yet while the playlist is still loading; setupAdapter then
            // passes cacheService when it creates the adapter.
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            // This may be a second sync after the one from audioConnection; AsyncTask runs them
            // one after another.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adapterSource = null;

            // Release hold on service data by detaching it from the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Blinker for now playing time
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Alternates visibility on each run: it applies the current phase and then flips it,
            // so successive runs show and hide the current time.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Update the track progress slider position
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Copies the service position into the seek bar and time label, then reschedules
            // itself one second later only while the service reports playing, so the loop ends by
            // itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    // -1 means no position; the bar still receives -1, but the label shows 0:00
                    // instead of a formatted value.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        showCurrentTime(TimeFormatter.formatMillis(msecs));
                    }
                    else {
                        seekBar.setProgress(msecs);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent, used as the auto-play callback of a
     * download. The system matches PendingIntents by request code and Intent equality, which
     * ignores extras, and with flags 0 returns an existing match unchanged with its old extras, so
     * the caller supplies the request code.
     */
    static PendingIntent buildPlayPendingIntent(Context c,
                                                Playlist playlist,
                                                int index,
                                                String originalTitle,
                                                int requestCode) {
        Intent play = buildPlayIntent(c, playlist, index, originalTitle);
        PendingIntent playIntent = PendingIntent.getService(c, requestCode, play, 0);
        return playIntent;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id,
     * the manager's action prefix, an optional title and a nested PendingIntent that loads the
     * saved playlist file, so the service has what it needs to find the playlist when the intent
     * fires later.
     */
    private static Intent buildPlayIntent(Context c,
                                          Playlist playlist,
                                          int index,
                                          String originalTitle) {
        // Prepare to play the requested item
        Intent play = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, c, AudioService.class);
        play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        // Be sure to set the player mode if this is a podcast
        play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // A null playlist omits only the id extra; the load intent below is still attached.
        if (playlist != null) {
            play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast40152_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out rather than sent as an empty extra.
        if (originalTitle != null && !originalTitle.isEmpty()) {
            play.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", originalTitle);
        }

        // Tell the service to load playlists from the PlaylistManager if needed
        Intent loadPlaylistIntent = Podcast40152_PlaylistManager.createLoadIntent(c, "Podcast40152_playlist.json");
        // Created with a request code from RequestCodes.next() and flags 0, and carried inside the
        // play intent for the service to send.
        PendingIntent loadPlaylistPendingIntent =
                PendingIntent.getService(c, RequestCodes.next(), loadPlaylistIntent, 0);
        play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return play;
    }

    /**
     * Builds the share text for one item. With a title: the title, then artist, album and
     * formatted date in parentheses, skipping missing parts, then a space and the URI. Example:
     * title T, artist A, album B, no date gives "T (A, B) uri"; title T alone gives "T uri".
     * Without a title only the URI is used.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                // A part counts as present only when non-null and non-empty; these flags decide
                // which parts and separators are added.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                s = title;
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";

                    // Commas appear only between parts that exist: the artist leads when present,
                    // else the album, else the date stands alone.
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date through DateUtils in the device locale.
                            Date d = DateParser.parse(year);
                            s += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            s += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date d = DateParser.parse(year);
                        s += DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    s += ")";
                }

                // s always starts with the non-empty title here, so exactly one space separates
                // the description from the URI.
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
            else {
                // Without a title, a non-empty URI is the whole description; otherwise s stays
                // empty.
                String uri = item.uri;
                if (uri != null &&
                        uri.length() > 0) {
                    // Just display the source since that is all we have
                    s = item.uri;
                }
            }
        }

        // Every path ends here, so null items and items with neither title nor URI are also
        // wrapped in listening_to, with an empty s.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Ringtone request waiting for a permission answer: the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the playlist index, with -1 meaning nothing pending. The group
     * doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * ringtone type.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Second step of setting a ringtone, after canWriteSettings passed: WRITE_EXTERNAL_STORAGE is
     * also needed. With it granted the ringtone is set at once; otherwise the request is stored in
     * the pending fields and finished in onRequestPermissionsResult, or dropped if the user
     * declines the explanation dialog.
     */
    private void requestRingtone(final int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;

        // Ensure that the app has permission before trying
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without opting out of further
            // prompts, so an explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Podcast40152.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request; the
                                    // cancel listener below does the same for back presses and
                                    // outside taps.
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else {
                // Still need to request permission and just haven't asked or checked
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
                // ActivityCompat.requestPermissions handles the request asynchronously
                // Response is in onRequestPermissionsResult
            }
        } // Permission not granted
        else {
            // Have permission. Go ahead with the action
            switch (groupId) {
                // Group numbers map to RingtoneManager types; any other group sets nothing and
                // only clears the pending fields.
                case 1: setRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Podcast40152_PlaylistManager to load the saved playlist file. freshness is the maximum
     * age in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver call startPlaylistExpand.
     */
    private void loadPlaylist(long freshness) {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.action.LOAD",
                null,
                Podcast40152.this,
                Podcast40152_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast40152_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshness);
        startService(intent);
    }

    /**
     * Item whose info is being fetched or waiting to be fetched. onPrepareDialog reads it when the
     * progress dialog is shown, onSaveInstanceState saves it as "GettingTrackInfo", and a restored
     * value makes onCreate load the playlist with a zero age limit.
     */
    AudioItem trackInfoItem;

    /**
     * Receives retrieved info. It clears the running task and pending item at once, then posts the
     * dialog work to uiHandler: remove the progress dialog, compose the title and stream
     * statistics, store them in the info fields and show DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        // Cleared before posting so onSaveInstanceState no longer saves a pending request for an
        // item whose info has already arrived.
        backgroundTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    // Remove the "getting info" progress dialog before showing
                    // the info dialog. In case the info dialog fails to appear
                    // the user can still attempt to get the item info again
                    removeDialog(DIALOG_GETTING_ITEM_INFO);

                    // Prepare the descriptive text
                    String title;
                    String shoutcast;

                    // Generate the info title
                    if (downloadResult != null &&
                            downloadResult != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title, joined with the platform line separator.
                        if (downloadResult.getSongTitle().length() > 0) {
                            title = item.title + eol + eol + downloadResult.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(downloadResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners,
                                downloadResult.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners,
                                downloadResult.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners,
                                downloadResult.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate,
                                downloadResult.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Record the info and reset the scroll position
                    infoTitle = title;
                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // three sections for every info dialog built here.
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog starts at the top; onPrepareDialog scrolls to this offset.
                    infoScrollY = 0;

                    // Show the item info dialog
                    showingTrackInfo = true;
                    // Follows setting showingTrackInfo because onPrepareDialog fills the views
                    // only while that flag is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    String infoDescription;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask backgroundTask;
    /**
     * True from showing DIALOG_TRACK_INFO until its OK button or a cancel; saved and restored, and
     * a restored true makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * URL that isNewUrl compares against before fetching live-stream metadata; volatile so a write
     * from another thread becomes visible on the main thread. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for null and for the URL held in lastBadHtml; onPrepareDialog uses it to choose
     * between fetching stream metadata and showing the item without any.
     */
    private boolean isNewUrl(String requestedUrl) {
        return requestedUrl != null && !requestedUrl.equals(lastBadHtml);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void showTrackTitle(String format) {
        statusText = format;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(format);
        }
    }

    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads cacheService once into a local so the null check and getFilePath use the same value;
     * CacheSyncTask calls this off the main thread while onStop may null the field. Null or empty
     * paths count as missing.
     */
    private boolean cachedFileExists(String filePath) {
        AudioCacheService service = cacheService;
        return service != null &&
                filePath != null &&
                filePath.length() > 0 &&
                new File(service.getFilePath(filePath)).exists();
    }

    /**
     * First step for ringtone groups when the app may not write system settings: after the
     * explanation, the system WRITE_SETTINGS screen for this package opens with request code 50,
     * and onActivityResult continues with requestRingtone for the stored group and item.
     */
    private void requestSettingsPermission(final int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Bring the loaded playlist in line with the one the audio service is playing
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service's
        // playlist neither matches the current one nor is the same playlist as the new one, it
        // returns without handing the new list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist mostRecent = audioService.getPlaylist();
            if (mostRecent != null) {
                Playlist.ensureInitialized();

                // When the service's playlist matches the one currently shown, newPlaylist keeps
                // its own index and only the playback state is copied below.
                if (!mostRecent.matches(playlist)) {
                    if (!mostRecent.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Re-initialize current track index so it is correct
                    // since the playlist item instances are not shared
                    int mostRecentIndex = mostRecent.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is looked up in newPlaylist with
                    // indexOf, then with indexOfUri. Example: the service says 3 but item 3
                    // differs; the URI found at 5 gives 5, and not found gives -1.
                    if (mostRecentIndex == -1 ||
                            !AudioItem.areSame(mostRecent.getItem(mostRecentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem mostRecentItem = audioService.getCurrentItem();
                        if (mostRecentItem != null) {
                            mostRecentIndex = newPlaylist.indexOf(mostRecentItem);
                            if (mostRecentIndex == -1) {
                                mostRecentIndex = newPlaylist.indexOfUri(mostRecentItem.uri);
                            }
                        }
                        else {
                            mostRecentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(mostRecentIndex)) {
                        newPlaylist.setCurrentIndex(mostRecentIndex);
                    }
                }

                // Copied whenever the service has a playlist, so row indicators reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * One Toast is reused for mode changes, so a quick second tap replaces the visible text
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Applies a repeat mode to the service, the current playlist and the REPEAT_MODE preference,
     * stored by enum name in the preferences file named after SoundBoardActivity; commit writes
     * synchronously. The toast appears only for non-empty text, so the options-menu paths that
     * pass null change the mode silently.
     */
    private void setPlaylistRepeat(Playlist.RepeatMode repeatMode,
                                   String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the shared prefs
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Alert user to change
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts a track through the service: records the index on the playlist, hands the playlist to
     * the service and sends a PLAY intent with the index and any saved position. Nothing starts
     * when the adapter, the row item or the service is missing, though the playlist index has
     * already moved.
     */
    private void playTrack(int track) {
        // Mark the requested track index as the item to play
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Prepare to play the requested item
        Intent play = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so no track can start before setupAdapter has
            // created it.
            item = adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            // Be sure the newly selected playlist is set as the playing playlist
            audioService.setPlaylist(playlist);
            // Be sure to set the player mode if this is a podcast
            audioService.playerType = 2;
            audioService.setActive(true);

            // Immediately start playback
            play = new Intent(audioService.getPlayAction(), null, Podcast40152.this, audioService.getClass());
            play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);

            // Load previously saved playback position
            if (cacheService != null) {
                // Resume point the cache service saved for this URI; a negative value means none,
                // and no SEEK_TO extra is sent.
                int seekPos = cacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                }
            }

            // startService keeps the service running after this activity unbinds in onStop.
            startService(play);

            // Reset trackTitleView so new text will be filled
            trackTitleView = null;

            // Ensure service is bound
            if (!serviceBound) {
                // Binding with the play intent reconnects audioConnection when the earlier binding
                // is gone.
                serviceBindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device has phone
     * service; each failure shows a long toast. On success SetRingtoneService receives the item,
     * playlist folder and type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type requires phone service.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label used in the error toasts; throws IllegalArgumentException for any type other than the
     * three RingtoneManager constants that setRingtone receives.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Returns "podcast_event", built by lower-casing the screen type name.
     */
    private static String getEventName() {
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Starts a refresh from resources: publishes a playlist built without addTracks as the
     * manager's current playlist, with this screen's name, current shuffle mode and repeat off,
     * then sends EXPAND with the ids of the four track arrays and a request to save afterwards.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast40152_PlaylistManager.class);

        // Give the PlaylistManager the playlist info from resources
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Podcast40152/podcast_playlist_7";
        creator.source = Playlist.PlaylistSource.MANUAL;
        creator.shuffleMode = currentShuffleMode();
        creator.repeatMode = Playlist.RepeatMode.OFF;
        creator.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40152_Episode";
        // This local variable shadows the playlist field; only the manager receives it.
        Playlist playlist = creator.build();
        Podcast40152_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast40152_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast40152_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast40152_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast40152_track_types);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40152_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist and, when
     * bound, the cache service. It then restores the saved scroll position and, if both playlist
     * and service exist, handles a pending auto-play request the same way audioConnection does.
     */
    private void setupAdapter() {
        // Check to see if the adapter is currently set and
        // create it if not found
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Providing listeners to adapter keeps it free of references to the activity
            recyclerView.setAdapter(new PlaylistAdapter(
                    Podcast40152.this,
                    Podcast40152.this,
                    Podcast40152.this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast40152));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // A null cacheService is not passed, so the adapter keeps its existing source;
                // onStop and cache disconnection clear it explicitly.
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }

        // Scrolls to the index stored by savePosition, for example after a refresh reloads the
        // list.
        restoreScroll();

        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another playlist; either way
                // the request is consumed below.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if (autoStartPending) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    // Start playing from the beginning
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist when one exists, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", or 0 when no row is fully visible, along
     * with the playlist's playback state and current index. restoreScroll reads back only
     * listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen; gates the skip buttons and
     * every AudioServiceReceiver update.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so the answer there is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Starts a fresh CacheSyncTask on each call. AsyncTask.execute runs tasks one at a time on the
     * shared serial executor, so requests from both connections and the LOADED broadcast queue up
     * rather than overlap.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * If the refresh item exists, its action view is expanded at once and no later start is
     * needed; otherwise refreshInProgress remembers the request. Example: called in onCreate
     * before the menu exists, it sets the flag, and onCreateOptionsMenu calls this again once
     * refreshMenuItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshInProgress = refreshMenuItem == null;
    }

    /**
     * Always clears the remembered request, even when the menu item is absent.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Hands the playlist over through the manager's static setCurrentPlaylist slot before sending
     * SAVE for the playlist JSON file.
     */
    private void savePlaylistToFile() {
        // Save the selected playlist to the manager
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.action.SAVE",
                null,
                Podcast40152.this,
                Podcast40152_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40152_playlist.json");
        Podcast40152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist travels through the manager's
     * static slot and the index as TRACK_INDEX; CLEAR_TOP removes activities above an existing
     * episode screen rather than stacking another. AdLoader.showInterstitial receives the launch
     * wrapped in an ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast40152.this, Podcast40152_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast40152_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action handled in
     * onContextItemSelected, and its item id carries the playlist index. Without a bound cache
     * service only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Prevent action when the playlist is empty
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // Current means the service holds this playlist and the row is its current index.
            boolean itemCurrent = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);

            // Remote items not yet downloaded get download, stream and transport entries driven by
            // cache state; local or downloaded items take the else branch, driven by the
            // playlist's playback state.
            if (item != null &&
                    item.isRemote() &&
                    !item.isLocalFile() &&
                    !cacheService.isDownloaded(item.uri)) {
                // Download entries appear only for items in none of QUEUED, DOWNLOADING,
                // DOWNLOADED or PLAYING; download-and-play is also hidden while the item is
                // STREAMING.
                if (cacheActionsEnabled) {
                    // Offer download options only if not already queued, downloading,
                    // downloaded or playing
                    boolean notDownloading =
                            !(cacheService != null &&
                                    (cacheService.getState(item.uri) == CacheItem.CacheState.QUEUED ||
                                            cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING ||
                                            cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADED ||
                                            cacheService.getState(item.uri) == CacheItem.CacheState.PLAYING));
                    if (notDownloading) {
                        // Don't offer to play if currently streaming
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Offer cancel download option if currently downloading
                boolean downloading =
                        cacheService != null &&
                                cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                // Cancel is offered only while the state is DOWNLOADING.
                if (downloading) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                // Offer stream option if not downloading
                // not yet downloaded and not already playing
                boolean notPlaying =
                        cacheService != null &&
                                cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING &&
                                cacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADING &&
                                cacheService.getState(item.uri) != CacheItem.CacheState.DOWNLOADED &&
                                cacheService.getState(item.uri) != CacheItem.CacheState.PLAYING;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                if (notPlaying) {
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // Offer menu items to pause/stop/rewind current item
                // but only if currently playing or paused
                if (itemCurrent && audioService.isPlaying()) {
                    // Pause needs the service playing this row; stop needs it playing or paused;
                    // rewind needs a position above zero. A row that is not current offers rewind
                    // when the cache holds saved progress for it.
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (itemCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    // Offer to rewind if not playing here but a
                    // previous partial listen is saved
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Offer menu items to play/pause/stop/rewind only if current and currently active
                AudioService.PlaybackState playerState = playlist.playbackState;
                // For local or downloaded items, play is offered unless this row is current and
                // the stored state is Playing; pause when Playing or Preparing; stop unless
                // Stopped; rewind under the same rules as the remote branch.
                if (!itemCurrent ||
                        playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (itemCurrent) {
                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    // Offer to rewind if not playing here but a
                    // previous partial listen is saved
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete removes a downloaded copy, so it appears only when the cache reports the
                // URI downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every row regardless of cache state while shareEnabled is true.
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type identify this screen to the base class's analytics.
        return getString(R.string.Podcast40152_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Fixed answers to base-class queries: no custom window color, not a detail screen,
        // toolbar enabled.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens that may act as parent, read from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestSettingsPermission. If writing
     * settings is now allowed and a request is pending, requestRingtone continues with the storage
     * check; otherwise the pending request is dropped. Every result is also passed to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 &&
                            pendingPermissionItem != -1) {
                        requestRingtone(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service by intent; previous
     * and next control the service when it holds this playlist or else just move the local index;
     * shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                // Play starts from the playlist's current index, or 0 without a playlist; unlike
                // playTrack it sends no saved seek position.
                if (audioService != null) {
                    // Be sure the newly selected playlist is set as the playing playlist
                    audioService.setPlaylist(playlist);
                    // Make sure the player type id is set so the correct
                    // player will be used if the service is already running
                    audioService.playerType = 2;

                    // Immediately start playback
                    Intent play = new Intent(audioService.getPlayAction(), null, Podcast40152.this, audioService.getClass());
                    play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Be sure to set the player mode if this is a podcast
                    play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Records a Play event for this screen with the analytics helper.
                    Analytics.trackEvent("Podcast", "Play", "Podcast40152");
                }
            }
            break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Podcast40152.this, audioService.getClass());
                    startService(pause);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Podcast40152.this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.prev:
                // When the service holds another playlist only the local index moves and rows
                // redraw, so a later Play starts from the new index.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, Podcast40152.this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, Podcast40152.this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newShuffleMode;
                String toastText;

                // Toggles between SEQUENTIAL and SHUFFLE; the new mode is written only to the
                // playlist's field.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = newShuffleMode;
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(toastText);
                toast.show();
            }
            break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode newRepeatMode;
                String toastText;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the tap then selects ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setPlaylistRepeat(newRepeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setPlaylistRepeat(newRepeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setPlaylistRepeat(newRepeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * Runs the action chosen from a row's context menu: the group id picks the action and the item
     * id is the playlist index set in onCreateItemContextMenu. Item id -1 and unknown groups go to
     * the base class; every handled group returns true even when its guards did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Set Ringtone
                // Each ringtone group first needs permission to write system settings and then,
                // inside requestRingtone, storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(1, itemId);
                    }
                    else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Set Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(2, itemId);
                    }
                    else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Set Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(3, itemId);
                    }
                    else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        // getItem receives the raw index; a null result shows the
                        // could-not-get-item toast.
                        AudioItem singleItem = playlist.getItem(itemId);
                        if (singleItem != null) {
                            String text = describeItem(singleItem);
                            // An empty description falls back to a listening-to line with the app
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(Podcast40152.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Podcast40152.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Item Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        // Showing the progress dialog is what starts the fetch, in
                        // onPrepareDialog, for the trackInfoItem set just above.
                        showDialog(DIALOG_GETTING_ITEM_INFO);
                    }
                }
                break;
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);
                    // Downloads are attempted only for remote, non-live items.
                    if (playItem != null &&
                            playItem.isRemote() &&
                            !playItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The play PendingIntent is passed along as the download's autoplay
                        // intent, built with the whole playlist context and a fresh request code.
                        PendingIntent autoplayIntent = buildPlayPendingIntent(
                                Podcast40152.this,
                                playlist,
                                itemId,
                                playItem.title,
                                requestCode);

                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the URI and the autoplay extras
                            // to a service start.
                            if (cacheService != null) {
                                cacheService.startDownload(playItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", playItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast40152");
                        }
                        else {
                            Toast.makeText(Podcast40152.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            break;
            case 12: { // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null &&
                            downloadItem.isRemote() &&
                            !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same routing as download-and-play, but with autoplay off and no play
                            // intent.
                            cacheService.download(downloadItem.uri, false);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;
            case 13: { // Cancel download
                // Cancelling is done only through the bound service.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
            }
            break;
            case 14: // Stream
            case 15: { // Play
                // Stream and play both go through playTrack; whether the item streams or plays
                // from cache is left to the service.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast40152");
            }
            break;
            case 16: { // Pause
                // Pause and stop act only when the chosen row is the service's current item of
                // this playlist, matching the conditions under which the menu offered them.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pause = new Intent(audioService.getPauseAction(), null, Podcast40152.this, audioService.getClass());
                    startService(pause);
                }
            }
            break;
            case 17: { // Stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stop = new Intent(audioService.getStopAction(), null, Podcast40152.this, audioService.getClass());
                    startService(stop);
                }
            }
            break;
            case 18: { // Rewind
                if (audioService != null &&
                        playlist != null) {
                    // For the current item the player seeks to 0 and the saved progress is
                    // cleared; for any other item only the saved progress is cleared, which needs
                    // the cache service. Rows redraw only if one of these happened.
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // With the bound service the cached file is deleted directly; otherwise a
                        // DELETE intent starts the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", deleteItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads any auto-play request and
     * obtains the playlist: expandable playlists are loaded asynchronously through the manager
     * unless it is already busy, others are built from resource arrays at once. Services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a manager to register for services broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40152_activity_title);

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content does not change the list's size, so the RecyclerView can skip re-measuring
        // itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Ensure accent color is ready to go
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean forceLoadPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A pending info request forces a load with a zero age limit further down.
                forceLoadPlaylist = true;
            }

            // Restore the dialog field values
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status message to prevent intermediate results from sticking
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu restarts an animation that was running before
            // recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on first creation: after recreation the intent is the same, and reading it again
        // would replay a track request already consumed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // While the manager is already loading or expanding, no new request is sent; the running
        // one broadcasts its result to PlaylistManagerReceiver, registered in onStart.
        if (Podcast40152_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Fresh start only; after recreation the saved playlistExpandable and
                // needRefreshAction are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40152_track_types, R.array.Podcast40152_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation; the menu does not exist yet,
            // so onCreateOptionsMenu starts it.
            if (Podcast40152_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast40152_track_types, R.array.Podcast40152_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // A zero age limit forces a fresh load when an info dialog is showing or pending;
                // otherwise a saved playlist up to 86400000 ms, that is 24 hours, old is accepted.
                loadPlaylist((showingTrackInfo || forceLoadPlaylist)
                        ? 0L
                        : 86400000L);
            }
            else {
                // Provide the playlist info from resources
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.name = "Podcast40152/podcast_playlist_7";
                creator = creator.addTracks(this, R.array.Podcast40152_track_files, R.array.Podcast40152_track_titles, R.array.Podcast40152_track_descriptions, R.array.Podcast40152_track_types);
                creator.source = Playlist.PlaylistSource.MANUAL;
                // Neither the playlist nor the service is set during onCreate, so
                // currentShuffleMode yields SEQUENTIAL here.
                creator.shuffleMode = currentShuffleMode();
                creator.repeatMode = Playlist.RepeatMode.OFF;
                creator.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40152_Episode";
                playlist = creator.build();
                // The service is not bound yet, so setupAdapter only builds the list; any
                // auto-play waits for audioConnection.
                setupAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: the track info dialog around an inflated view kept in infoView,
     * and an indeterminate progress dialog whose cancellation aborts the running fetch. The
     * framework calls this once per id until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so a later save
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_ITEM_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs: the task is interrupted, the pending item
                        // dropped and the dialog discarded so the next request builds it anew.
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_ITEM_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The inflated info layout; only onCreateDialog sets it.
     */
    private View infoView;

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * showShareAction and needRefreshAction; a refresh requested before the menu existed starts
     * its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success = true;

        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(inflater, menu, true) && success;

        return success;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Terminate any information retrieval task
        if (backgroundTask != null) {
            // Any info fetch is cancelled with interruption and the pending item and service
            // reference are dropped; unbinding is done in onStop.
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        trackInfoItem = null;

        // Release the audio service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options-menu actions. Entries that set intent start that activity after the switch, and
     * success true keeps the base class from handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean success = false;
        Intent intent = null;

        switch (itemId) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                success = true;
            }
            break;
            case R.id.refresh:
                // The scroll position is saved first so restoreScroll returns there when the
                // refreshed playlist arrives.
                savePosition();

                // Start playlist expander service if needed
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast40152");

                success = true;
                break;
            case R.id.goto_current_track:
                // Going to the current track needs the service to hold this playlist and a current
                // index; otherwise a toast explains, and the item still counts as handled.
                if (playlist != null && audioService != null) {
                    boolean serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (serviceHasList && trackIndex != -1) {
                        intent = new Intent(Podcast40152.this, Podcast40152_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast40152_PlaylistManager.setCurrentPlaylist(playlist);
                        success = true;
                    }
                }
                if (!success) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    success = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Podcast40152.this, audioService.getClass());
                    startService(stop);
                }
                success = true;
                break;
            case R.id.share: {
                String shareStatus = "";

                // With an active service, shares its now-playing text, ignoring the no_track
                // placeholder, followed by the current track URI; otherwise describes this
                // playlist's current item. An empty result becomes a listening-to line with the
                // app name.
                if (audioService != null && audioService.isActive()) {
                    String sourceTitle = audioService.getNowPlayingText();
                    if (sourceTitle != null &&
                            sourceTitle.length() > 0 &&
                            !sourceTitle.equals(getString(R.string.no_track))) {
                        shareStatus = getString(R.string.listening_to, sourceTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareStatus.length() > 0) {
                            shareStatus += " ";
                        }
                        shareStatus += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareStatus = describeItem(playlist.getCurrentItem());
                }

                if (shareStatus.length() == 0) {
                    shareStatus = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                startActivity(shareIntent);
                success = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                // The shuffle entries set the mode on the playlist only and leave success false,
                // so the base class also receives the item.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
            }
            break;
            case R.id.repeat_mode_off:
                // Repeat entries go through setPlaylistRepeat without a toast and need a playlist.
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
        }

        if (success && intent != null) {
            startActivity(intent);
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position on every pause so a later load can scroll back to it.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they show. The info dialog writes each section only when its
     * text is non-empty and otherwise hides heading, divider and text; the progress dialog starts
     * the retrieval task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is true; otherwise the dialog keeps
                // what it last displayed.
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title falls back to track_has_no_title.
                            titleText.setText((infoTitle != null && infoTitle
                                    .length() > 0) ? infoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null &&
                                infoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(infoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null &&
                                infoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(infoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(infoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null &&
                                infoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(infoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if (infoDescription != null &&
                                infoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(infoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Get the scroll view of the dialog
                                // and schedule a scroll to the saved position
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                // Posting the scroll lets it run after the dialog lays out, when
                                // the content is tall enough to reach the saved offset.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_ITEM_INFO:
                // Live streams fetch stream metadata through Downloader unless their URL equals
                // lastBadHtml, in which case the item is shown without metadata. Other items go to
                // AssetInfoTask for bundled assets or RemoteInfoTask otherwise; each task is
                // stored in backgroundTask so it can be cancelled.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            final Downloader.DownloadListener infoRetrievalCallback = new Podcast40152TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(infoRetrievalCallback);
                            backgroundTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener infoRetrievalCallback = new Podcast40152TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoRetrievalCallback);
                            backgroundTask = assetTask;
                            try {
                                String url = item.uri;
                                // Asset paths get the playlist folder as prefix when one is set;
                                // for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // When the asset cannot be opened no task starts, so the pending
                                // state is cleared and the progress dialog removed through the
                                // handler.
                                e.printStackTrace();
                                backgroundTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Failed to launch info retrieval task
                                            // which will crash dialog if attempted
                                            removeDialog(DIALOG_GETTING_ITEM_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoRetrievalCallback);
                            backgroundTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Trigger a callback so dialog is not stuck
                    if (uiHandler != null) {
                        // Without an item no task would ever close the dialog, so it is removed on
                        // the next handler turn.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_ITEM_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = true;

        // Shows go-to-current-track only when the service holds this playlist and it has a current
        // index, the same test onOptionsItemSelected applies.
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean enableGotoCurrent = false;
            boolean serviceHasList = false;
            int trackIndex = -1;

            if (playlist != null && audioService != null) {
                serviceHasList = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
                enableGotoCurrent = serviceHasList && trackIndex != -1;
            }
            gotoCurrentItem.setVisible(enableGotoCurrent);
        }

        success = super.onPrepareOptionsMenu(menu) && success;

        return success;
    }

    /**
     * Request codes 1 to 3 are the ringtone groups used by requestRingtone. A grant sets that
     * ringtone type for the pending item; a denial or empty result sets nothing. The pending
     * fields are cleared afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are refreshed on return: an EXPANDED status runs expansion again, a
        // SAVED status reloads the file if it is at most 24 hours old, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast40152_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over retained state before recreation; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Keys written here must match those read in onCreate, including the spelling "LastBad7Html".
     * The dialog's scroll offset is captured from its scroll view only while the info dialog is
     * showing; otherwise "TrackInfoScrollY" is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save the last URL that came from a bad html status code
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the dialog field values
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            // Ensure scroll position is current
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service, starts and binds the cache service and registers the four local
        // receivers, each only if not already done, so repeated onStart calls without onStop
        // neither double-bind nor double-register.
        super.onStart();

        // Attach to playback service
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding only; the service outlives unbinding when playTrack or a control action has also
        // started it with startService.
        if (!serviceBound && !serviceBindRequested) {
            // No existing service connection, create and bind
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Started as well as bound so it keeps running after onStop unbinds; BIND_IMPORTANT
            // asks the system to treat the service as important to this client.
            startService(cacheIntent);

            bindService(
                    cacheIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound &&
                cacheService != null) {
            // Already bound: the file selection is repeated exactly as in cacheConnection.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast40152_cache.dat");
        }

        // Attach to audio cache receiver
        if (cacheReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent through the same manager within
            // this process, on the main thread.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Attach to audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Attach to ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
            }
        }

        // Attach to playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Tears down in order: saves the playlist, cancels the cache sync, unbinds the audio
        // service, detaches the cache source from the adapter, asks for the cache to be saved,
        // unbinds the cache service, unregisters receivers and drops cached views. The adapter is
        // detached before the cache service is released.
        super.onStop();

        // Persist the expanded playlist unless the manager is still working on it
        if (playlistExpandable && !Podcast40152_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding so this save does not overlap its
            // work.
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            // Cancelled before the services are released; the task checks isCancelled between
            // items, and a cancelled AsyncTask gets onCancelled instead of onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach from playback service
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Release hold on service data by detaching it from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Called before cacheService is set to null, with whatever value it holds, possibly null.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Detach receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reacts to cache service broadcasts: status changes and loads of this screen's cache files
     * redraw the rows, deleting a file of this playlist shows a toast, and error messages appear
     * as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast40152.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync and a redraw.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast40152_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast40152.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the audio service state, off the main thread. It reads the playlist and audioService
     * fields directly and takes cacheService once at the start. onStop cancels it before releasing
     * the services.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheUpdated = false;
            AudioItem checkItem;
            // Read once so the whole run uses one instance even if onStop nulls the field;
            // playlist and audioService are still read from the fields at each use.
            final AudioCacheService cacheService = Podcast40152.this.cacheService;

            if (playlist != null &&
                    cacheService != null) {
                // Storage availability decides whether a cached file can count as readable;
                // download permission decides whether queued items are started.
                boolean cachePreferenceFilter = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Loop through the current playlist
                    // and update the item state in the cache
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    checkItem = (serviceHasPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    final int itemCount = playlist.size();

                    // Checks isCancelled before each item so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        final boolean itemIsPlaying = item.isSameAs(checkItem);

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // Clear downloaded status if file does not exist
                            if (cacheItem.pinned) {
                                // A pinned entry whose file is missing, or whose storage is
                                // unavailable, is unpinned. A non-pinned DOWNLOADED entry is
                                // pinned when its file is readable and reset to NONE when not;
                                // that branch always reports a change.
                                boolean isReadable = cachePreferenceFilter &&
                                        cachedFileExists(cacheItem.fileName);
                                if (!isReadable) {
                                    cacheService.setPinned(uri, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReadable = cachePreferenceFilter &&
                                        cachedFileExists(cacheItem.fileName);
                                if (isReadable) {
                                    cacheService.setPinned(uri, true);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }

                            // Process queued items
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued remote non-live items start downloading when downloads are
                            // allowed; other queued items stay queued.
                            if (autoDownload &&
                                    itemState == CacheItem.CacheState.QUEUED) {
                                // If download is enabled and item is queued, start downloading
                                if (item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) {
                                // Fix a stale playing/streaming status unless this
                                // is truly the actively playing item
                                if (!serviceHasPlaylist ||
                                        !itemIsPlaying) {
                                    // A PLAYING or STREAMING record left from earlier becomes
                                    // STOPPED unless this item is the service's current item of
                                    // this playlist.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // Initialize the cache info
                        // so correct status is displayed
                        if (serviceHasPlaylist && itemIsPlaying) {
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED when paused; a stopped service leaves the record as it
                            // is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Mark all downloaded items, but do not alter item states
                    // since the service is not running, so any "active" state
                    // is out of date
                    final int itemCount = playlist.size();
                    // Without the service only the pinned and downloaded records are reconciled,
                    // with the same rules as above.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // Clear downloaded status if file does not exist
                            if (cacheItem.pinned) {
                                boolean isReadable = cachePreferenceFilter &&
                                        cachedFileExists(cacheItem.fileName);
                                if (!isReadable) {
                                    cacheService.setPinned(uri, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReadable = cachePreferenceFilter &&
                                        cachedFileExists(cacheItem.fileName);
                                if (isReadable) {
                                    cacheService.setPinned(uri, true);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onPostExecute(Boolean cacheUpdated) {
            // Rows redraw only when some record changed and the task was not cancelled.
            if (!isCancelled() && cacheUpdated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Registered for the ringtone service's result broadcasts; both actions are accepted without
     * any handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone is set
            }
            else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do when error message comes
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist, keep the previous repeat and shuffle modes, reconcile with the service and rebuild
     * the adapter; LOADED also saves it. NOT_LOADED falls back to expansion, and ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is playing this playlist or nothing at all
                boolean serviceHasList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Take shuffle/repeat preferences from last instance
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                // Modes are read from the outgoing playlist before it is replaced, so a reload
                // keeps the user's choices.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null result leaves the old playlist and adapter in place.
                Playlist loadedPlaylist = Podcast40152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update loaded items with the service state
                    syncWithService(playlist);

                    // setupAdapter may also consume a pending auto-play request now that a
                    // playlist exists.
                    setupAdapter();
                    savePlaylistToFile();

                    // serviceHasList was computed against the previous playlist: true when the
                    // service held none or the same one, in which case it receives the new
                    // instance; a service holding another playlist keeps it.
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources instead.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is playing this playlist or nothing at all
                boolean serviceHasList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Take shuffle/repeat preferences from last instance
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast40152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update loaded items with the service state
                    syncWithService(playlist);

                    setupAdapter();

                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from audio service broadcasts and ignores all of them while the service
     * holds a different playlist: state changes redraw rows, position changes move the seek bar
     * and time label, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Exit if this playlist is inactive in AudioService
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Shown through showTrackTitle so the message is also kept in statusText and
                    // saved.
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchType, int swatchPrimaryColor) {
        // -1 leaves the previous swatch in place.
        if (swatchType != -1) {
            toolbarSwatch = swatchType;
        }
    }

    private int toolbarSwatch;

    /**
     * Leaving the screen by user action needs no handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler in this layout and uses it without a null check, so the
        // layout must contain it; the other views are looked up with null checks.
        setContentView(R.layout.audio_main);
    }
}
