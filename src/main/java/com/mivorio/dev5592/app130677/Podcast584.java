/*
 * Runs a podcast playlist screen that shows episodes in a RecyclerView and drives playback,
 * downloads and ringtone export through bound services. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast584_PlaylistManager to load or expand it, and the
 * answer comes back later as a local broadcast. onStart binds AudioService and AudioCacheService
 * and registers four receivers; onStop saves state, unbinds the services and unregisters the
 * receivers, so the two callbacks must stay paired. Each new playlist is merged into the service
 * by applyPlaylist and then shown by updateList. CacheSyncTask runs in the background to keep
 * every item's cache state in line with the files on disk and with what the service is playing.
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
import android.content.res.AssetManager;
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
import java.util.concurrent.TimeUnit;

/**
 * The activity passes itself as the click, context-menu and adapter listener to the
 * PlaylistAdapter it creates in updateList. Row taps therefore arrive in onItemClick and row
 * long-presses arrive in onCreateItemContextMenu.
 */
public class Podcast584 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * Static switch checked in onCreateItemContextMenu; while it is true, remote tracks that are
     * not yet cached can offer the download entries.
     */
    private static boolean downloadAllowed = true;

    // menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group IDs also serve as permission request codes. They
     * pass through requestRingtonePermission and come back in onRequestPermissionsResult and
     * onActivityResult, so changing one of these values changes the switch cases in all three
     * places.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * A context menu item carries its action in the group ID and the playlist index in the item
     * ID, and onContextItemSelected splits them the same way. These group values must stay
     * distinct from one another.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ONLINE = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * Selecting this group stores the chosen item in pendingItem and opens DIALOG_RETRIEVE, which
     * starts the metadata fetch.
     */
    private static final int GROUP_TRACK_INFO = 6;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs. DIALOG_RETRIEVE is the progress dialog shown while track info loads, and
     * showTrackInfo removes it before it shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_RETRIEVE = 3;

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult matches on it to continue the ringtone flow.
     */
    private static final int REQUEST_120 = 50;

    /**
     * A single checker shared by all instances of this activity; isParentReachable queries it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both views are created in onCreate. The service connection callbacks, receivers and onStop
     * read recyclerView's adapter without a null check, so they depend on onCreate having already
     * run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcast manager obtained in onCreate. All four receivers are registered on it in
     * onStart and unregistered from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart checks
     * for null so a second start does not register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the refresh action item only while the menu exists and refreshNeeded is true. In every
     * other case it is null, and showRefreshProgress then defers the spinner.
     */
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it in once. It is passed to
     * AppUtils.getAppName when a share text has to fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Updated from onToolbarSwatchReady, which skips the -1 "no colour" value.
     */
    private int toolbarColor;

    /**
     * Inflated once in onCreateDialog and filled in each time the dialog is shown, in
     * onPrepareDialog. onSaveInstanceState also reads its scroll view.
     */
    private View trackInfoView;
    /**
     * True means a refresh spinner was requested while the refresh menu item did not yet exist.
     * onCreateOptionsMenu replays it, and the flag is saved as "StartProgressWhenActionReady" so
     * the spinner survives a rotation.
     */
    private boolean refreshInProgress;
    /**
     * Set when the playlist can be expanded from a remote source. It decides whether
     * onCreateOptionsMenu keeps the refresh action or removes it.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the track info dialog is shown until OK or cancel closes it. It is
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;

    /**
     * One shared Toast lets repeated shuffle or repeat taps replace the text on screen instead of
     * queueing a new toast for every tap.
     */
    private Toast toast = null;
    private int seekPositionCache = -1 ^ (1 << 29);
    private int seekPositionLast = -1 ^ (1 << 29);
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindStarted is set as
     * soon as bindService is called. Together they stop onStart and playTrack from binding twice
     * before the connection arrives, and onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;
    /**
     * Feature switches for the context menu groups. With ringtone, notification and alarm false,
     * onContextItemSelected ignores those three groups; share is on both for rows and for the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask cacheTask;
    /**
     * Last text placed in the track title view, either a status or an error message. It is saved
     * and reapplied through setTrackTitle on recreation.
     */
    private String statusText;

    /**
     * Flipped on every blinkTimer tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created during activity construction, so runnables posted to it run on the main thread after
     * the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or updateList uses it, whichever finds both playlist and service first,
     * and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when there is no explicit autoplay index. onCreate resets it to
     * false, and it is cleared wherever it is acted on.
     */
    private boolean autoStartPending;
    /**
     * Vertical scroll offset of the track info description. onSaveInstanceState captures it, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track info dialog. setTrackInfo fills these fields, onPrepareDialog reads
     * them, and they go through the saved instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null. It is saved under "GettingTrackInfo" so a
     * fetch that was interrupted by recreation can be restarted.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask currentTask;

    /**
     * Volatile so a write from another thread is seen at once. isDifferentFromLastBad compares it
     * with a live stream URL to decide whether to download that stream's info again.
     */
    volatile String lastBadHtml;
    /**
     * Set true when the activity hands back a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from Podcast584_PlaylistManager loading or expanding, rather than
     * being built directly from resources. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Callers test it for
     * null before each use.
     */
    private AudioService audioService;
    /**
     * Pair of flags like serviceBound and serviceBindStarted, but for the cache service.
     * cacheStarted is set when the start and bind are issued, and cacheBound when the connection
     * arrives.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheSource;

    // build a pending intent to play a track from the playlist
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist pl, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, pl, index, title);
        // Request codes must differ between tracks. PendingIntents whose intents differ only in
        // extras are treated as the same intent, so a reused code would replace an earlier track's
        // play request. Flags 0 means default behaviour with no update or cancel of an existing
        // match.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // build an intent to play a track from the playlist
    private static Intent createPlayIntent(Context context, Playlist pl, int index, String title) {
        // Addresses AudioService directly with its PLAY action; the track index and player type
        // travel as extras.
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        // The activity sends the same player type value 2 in every intent to AudioService and
        // assigns 2 to its playerType field, so all of these places must change together.
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // The playlist ID is attached only when a playlist is given; without it the service gets
        // just the index.
        if (pl != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", pl.id);
        }
        // Tells the service which action prefix Podcast584_PlaylistManager uses, so the service
        // can talk back to the right manager.
        intent.putExtra(
                "com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast584_PlaylistManager.getActionPrefix());
        // An empty title is left out so the extra is either missing or meaningful.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // Embeds a second PendingIntent that starts the manager's load of
        // Podcast584_playlist.json. It uses a fresh request code from RequestCodes so it does not
        // collide with other pending intents.
        Intent loadIntent =
                Podcast584_PlaylistManager.createLoadIntent(context, "Podcast584_playlist.json");
        intent.putExtra(
                "com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text in the form title (album, artist, date) uri and wraps it in the
     * listening_to string. For example, title "Ep 1" with artist "Host" and no album or date gives
     * "Ep 1 (Host) " followed by the URI. With no title the URI alone is used, and a null track
     * yields the format string applied to an empty string.
     */
    private String buildListeningText(AudioItem track) {
        String listeningTo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String date = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one detail exists, and the first
                // detail present is written without a leading comma.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasDate) {
                            // The date string goes through DateParser and is shown as a date with
                            // an abbreviated month, formatted for the user's locale.
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(
                                    this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date dt = DateParser.parse(date);
                        title += DateUtils.formatDateTime(
                                this, dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                // This branch has a non-empty title, so one space always separates the text from
                // the URI.
                listeningTo = (title.length() > 0 ? title + " " : title) + track.uri;
            } else if (track.uri != null && track.uri.length() > 0) {
                listeningTo = track.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Returns true when the telephony manager is missing and false only for PHONE_TYPE_NONE.
     * setRingtoneFromItem uses it to refuse phone ringtones on devices without a radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the method reports true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only media and any other state make the ringtone
     * flow fall back to its error toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Reconciles this screen's playlist with the service's once the binding is up, then starts the
     * cache sync and any pending autoplay. The order matters: the playlist has to be settled
     * before playTrack hands it to the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service that may return null, which is why the
            // playlist logic below also checks audioService.
            ServiceBinder sb = (ServiceBinder) binder;
            Podcast584.this.audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // get the service playlist
                Playlist empty = audioService.getPlaylist();
                // A service with no playlist simply takes this one. If it already has the same
                // playlist, the activity adopts the service's copy so the current index and
                // playback state shown match what is actually playing.
                if (empty == null || empty.size() == 0) {
                    // service is empty, set it to this
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // check if service is currently playing this
                    if (playlist.isSamePlaylist(empty)) {
                        // Replaces the local playlist with the service's instance, so from here on
                        // both sides share one object.
                        playlist = empty;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // refresh list to update with loaded playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(empty);
                        }
                    }
                }
                // start cache synchronization now that we have a playlist
                startCacheSync();
                // Autoplay fires only when the service is stopped, or paused on a different
                // playlist. A track the user paused in this same playlist is left alone, so
                // returning to the screen does not restart it.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Either pending request is consumed here even when the service was busy. The
                // flags are reset so updateList does not try to start playback a second time.
                if (autoPlayTrack >= 0) {
                    // reset pending autoplay index
                    if (serviceIdle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (serviceIdle)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, this selects its cache files, reactivates the audio service if
     * it holds this playlist, gives the adapter its status source and starts a cache sync. A sync
     * can therefore run once per connection, and each start replaces cacheTask with a new task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            Podcast584.this.cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file, then asks the service to load this screen's cache
            // file through loadCacheFileIfNotMarked. A LOADED broadcast naming either file
            // triggers another sync in AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast584_cache.dat");
            // If the audio service already holds this playlist, it is marked active again.
            if (audioService != null && playlist != null) {
                Playlist svc = audioService.getPlaylist();
                if (playlist.isSamePlaylist(svc))
                    audioService.setActive(true);
            }
            // refresh list to update with cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter uses the cache service to show per-row download state, so it must be
            // given the service here and have it taken away again on disconnect and in onStop.
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            // start sync now that we have a cache
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its status source so rows stop reading a service that is gone.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Blink callback for the current-time view. Each run shows the view when titleVisible is true
     * and hides it otherwise, then flips the flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Polls the service's position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so it stops by itself once playback ends or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the position is unknown. The bar is still given -1, but the text
                    // shows "0:00".
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.formatMillis(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the pending action first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. There are three paths: explain
     * and then ask, ask directly, or, when the permission is already held, act at once and clear
     * the pending state.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing the ringtone file needs external storage access; write-settings access was
        // checked before this method was called.
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When Android recommends showing a rationale, the app explains first and sends the
            // system request only after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode rather than the
                                        // parameter, because the listener runs later, after the
                                        // dialog is answered.
                                        ActivityCompat.requestPermissions(
                                                Podcast584.this, new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button shares this listener, so any button
                                        // other than OK drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code equals the menu group, so the result handler knows which
                // ringtone type to set.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the group to a RingtoneManager type; for example, GROUP_NOTIFICATION (2)
            // becomes TYPE_NOTIFICATION. Other codes do nothing.
            switch (requestCode) {
                case GROUP_RINGTONE:
                    setRingtoneFromItem(
                            trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtoneFromItem(
                            trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtoneFromItem(
                            trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already granted, so nothing is pending any more.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 in both fields means no ringtone request is in flight. The fields are set by the two
     * request methods and cleared after a result, a refusal or a cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks the playlist manager to load the saved JSON if it is younger than timeoutMS. The answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expand.
     */
    private void loadPlaylistIfStale(long timeoutMS) {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.LOAD", null,
                Podcast584.this, Podcast584_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast584_playlist.json");
        // onCreate passes 0 here when track info is showing, and one day in milliseconds
        // otherwise.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMS);
        // A started service runs this request independently of the activity, so the reply can
        // reach a recreated instance.
        startService(intent);
    }

    /**
     * Builds an empty playlist with this screen's name, modes and detail activity, publishes it
     * through the manager's static shared slot, then sends the resource array IDs so the manager
     * can fill in the tracks and save them. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast584_PlaylistManager.class);
        // Shuffle mode comes from getPlayMode, so it keeps whatever the current playlist or the
        // service uses. Repeat always starts OFF.
        Playlist.PlaylistExpander exp =
                new Playlist.PlaylistExpander(this);
        exp.name = "Podcast584/podcast_playlist_46";
        exp.source = Playlist.PlaylistSource.MANUAL;
        exp.shuffleMode = getPlayMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast584_Episode";
        Playlist playlist = exp.build();
        // Passed through a static slot rather than the intent, so the shared playlist must be set
        // before startService is called.
        Podcast584_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast584_track_files);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast584_track_titles);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast584_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast584_track_types);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast584_playlist.json");
        // Tells the manager to write the expanded result back to Podcast584_playlist.json, so the
        // next load can use it without expanding.
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner now, or defers it until the menu exists.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its data
     * afterwards, then restores the scroll position. If both playlist and service are known, it
     * also runs a pending autoplay with the same idle rule as onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        // On first use the activity is passed as all three listeners. cacheService may still be
        // null here; the cache connection sets it on the adapter later.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast584));
        else {
            // Later calls keep the adapter and replace its playlist, which keeps the
            // RecyclerView's views.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheStatusSource(cacheService);
            }
        }
        // Scrolls back to the saved "listIndex" every time the list is rebuilt.
        restoreListPosition();
        // Without both playlist and service, pending autoplay requests wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // The explicit index wins over autoStartPending, and it is cleared even when the
            // service was busy so it fires at most once.
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isLoaded = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isLoaded))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                // Same idle test as the autoplay branch: stopped, or paused on a different
                // playlist.
                Playlist serviceList = audioService.getPlaylist();
                boolean isLoaded = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isLoaded))
                    playTrack(0);
            } else
                return;
            // Reached only after one of the two autoplay branches; the plain else above returns
            // early so the flag is left untouched.
            autoStartPending = false;
        }
    }

    /**
     * True when the service holds this playlist, whether or not audio is sounding right now.
     * Receivers and the prev/next buttons use it to decide between talking to the service and
     * moving the local cursor.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills a row's long-press menu. There are two branches: remote episodes that are not live and
     * not downloaded get download and stream entries, while every other item gets play controls
     * based on the playlist's playback state. Both branches add pause, stop and rewind only for
     * the current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // A missing playlist or an out-of-range index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // A null item still gets a generic header title.
        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service only the share entry, added at the end, can appear.
        if (cacheService != null) {
            boolean haveItem = item != null;
            boolean streamable = haveItem && item.isRemote();
            boolean live = haveItem && item.isLiveStream();
            boolean downloaded =
                    haveItem &&
                            cacheService.isDownloaded(item.uri);
            // Streamable, not live and not already downloaded: these are the items that can be
            // fetched or streamed.
            if (streamable && !live && !downloaded) {
                // Download entries depend on both the static switch and the item's cache state.
                if (downloadAllowed) {
                    boolean shouldShowDownload = false;
                    String url = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cs = cacheService.getState(url);
                        // Download is hidden while the item is queued, downloading, already
                        // downloaded or playing, so a file is never requested twice.
                        shouldShowDownload = cs != CacheItem.CacheState.QUEUED &&
                                cs != CacheItem.CacheState.DOWNLOADING &&
                                cs != CacheItem.CacheState.DOWNLOADED &&
                                cs != CacheItem.CacheState.PLAYING;
                    }

                    // add download and play
                    if (shouldShowDownload) {
                        // Download-and-play is also dropped while streaming, but plain download is
                        // still offered.
                        if (cacheService.getState(item.uri) !=
                                CacheItem.CacheState.STREAMING)
                            menu.add(
                                    GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);

                        // add download
                        menu.add(
                                GROUP_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // add cancel download
                boolean shouldShowCancel = false;
                String url = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheState cs = cacheService.getState(url);
                    // Cancel appears only while bytes are actually arriving.
                    shouldShowCancel = cs == CacheItem.CacheState.DOWNLOADING;
                }
                if (shouldShowCancel) {
                    menu.add(
                            GROUP_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // add play online
                boolean shouldShowOnline = false;
                if (cacheService != null) {
                    CacheItem.CacheState cs = cacheService.getState(url);
                    // Streaming is offered in every state except streaming, downloading,
                    // downloaded or playing.
                    shouldShowOnline = cs != CacheItem.CacheState.STREAMING &&
                            cs != CacheItem.CacheState.DOWNLOADING &&
                            cs != CacheItem.CacheState.DOWNLOADED &&
                            cs != CacheItem.CacheState.PLAYING;
                }
                if (shouldShowOnline)
                    menu.add(
                            GROUP_PLAY_ONLINE, index, 0,
                            R.string.audio_context_menu_stream);

                // check if track is current.
                boolean trackIsCurrent = false;
                // A track counts as current only when the service holds this same playlist and its
                // cursor is on this row.
                if (audioService != null)
                    trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean onThisTrack = trackIsCurrent && playlist.isCurrentIndex(index);

                // add pause if this track is the current one and playing
                if (onThisTrack &&
                        audioService.isPlaying()) {
                    menu.add(
                            GROUP_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop applies to the current track while it plays or is paused; rewind is added
                // when the service position is past 0 ms.
                if (onThisTrack &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // add stop on the current track while playing or paused
                    menu.add(
                            GROUP_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        // add rewind
                        menu.add(
                                GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // other tracks can still be rewound if progress was saved
                    menu.add(
                            GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Local, live and downloaded items use the playlist's own playbackState rather
                // than querying the service.
                boolean trackIsCurrent = false;
                if (audioService != null)
                    trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean onThisTrack = trackIsCurrent && playlist.isCurrentIndex(index);
                // playbackState reflects the service as of the last applyPlaylist call.
                AudioService.PlaybackState ps = playlist.playbackState;
                // Play is offered everywhere except on the current track while it is playing; a
                // paused current track gets both play and stop.
                if (!onThisTrack || ps != AudioService.PlaybackState.Playing) {
                    menu.add(
                            GROUP_PLAY, index, 0,
                            R.string.audio_context_menu_play);
                }
                if (onThisTrack) {
                    // Pause also covers Preparing, so a track that is still buffering can be held.
                    if (ps == AudioService.PlaybackState.Playing ||
                            ps == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop is shown for every state except Stopped.
                    if (ps != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        // add rewind
                        menu.add(
                                GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // add rewind for items with a saved position
                    menu.add(
                            GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                }
                // add delete
                if (item != null &&
                        cacheService.isDownloaded(item.uri)) {
                    // Delete needs a cached copy on disk, as reported by the cache service.
                    menu.add(
                            GROUP_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is independent of the cache service and is added last.
        if (shareEnabled) {
            // add share
            menu.add(
                    GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Shuffle mode is resolved in order: the local playlist's mode, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        // fall back to the current playlist or the service when no mode is configured
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * getPreferences stores values under this activity's class name, so the saved index belongs to
     * this screen only. It defaults to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls only when the layout manager exists.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, the playback state name and the current track index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // save list scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list, so row 0 is
            // stored instead.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // also save the player state and the current track
                    if (playlist != null) {
                        // The state enum is stored by name, so renaming a PlaybackState constant
                        // makes older saved values unreadable.
                        ed.putString(
                                "playerState",
                                playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, so the values are on disk when
                    // onPause finishes.
                    ed.commit();
                }
            }
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each sync creates a new task. The onStop
     * cancel stops only the most recent one, held in cacheTask.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null)
            cacheTask.execute();
    }

    /**
     * If the menu item exists, the spinner is shown now and nothing is left pending. Otherwise
     * refreshInProgress records the request so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshProgress() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        refreshInProgress = start;
    }

    /**
     * Clears the pending request as well, so onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Called when metadata is ready or has failed. Task state is cleared at once, and the dialog
     * work is posted so it runs on the main thread after the current callback, in this order: drop
     * the progress dialog, fill the fields, reset the scroll, show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult dt) {
        currentTask = null;
        pendingItem = null;
        // The handler is a final field set at construction.
        if (handler != null)
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards the cached progress dialog, so the next
                            // DIALOG_RETRIEVE is built fresh and its prepare step starts a new
                            // fetch.
                            removeDialog(DIALOG_RETRIEVE);
                            setTrackInfo(item, dt);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isDifferentFromLastBad(item.uri);
                        }
                    });
    }

    /**
     * Merges a newly loaded playlist into the service. When the service already holds a playlist
     * that differs from this screen's but has the same identity, the service's current position
     * carries over. A playlist with a different identity is not handed over at all.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // get the service playlist
            Playlist empty = audioService.getPlaylist();
            // An empty service (null playlist) skips the merge and receives the new playlist
            // directly.
            if (empty != null) {
                Playlist.ensureInitialized();
                // Both receivers set the field to the argument before calling here, so this
                // compares the service's playlist with the new one.
                if (!empty.matches(Podcast584.this.playlist)) {
                    // only carry over the position from the same playlist
                    if (!empty.isSamePlaylist(playlist))
                        return;
                    // Position carries over directly when the service playlist's cursor still
                    // points at the item the service is playing.
                    int pos = empty.getCurrentIndex();
                    boolean isSame =
                            pos != -1 &&
                                    AudioItem.areSame(empty.getItem(pos), audioService.getCurrentItem());
                    // Otherwise the playing item is searched for in the new list, first by
                    // identity and then by URI. For example, if a new episode was added at the top
                    // and the playing item moved from index 3 to 4, the search finds 4.
                    if (!isSame) {
                        // find the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // indexOf returns -1 when the item is missing, and that triggers the
                            // URI lookup.
                            int index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                            pos = index;
                        } else
                            pos = -1;
                    }
                    // An index that is not found, or not valid in the new list, leaves the new
                    // list's own cursor unchanged.
                    if (playlist.isValidIndex(pos))
                        playlist.setCurrentIndex(pos);
                }
                // Copies the service state so menus built from playlist.playbackState match the
                // service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // set the updated playlist into the service
            audioService.setPlaylist(playlist);
            // Every handover sets the same player type the service receives in intents.
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast584_Episode.class);
        // CLEAR_TOP reuses an existing detail activity in the back stack instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail screen reads the playlist from the manager's static slot, not from the
        // intent.
        Podcast584_PlaylistManager.setSharedPlaylist(playlist);
        // The launch runs as the follow-up action of an interstitial ad.
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Returns true only when the cache service is bound, the name is non-empty and the resolved
     * file exists.
     */
    private boolean isCachedFile(String url) {
        // Reads the field once because CacheSyncTask calls this from a background thread while
        // onStop may set the field to null.
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null && url != null && url.length() > 0) {
            // The cache service maps the given name to a full path.
            File file = new File(cacheService.getFilePath(url));
            return file.exists();
        }
        return false;
    }

    /**
     * Returns false for a null URL or for the URL last recorded as bad; any other URL gives true.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean differentURL = false;
        if (url != null && !url.equals(lastBadHtml))
            differentURL = true;
        return differentURL;
    }

    /**
     * Looks up the time view on first use; onStop does not clear this reference.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Opens the system page where the user grants write-settings access to this app. The pending
     * action is stored first so onActivityResult can continue with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app instead of
                                // a list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                // The result comes back in onActivityResult under REQUEST_120.
                                startActivityForResult(intent, REQUEST_120);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Prepares the dialog fields. With stream metadata, the title gains the current song on a line
     * after a blank line, and a status block lists online state, listeners, peak, maximum and
     * bitrate. Without it only the item title and description are set. Artist, album and year are
     * always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult data) {
        String status = "";
        // DownloadResult.empty() is the marker for "no metadata", passed when a download is
        // skipped or fails.
        if (data != null && data != DownloadResult.empty()) {
            // The platform line separator is used for the breaks inside the text.
            String ls = System.getProperty("line.separator");
            // For example, an item title "Radio" with song "Tune" becomes "Radio", a blank line,
            // then "Tune".
            if (data.getSongTitle().length() > 0)
                trackInfoTitle = item.title + ls + ls + data.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A non-zero status selects the "online" string and zero selects "offline".
            status = getString(
                    (data.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            status += ls +
                    getString(
                            R.string.metadata_current_listeners,
                            data.currentListeners,
                            data.uniqueListeners) + ls +
                    getString(
                            R.string.metadata_peak_listeners,
                            data.peakListeners) + ls +
                    getString(
                            R.string.metadata_max_listeners,
                            data.maxListeners) + ls +
                    getString(
                            R.string.metadata_bitrate,
                            data.bitrate);
        } else {
            // Without metadata the status stays empty, which hides the stream statistics section.
            trackInfoTitle = item.title;
        }
        // The description is copied without a null check, and a null or empty value hides its
        // section.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // Positive and negative buttons get the same listener, so any non-positive value must be
        // treated as a refusal.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lowercases "Podcast" and adds a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Converts a RingtoneManager type to its user-facing name for toast messages; any other type
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, valid item, not a live
     * stream, telephony available for phone ringtones. Only then is SetRingtoneService started.
     * Each failure shows its own toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // A live stream has no file to copy, so the type name is placed in the refusal
                    // message.
                    if (item.type.isLiveStream()) {
                        String type = getRingtoneTypeName(ringtoneType);
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                type);
                        Toast toast =
                                Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Phone ringtones need a telephony device; notification and alarm sounds
                        // are allowed everywhere.
                        if (hasTelephony() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist's asset folder and the
                            // ringtone type; its result is broadcast to SetRingtoneReceiver.
                            Intent svc =
                                    new Intent(this, SetRingtoneService.class);
                            svc.putExtra(
                                    "com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            svc.putExtra(
                                    "com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            svc.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svc);
                        } else {
                            Toast toast =
                                    Toast.makeText(
                                            this, R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast =
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast =
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, type);
            Toast toast =
                    Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The hooks below configure the base activity: a toolbar, analytics labels, no custom window
     * colour, and not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the transport controls. Play hands the playlist to the service and plays the current
     * index. Prev and next go to the service only when it holds this playlist and otherwise move
     * the local cursor. Shuffle and repeat change the modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play is ignored until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service always gets this playlist before play, so pressing play switches it
                // away from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist the index sent is 0.
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast584");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Here the service plays another playlist or none, so prev and next just move this
            // list's highlighted row.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                // The whole list is redrawn because both the old and the new current rows change.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL marks the move as user-driven for the playlist's advance logic.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String msg;
            // Toggles based on the effective mode, so a missing playlist still shows a message but
            // changes nothing.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                msg = getString(R.string.audio_shuffle_is_on);
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                msg = getString(R.string.audio_shuffle_is_off);
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            // The shared toast is reused so fast taps update the message on screen.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs every time a managed dialog is shown, unlike onCreateDialog which runs once per ID. The
     * info dialog is filled from the saved fields here, and the metadata fetch for the retrieve
     * dialog is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream stats, description) is shown with its
            // heading and divider when its text is non-empty, and hidden with GONE otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    // Sections are hidden with GONE so they also take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    // Holds the multi-line status block built in setTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // restore the saved scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; scrolling before
                            // layout would have no height to scroll into.
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live streams are downloaded unless their URL was
            // last recorded as bad, assets are read through a file descriptor, and remote files go
            // through RemoteInfoTask. Without an item the dialog is removed again.
            case DIALOG_RETRIEVE:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams get listener statistics through Downloader instead of file
                    // tags.
                    if (item.type.isLiveStream()) {
                        // A URL recorded as bad skips the network and shows the dialog without
                        // metadata.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            final Downloader.DownloadListener cb =
                                    new Podcast584TrackDownloadListener(this, item);
                            currentTask = new Downloader(cb);
                            currentTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                                    DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoTask.Listener cb =
                                new Podcast584TrackInfoLoadCallback(this, item);

                        // Assets are opened relative to the playlist folder. For example, folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            currentTask = new AssetInfoTask(cb);
                            try {
                                String url = item.uri;
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder))
                                    url = playlist.folder + "/" + url;
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd = am.openFd(url);
                                currentTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing or unreadable asset still shows the dialog, with just
                                // title and description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                // Posted so the progress dialog finishes its prepare step before
                                // showTrackInfo removes it.
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, DownloadResult.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            // Remote items pass their URI to RemoteInfoTask.
                            currentTask = new RemoteInfoTask(cb);
                            currentTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Happens for example when the dialog is restored without a pending item; it
                    // is removed instead of spinning forever.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_RETRIEVE);
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds each managed dialog once and caches it until removeDialog. The info dialog inflates
     * trackInfoView for onPrepareDialog to fill, and the progress dialog can cancel the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // read it later.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // OK and cancel both clear the flag, so a closed
                                                // dialog is not restored on recreation.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = b.create();
                break;
            // Indeterminate progress dialog, because the fetch reports no percentage.
            case DIALOG_RETRIEVE:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                // Cancel stops the task, forgets the item and discards the dialog,
                                // so the next request starts fresh.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_RETRIEVE);
                                }
                            }
                        });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, pins share to the toolbar when enabled, and keeps the refresh item
     * only for playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is removed entirely when the menu option is disabled.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // Any spinner request made before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the inflater and a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each case sets handled or leaves it true. Cases that leave handled false also let the base
     * class see the item, which happens for the shuffle cases even after they changed the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            // Opens the detail screen only when the service holds this playlist and has a current
            // index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The same test as onPrepareOptionsMenu, repeated because the service can
                    // change between showing the menu and the tap.
                    if (isCurrent && index != -1) {
                        intent = new Intent(this, Podcast584_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast584_PlaylistManager.setSharedPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast toast =
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Saves the scroll position first, because updateList restores it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast584");
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            // The mode is set locally and handled stays false, so the base class also processes
            // the item.
            case R.id.shuffle_mode_on:
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Podcast584.this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Prefers what the service reports as now playing, then the local current track,
                // then the app name.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The placeholder shown when nothing plays (the no_track string) is excluded.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    // The playing item's URI is appended after a space when there is text before
                    // it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                // Falls back to the app name when nothing else produced text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (intent != null)
            startActivity(intent);
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and has a current
     * index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean goingToCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrent && index != -1)
                    goingToCurrentTrack = true;
            }
            menuItem.setVisible(goingToCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request with the index stored before the permission prompt. Only a first
     * result of PERMISSION_GRANTED proceeds, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // An empty results array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared even for codes handed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expanded playlist is expanded again and a saved one is reloaded
     * if it is older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // The manager's status tells whether the playlist was last expanded or saved; other
            // statuses cause no action.
            PlaylistStatus ps = Podcast584_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                // expand the playlist again
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED)
                // reload a saved playlist if it is stale
                loadPlaylistIfStale(TimeUnit.DAYS.toMillis(1));
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the playlist index set in onCreateItemContextMenu, and -1 means the
        // item did not come from that menu.
        int index = item.getItemId();
        // Such items go straight to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);
        boolean handled = true;
        Intent intent = null;
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // Ringtone actions check write-settings access first; with it granted, they
                // continue to the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(GROUP_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(GROUP_RINGTONE, index);
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(GROUP_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(GROUP_ALARM, index);
                    else
                        requestWriteSettingsPermission(GROUP_ALARM, index);
                }
                break;
            // Opening the retrieve dialog triggers onPrepareDialog, which starts the metadata
            // fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_RETRIEVE);
                    }
                }
                break;
            // Download-and-play attaches a PendingIntent that plays the track once the file is
            // ready. A bound cache service is called directly; otherwise the same request is sent
            // through a start intent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play request from replacing earlier
                        // ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                createPlayPendingIntent(
                                        this, playlist, index,
                                        audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // With the service bound the call is direct; the boolean arguments are
                            // passed exactly as the service expects.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // When the service is not bound, a start intent carries the URI,
                                // the autoplay flag and the play intent instead.
                                intent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast584");
                        } else {
                            Toast toast = Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            // Plain download follows the same bound-or-start split, without autoplay.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; otherwise nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Play and play-online both go through playTrack, which decides whether to stream by
            // the item's cached state and saved progress.
            case GROUP_PLAY:
            case GROUP_PLAY_ONLINE:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast584");
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean onThisTrack = trackIsCurrent &&
                            playlist.isCurrentIndex(index);
                    // Pause and stop act only on the current track of this playlist, and the
                    // service is reactivated first.
                    if (trackIsCurrent && onThisTrack) {
                        // make sure the service uses this playlist
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                Podcast584.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean onThisTrack = trackIsCurrent &&
                            playlist.isCurrentIndex(index);
                    if (trackIsCurrent && onThisTrack) {
                        // make sure the service uses this playlist
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(
                                audioService.getStopAction(), null,
                                Podcast584.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, rewinding seeks the player to 0 and clears the saved
            // progress. For any other track only the saved progress is cleared, so its next play
            // starts from the beginning.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean resetProgress = false;
                    boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean onThisTrack = trackIsCurrent &&
                            playlist.isCurrentIndex(index);
                    // Seeking applies only when the service is on this exact track.
                    if (trackIsCurrent && onThisTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        resetProgress = true;
                    } else if (cacheService != null) {
                        // Other tracks only have their stored resume point reset to 0.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        resetProgress = true;
                    }
                    // Redraws the rows because the progress indicators change.
                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletion also uses the bound service when it is available and falls back to a start
            // intent.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Sharing a row uses the same text builder as the options-menu share, falling back to
            // the app name.
            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            // Sent only when an item was found; otherwise a toast explains why.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(
                                        R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast toast = Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Groups this screen does not know go to the base class.
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Order matters here: the playlist is saved, the sync is cancelled, the playback service is
     * unbound, the adapter is detached, the cache is asked to save while cacheService is still
     * set, then the cache service is unbound and nulled and the receivers are removed. Moving
     * requestSaveCache after the null assignment would pass null.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still saving or expanding the same playlist.
        if (playlistExpandable) {
            // save unless the playlist manager is still busy with it
            if (!Podcast584_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // Cancelling sets isCancelled, which ends the sync loop early and stops onPostExecute from
        // redrawing the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds if a bind was merely started, because the connection may still arrive after
        // bindService.
        if (serviceBound || serviceBindStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }
        // The adapter must stop reading cache state before the service reference is dropped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStatusSource(null);
        // Takes the cache service reference, which is still set here, so this must run before the
        // unbind block clears it.
        AudioCacheService.requestSaveCache(this, cacheService);
        // The cache service was also started with startService, so unbinding does not by itself
        // stop it.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        // Receivers are removed so broadcasts do not update a stopped screen; onStart registers
        // them again.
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
        // These views are looked up again lazily after the next start.
        titleView = null;
        seekBar = null;
        // Any visible spinner is closed when the screen stops.
        hideRefreshProgress();
    }

    /**
     * The base class calls this to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors onStop. It binds the playback service, starts and binds the cache service, reselects
     * the cache files when the cache connection is already live, and registers the four receivers
     * with their action filters.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred play mode is read again on every start, so changes made in preferences
        // take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindStarted is set before bindService so a second start or playTrack does not
        // bind again while the first connection is pending.
        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Starting the cache service before binding keeps it running after onStop unbinds, so
        // downloads in progress continue.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // Needed when onStop did not run in between, so the connection callback will not fire
            // again.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast584_cache.dat");
            }
        }
        // Each filter lists exactly the actions its receiver handles; an action missing from a
        // filter never reaches the receiver's branches.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheReceiver, filter);
            }
        }
        // Audio state, position, now-playing text, track and error broadcasts from the playback
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Load, not-loaded, saved, expanded and error replies from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Publishes the playlist through the static slot and asks the manager to write it to
     * Podcast584_playlist.json; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.action.SAVE", null,
                this, Podcast584_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast584_playlist.json");
        // Must happen before startService, since the manager reads the shared slot when it handles
        // SAVE.
        Podcast584_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The scroll position and playback summary are saved every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is keeping this instance's non-configuration object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state so onCreate can rebuild it. The scroll position is read
     * from the live view only while the info dialog is showing; otherwise the last known value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item means a metadata fetch was running; onCreate treats it as a dialog that
        // is still showing.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only the live scroll view holds the current offset.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the banner into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(
                Podcast584.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so it cannot post into a destroyed activity, and drops the
     * service references.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and reads autoplay from the
     * launch intent on a fresh start. It then either requests the playlist from the manager or
     * builds it directly from resource arrays; when the manager is already busy, it waits for the
     * manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast584_activity_title);

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(Podcast584.this);

        // The local copy also becomes true when a pending fetch was restored, so a restore with an
        // unfinished fetch is treated like an open dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch counts as showing info; it restarts when the retrieve dialog is
            // prepared.
            if (pendingItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status or error text the title view showed before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is read only on a fresh launch, so a rotation does not replay the request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, this screen decides how to obtain the playlist; when it is
        // loading or expanding, its broadcast will deliver the result.
        if (!Podcast584_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast584_track_types,
                    R.array.Podcast584_track_files);
            // Expandable playlists get a refresh action and a load of the saved copy if it is less
            // than a day old.
            if (playlistExpandable) {
                refreshNeeded = true;
                // if showing track info, don't force update
                long maxAge = TimeUnit.DAYS.toMillis(1);
                // With track info showing, the maximum age is 0.
                if (this.showingTrackInfo || showingTrackInfo)
                    maxAge = 0;
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander exp =
                        new Playlist.PlaylistExpander(this);
                exp.name = "Podcast584/podcast_playlist_46";
                Playlist.PlaylistExpander loaded = exp.addTracks(this,
                        R.array.Podcast584_track_files,
                        R.array.Podcast584_track_titles,
                        R.array.Podcast584_track_descriptions,
                        R.array.Podcast584_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast584_Episode";
                // updateList runs before the service binds, so autoplay waits for
                // onServiceConnected.
                playlist = loaded.build();
                updateList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after a rotation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast584_track_types,
                        R.array.Podcast584_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner (or defers it until the menu exists) while an expand is still
            // running.
            if (Podcast584_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(Podcast584.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation.
        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Comes back from the write-settings screen. If access is now granted and a request is still
     * pending, it continues with the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_120:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cancel in between clears them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1)
            toolbarColor = color;
    }

    /**
     * Remembers the text in statusText so it survives recreation, and finds the title view on
     * first use.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it under REPEAT_MODE in a
     * shared preferences file, and shows the toast only when a message is given. The options menu
     * passes null and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String toastMsg) {
        // Each target is updated only if it exists, so the mode can be stored before the service
        // binds.
        if (audioService != null)
            audioService.setRepeatMode(rm);
        if (playlist != null)
            playlist.repeatMode = rm;
        // remember the repeat mode
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes the preference synchronously.
                ed.putString("REPEAT_MODE", rm.name());
                ed.commit();
            }
        }
        // A null or empty message means no toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Moves the cursor to index and asks the service to play it, resuming at the cache service's
     * saved progress when that is zero or more. The item is looked up through the adapter, so
     * without an adapter or a service nothing plays.
     */
    private void playTrack(int index) {
        // The cursor moves even if playback cannot start, so the row is still highlighted.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // prepare intent to start playback service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item, so updateList must have created it.
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        // Everything below needs the bound service.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Podcast584.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // The saved progress becomes the SEEK_TO extra only when it is zero or more.
                    int resumeAt = cacheService.getProgress(item.uri);
                    if (resumeAt >= 0)
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", resumeAt);
                }

                startService(intent);
                // Cleared so the title view is looked up again lazily.
                titleView = null;
                // The play intent is also used to bind when no connection exists yet.
                if (!serviceBound) {
                    serviceBindStarted = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager. Loaded and expanded playlists replace the current
     * one, keep the effective shuffle mode, reset repeat to OFF, merge into the service and
     * refresh the list. A playlist that is not loaded triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests whether the service held
                // nothing or held the old version of this playlist.
                boolean autoplay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist keeps the shuffle mode
                // currently in effect.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager leaves its result in the static slot; nothing happens if the slot is
                // empty.
                Playlist pl = Podcast584_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    Podcast584.this.playlist = pl;
                    Podcast584.this.playlist.repeatMode = repeatMode;
                    Podcast584.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Podcast584.this.playlist);
                    updateList();
                    // A loaded playlist is saved again right away.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the manager builds a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save (the expand request itself asked the
                // manager to save), and the spinner is closed afterwards.
                boolean autoplay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist pl = Podcast584_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    Podcast584.this.playlist = pl;
                    Podcast584.this.playlist.repeatMode = repeatMode;
                    Podcast584.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Podcast584.this.playlist);
                    updateList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist arrived, so the spinner does not stay on.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev5592.app130677.Podcast584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; only ERROR_EXPANDING acts, by
                // closing the spinner.
                String state = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf needs the exact enum constant name.
                    PlaylistStatus ps = PlaylistStatus.valueOf(state);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service holds this playlist: state
     * changes redraw the rows, position updates move the seek bar and time text, and errors show
     * in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored entirely.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                        0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Nothing happens while the seek bar reference is null, which is the case after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev5592.app130677.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.formatMillis(position);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text.
                String msg = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone set and error results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, deletions of a listed
     * file show a toast, a load of either cache file restarts the sync and redraws, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The URI is looked up in this playlist.
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast toast = Toast.makeText(
                                Podcast584.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this screen selects trigger a new sync.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast584_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are skipped.
                String msg =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast toast = Toast.makeText(
                            Podcast584.this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the disk and the player off the main thread, and reports
     * whether the list needs redrawing. Without the audio service only the disk check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Each pass first fixes pinned and downloaded entries against the files on disk, then
         * starts queued downloads or stops stale playing entries, and finally copies the service's
         * state onto the current item.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean adapterChanged = false;
            // Reads the field once, since onStop may null it while this runs.
            final AudioCacheService cacheService = Podcast584.this.cacheService;
            if (playlist != null && cacheService != null) {
                // whether stored files can be checked
                boolean canWrite = StorageUtils.isExternalStorageAvailable();
                // whether queued items may be downloaded now
                boolean canDownload = StorageUtils.isDownloadAllowed();
                // With the service bound, player state is also reconciled; the loop condition
                // checks isCancelled so a cancel in onStop ends the loop quickly.
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() serves as a value that matches no row when the service
                    // plays another playlist.
                    AudioItem audioItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    // n is taken once; the loop assumes the playlist does not shrink while it
                    // runs.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Marks the row the service is on, used to tell the current track
                            // apart from stale playing entries.
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            // first, handle downloaded items
                            if (cacheService.isTracked(url)) {
                                CacheItem cItem = cacheService.getItem(url);
                                if (cItem.pinned) {
                                    // pinned file, check if it still exists
                                    boolean cached = canWrite && isCachedFile(cItem.fileName);
                                    if (!cached) {
                                        cacheService.setPinned(url, false);
                                        adapterChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded file: pin it if it exists, else reset it to NONE
                                    boolean cached = canWrite && isCachedFile(cItem.fileName);
                                    if (cached)
                                        cacheService.setPinned(url, true);
                                    else
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    adapterChanged = true;
                                }
                                // second, start queued downloads; otherwise stop
                                // items that are no longer playing
                                CacheItem.CacheState cs = cItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // now, and only for remote items that are not live streams.
                                if (canDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING ||
                                        cs == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrentItem)) {
                                    // An entry still marked playing or streaming but no longer
                                    // current is moved to STOPPED.
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    adapterChanged = true;
                                }
                            }
                            // finally, reflect the service's state on the current item
                            if (playing && isCurrentItem) {
                                // Streaming or playing is chosen by the service; a paused service
                                // marks the row PAUSED; in any other state the row is skipped
                                // without flagging a change.
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    cacheService.setState(url, state);
                                } else if (audioService.isPaused())
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                // Any state written for the current item requests a redraw.
                                adapterChanged = true;
                            }
                        }
                    }
                } else {
                    // without the audio service only the stored files are checked
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled(); i++) {
                        // Without the service only the pinned and downloaded checks run, with the
                        // same rules as above.
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cItem = cacheService.getItem(url);
                                if (cItem.pinned) {
                                    // pinned file, check if it still exists
                                    boolean cached = canWrite && isCachedFile(cItem.fileName);
                                    if (!cached) {
                                        cacheService.setPinned(url, false);
                                        adapterChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded file: pin it if it exists, else reset it to NONE
                                    boolean cached = canWrite && isCachedFile(cItem.fileName);
                                    if (cached)
                                        cacheService.setPinned(url, true);
                                    else
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean is autoboxed into the Object result.
            return adapterChanged;
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            // The cast matches the Boolean returned by doInBackground.
            if (!isCancelled() && boolResult && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
