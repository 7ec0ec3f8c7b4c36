/*
 * Shows one podcast's episode list and drives playback, downloads, sharing and ringtone setting
 * for its rows, while a bound audio service and a bound audio cache service do the work. Both
 * services are bound in onStart and released in onStop, together with four local broadcast
 * receivers through which the services and the playlist manager report back. The playlist is
 * either built from string-array resources or loaded asynchronously by the playlist manager, which
 * hands it over through a static slot. A background task reconciles each row's cache state with
 * files on disk and with the service's playback. Track details use two dialogs: dialog 3 starts a
 * lookup, and dialog 2 shows its result.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click and context-menu listener for its own list rows and transport buttons. Each
 * context-menu entry carries its action in the group id and its row position in the item id, and
 * onContextItemSelected decodes both. Managed dialog id 3 is the track-info progress spinner and
 * id 2 is the track-info result.
 */
public class Podcast40170 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    //RECYCLERVIEW
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses, through the activity's
     * private preferences.
     */
    protected LinearLayoutManager layoutManager;

    //CONTEXT MENU LISTENER
    private static boolean downloadAndPlayEnabled = true;
    private boolean configChanging;

    //SWATCH
    private int toolbarSwatch;

    //SELECT RINGTONE
    private int pendingPermissionRequest = -1;
    /**
     * pendingTrackIndex is the row whose audio should become a ringtone once permission arrives.
     * pendingPermissionRequest holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * doubles as the storage permission request code. Both are -1 when nothing is pending, and
     * every accept, decline or cancel path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    //MIVORIO SETTINGS
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate. It is later passed to AppUtils.getAppName to
     * build the fallback share text.
     */
    int appSlot = -1;

    //MAIN
    private Playlist playlist;
    /**
     * True when the track list must be loaded or expanded by the playlist manager instead of being
     * built in place. It enables the refresh action, the reload in onRestart and the save in
     * onStop, and it survives recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * Row to start once playback is possible, read from the launching intent's "AutoPlayTrack"
     * extra on a fresh start only. -1 means none. It is consumed by whichever of the service
     * connection or updateList reaches it first.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to start the first row; when both are set, autoPlayIndex takes precedence.
     */
    private boolean autoPlayFirst;
    /**
     * Reloaded from the podcast preferences in each onStart.
     */
    private PlayerType playerType =
            PlayerType.STREAM;

    /**
     * Last error text reported by the audio service. It is kept in saved state and written back
     * into the title view when the activity is recreated.
     */
    private String statusText;

    /**
     * Scroll offset of the track-info dialog's scroll view, captured on save and reapplied each
     * time dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. showTrackInfo fills them, onPrepareDialog hides
     * each section whose string is null or empty, and onSaveInstanceState stores all of them so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose information is being looked up. A non-null value means a lookup is under way,
     * which onCreate treats as a pending dialog after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated when dialog 2 is created and filled in by onPrepareDialog before each display.
     */
    private View trackInfoView;
    /**
     * The lookup in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live-stream URI by isNewBadHtml; a match skips the metadata download and
     * opens the dialog with an empty result. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    /**
     * Found lazily with findViewById at first use by the progress updaters and the position
     * broadcast handler.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText. playTrack and onStop reset it to null so the next status
     * update looks the view up again.
     */
    private TextView titleView;
    /**
     * One reused Toast, so repeated shuffle or repeat taps replace the visible text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    //CACHE
    private int cachedSeekFlags = -536870913;
    private int cachedPlayFlags = -536870913;

    /**
     * Set when the cache service connects and cleared in onStop; uses throughout the activity
     * check it for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * audioCacheBound turns true once connected, while audioCacheBinding is set as soon as
     * bindService is requested, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Obtained in onCreate and used to register and unregister all four receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache reconciliation task. A new one replaces it on each audio connection, cache
     * connection or cache LOADED broadcast, and onStop cancels the current one.
     */
    private CacheUpdateTask cacheTask;
    private CacheStatusSource cacheData;

    //SERVICE
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same bound and binding pair as for the cache service, guarding bindService in onStart and
     * playTrack and unbindService in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Each receiver field is set in onStart when its receiver is registered and cleared in onStop
     * when it is unregistered, so a non-null value means the receiver is live.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connection it either adopts the service's copy of the same playlist or gives the service
     * this one, then starts a cache reconciliation and finally honours any pending auto-play
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference object; the null check below
            // covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list as this one is adopted, so
                // the rows show the service's current index and state. A different playlist leaves
                // the service playing its own list untouched.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // playlist and is marked active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheTask = new CacheUpdateTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Auto-play only starts when it would not cut into playback the user left on this
                // list. For example, a service paused on this same playlist gives serviceIdle
                // false, so the request is dropped without playing anything.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared whether or not playback started, so an auto-play request
                // is tried at most once.
                if (autoPlayIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so the goto_current_track item reflects the new
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays set until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connection it points the cache at its files, marks the playback service active if it
     * already plays this playlist, hands the cache service to the adapter as the row status source
     * and starts a reconciliation.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // onStart repeats these two calls when the cache service is already bound, so both
            // paths select the same cache files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast40170_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Rows read their download and progress state from this source; the adapter is
            // detached again on disconnect and in onStop.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }

            cacheTask = new CacheUpdateTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaching the status source keeps rows from querying a service that has gone away.
            audioCacheBound = false;
            cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    //SAVE INSTANCE
    boolean showingTrackInfo;
    /**
     * Gates both the share entry added to each row's context menu and the group 4 handler that
     * sends it.
     */
    private boolean showShareOption = true;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * When true the share item is forced into the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * Null whenever the menu has not been built yet or the refresh item was removed, which is
     * exactly what toggleRefreshSpinner tests.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each flag must be true for its context-menu group (1 ringtone, 2 notification, 3 alarm) to
     * start the permission flow; while false, that selection does nothing.
     */
    private boolean needsRingtoneWrite = false;
    private boolean needsNotificationWrite = false;
    private boolean needsAlarmWrite = false;

    /**
     * Holds the visibility the next blink tick applies, then flips, so consecutive ticks alternate
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created along with the activity, so runnables posted here run on the UI thread;
     * showTrackInfo and failed lookups use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //INTENT BUILDER
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int position, String title, int id) {
        // Callers pass a fresh RequestCodes.next() value as id because the system treats
        // PendingIntents with the same request code and an equal intent as one, ignoring extras,
        // so a reused code with flags 0 would return an older intent carrying a stale track index.
        Intent i = buildPlayIntent(context, playlist, position, title);
        PendingIntent pi = PendingIntent.getService(context, id, i, 0);
        return pi;
    }

    //PENDING INTENT
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int position, String title) {
        // Builds the PLAY command for the audio service: track index, player type 2, playlist id
        // when a playlist exists, the manager's action prefix, the title when non-empty, and a
        // PendingIntent that starts the manager loading this activity's playlist file.
        Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast40170_PlaylistManager.getActionPrefix());
        if (title != null && title.isEmpty() == false) {
            i.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast40170_PlaylistManager.createLoadIntent(context, "Podcast40170_playlist.json");
        // A separate fresh request code keeps this load PendingIntent distinct from ones built by
        // earlier calls.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return i;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast40170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    //DISPLAY
    private String describeTrack(AudioItem track) {
        // Builds the share text for one track. A non-empty title gets album, artist and formatted
        // date in parentheses, then a space and the URI: title "Ep 1", album "Show", artist
        // "Host", no date gives "Ep 1 (Show, Host) " followed by the URI. Without a title only the
        // URI is used, and a null track leaves the body empty; every result is wrapped in the
        // listening_to string.
        String msg = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String date = track.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The separators depend on which parts exist; a date is parsed with DateParser and
                // printed with an abbreviated month.
                if (hasAlbum || hasArtist || hasDate) {
                    String extra = "";
                    extra += " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            extra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasArtist) {
                            extra += artist;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                extra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                extra += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    extra += ")";
                    title += extra;
                }
                // title is non-empty on this path, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                msg += title + track.uri;
            } else {
                String s = track.uri;
                if (s != null && s.length() > 0) {
                    msg += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context listener and
     * the podcast row layout; later calls swap in the current playlist and cache source. The saved
     * scroll position is restored before any auto-play request is handled.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast40170));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStatusSource(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                // Here auto-play runs only when the service is preparing, or paused on another
                // playlist; either way both flags are cleared so the request fires at most once.
                if (autoPlayIndex >= 0) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() ||
                            (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false; // if both are true, autoPlayIndex wins
                } else if (autoPlayFirst) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() ||
                            (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Shuffle mode precedence: this activity's playlist, then the service's playlist, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    //CHECK PERMISSIONS
    void checkRingtonePermission(final int type, int position) {
        // Remembers the request, then checks storage write permission. When it is missing, the
        // user sees a rationale dialog or the system prompt, with the ringtone type as request
        // code so onRequestPermissionsResult knows which kind to set. When it is already granted,
        // setRingtone runs at once and the pending request is cleared.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and Cancel share this listener, so the button id decides between
                        // asking the system and dropping the request.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast40170.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but still clears the pending request.
            switch (type) {
                case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    //CHECK PLAYLIST
    private void loadPlaylistIfStale(long staleSpan) {
        // Asks the playlist manager service to load this playlist's JSON file, passing staleSpan
        // milliseconds as the maximum age. onCreate and onRestart pass 86400000 (24 hours), and
        // onCreate passes 0 while a track-info dialog is showing or pending. The outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent i = new Intent("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.action.LOAD",
                null, this, Podcast40170_PlaylistManager.class);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40170_playlist.json");
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", staleSpan);
        startService(i);
    }

    /**
     * Completes a track-info lookup: clears the in-flight task and item, then on the handler
     * removes the progress dialog, fills the dialog fields and shows dialog 2. A result other than
     * the empty one puts the stream's song title below the item title after two line breaks and
     * builds status lines: online or offline by a nonzero status, current and unique listeners,
     * peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast += getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // and only title, status text and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, persists its name under REPEAT_MODE in
     * a shared preferences file, and shows msg in the reused toast only when it is non-empty. The
     * options menu passes null, so changes made from there are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows an OK and Cancel dialog whose two buttons report to the same listener, which tells
     * them apart by button id.
     */
    private void showPermissionDialog(String msg,
                        final DialogInterface.OnClickListener listener,
                        final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //CHECK BAD HTML
    private boolean isNewBadHtml(String badHtml) {
        // True for a non-null URI that differs from lastBadHtml; a null URI gives false.
        return badHtml != null && badHtml.equals(lastBadHtml) == false;
    }

    //WRITE SETTINGS
    private void requestWriteSettingsPermission(final int type, int position) {
        // Records the request and explains why the system write-settings screen is needed. OK
        // opens that screen for this package with request code 50, and onActivityResult resumes
        // the ringtone flow from there.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                            startActivityForResult(i, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Re-attaches the service's playlist state (current track, playback state) to a freshly loaded playlist
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service playlist neither matches the current one nor is the same list as the
        // new one, the service is left alone. Otherwise the current row is carried over: the
        // service's own index is kept if it still points at the item being played, else the new
        // list is searched for that item and then for its URI. The playback state is copied either
        // way, and the new list becomes the service's playlist; with no service playlist only that
        // handover happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index is 4 but its row 4 no longer holds the item
                    // being played, the index is looked up in the new list instead, so an episode
                    // now at row 2 yields 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saved state and shows it in the track title view when that view is
     * present.
     */
    private void setStatusText(String msg) {
        statusText = msg;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    //PLAY TRACK
    private void playTrack(int trackIndex) {
        // Marks the row current, then, when the adapter has the row and the service is bound,
        // hands the playlist to the service and sends its play action with the row index. Saved
        // cache progress for the URI travels as SEEK_TO, so a started episode resumes where it
        // stopped; the rewind action resets that progress to 0.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int seekPos = audioCacheService.getProgress(item.uri);
                    // Any value from 0 up is sent; a negative value means no saved progress.
                    if (seekPos >= 0) {
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    }
                }
                startService(intent);

                // Drops the cached title view so the next status update finds it again.
                titleView = null;

                // Without a live connection the same intent is used to bind, and the binding flag
                // keeps onStart from binding again before it connects.
                if (audioServiceBound == false) {
                    audioServiceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    //SELECT RINGTONE SERVICE
    private void setRingtone(int position, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the row is valid,
        // the item is not a live stream and, for the ringtone type, that the device has telephony;
        // each failure shows a toast and stops. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        String s = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    //REFRESH PLAYLIST
    private void expandPlaylist() {
        // Requests a rebuild of the playlist from the four string-array resources. An empty
        // template carrying the name, source, current shuffle mode, repeat OFF and the detail
        // activity is placed in the manager's static slot, and the manager is told to expand it
        // and save the result to the JSON file. The spinner starts at once, and the
        // PLAYLIST_EXPANDED broadcast stops it.
        Intent i = new Intent("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast40170_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast40170/podcast_playlist_62";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40170_Episode";

        Podcast40170_PlaylistManager.setLastPlaylist(expander.build());

        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast40170_track_files);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast40170_track_titles);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast40170_track_descriptions);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast40170_track_types);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40170_playlist.json");

        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        toggleRefreshSpinner();
    }

    /**
     * Scrolls to the row saved under listIndex in the activity's private preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first completely visible row, storing NO_POSITION (for example with an empty list)
     * as 0, along with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when both exist and the service's playlist is the same list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //CHECK CHANGE SETTINGS
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so writing is treated as
        // allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int type = tm.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu expands it once the menu is built.
     */
    private void toggleRefreshSpinner() {
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        startProgressWhenReady = needStart;
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //SAVE PLAYLIST
    private void savePlaylist() {
        // Publishes the current playlist in the manager's static slot, then asks the manager to
        // save it to the JSON file.
        Intent i = new Intent("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.action.SAVE",
                null, this, Podcast40170_PlaylistManager.class);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast40170_playlist.json");

        Podcast40170_PlaylistManager.setLastPlaylist(playlist);
        startService(i);
    }

    //CONTEXT MENU OPEN
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Otherwise the episode detail screen opens for the row
        // through an interstitial ad action.
        if (position < 0) {
            return;
        }
        Intent detailIntent = new Intent(this, Podcast40170_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing detail instance on the back stack instead
        // of stacking another.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);
        // The playlist is published in the manager's shared slot, while the intent carries only
        // the row index.
        Podcast40170_PlaylistManager.setLastPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, detailIntent));
    }

    //CONTEXT MENU
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu only for a valid row in an existing playlist. Without a bound cache
        // service only the share entry is offered. Remote rows not yet downloaded get download,
        // cancel, stream and playback entries chosen from cache state and the service; other rows
        // get play, pause, stop, rewind and delete chosen from the playlist's playback state.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !audioCacheService.isDownloaded(item.uri)) {
                if (downloadAndPlayEnabled) {
                    String uri = item.uri;
                    boolean download = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(uri);
                        // Download entries appear only when the row is not already queued,
                        // downloading, downloaded or playing.
                        download = (state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                    } else {
                        download = false;
                    }
                    if (download) {
                        // While the row is streaming, only the plain download entry is offered,
                        // not download-and-play.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                String uri = item.uri;
                boolean downloading = false;
                if (audioCacheService != null) {
                    if (audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING) {
                        downloading = true;
                    }
                }
                if (downloading) {
                    menu.add(13, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                boolean startStream = false;
                uri = item.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(uri);
                    // Stream is offered unless the row is already streaming, downloading,
                    // downloaded or playing.
                    startStream = (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING);
                }
                if (startStream) {
                    menu.add(14, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }

                // A row is current only when the service is playing this same playlist and the row
                // is that playlist's current index.
                boolean isCurrent = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) ?
                        playlist.isCurrentIndex(position) : false;
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a row that is not current, rewind is offered when the cache holds saved
                    // progress for it.
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean isCurrent = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) ?
                        playlist.isCurrentIndex(position) : false;
                // This branch reads the playlist's stored playback state instead of asking the
                // service.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is current and already playing.
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for rows whose file is in the cache.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (showShareOption) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent activity class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed,
        // the remembered request re-enters checkRingtonePermission, which may still ask for
        // storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //BACK PRESSED
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //CLICK
    @Override
    public void onClick(View view) {
        // Handles transport and indicator buttons. Play hands this playlist to the service and
        // plays its current index, or 0 without a playlist. Previous and next go to the service
        // when it plays this playlist; otherwise they only move the playlist's own cursor and
        // redraw the rows. Shuffle toggles the playlist between SEQUENTIAL and SHUFFLE, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            "Podcast",
                            "Play",
                            "Podcast40170");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    // The local cursor moved without involving the service, so the rows are
                    // redrawn here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();
                String msg;
                // Any mode other than SEQUENTIAL is switched to SEQUENTIAL.
                if (shuffleOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOrder = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleOrder;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();

            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                String s;
                switch (mode) {
                    case OFF: {
                        s = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
                        break;
                    }
                    case ONE_TRACK: {
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
                        break;
                    }
                    case ALL_TRACKS: {
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, s);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position; entries with item id -1
     * and unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Starts the track-info flow: showing dialog 3 makes onPrepareDialog launch the lookup
            // for trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }

            // Ringtone groups need write-settings first and storage permission second; the
            // matching needs flag must be true, otherwise nothing happens.
            case 1: {
                if (needsRingtoneWrite) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }

            case 2: {
                if (needsNotificationWrite) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }

            case 3: {
                if (needsAlarmWrite) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }

            case 4: {
                if (showShareOption) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String msg = describeTrack(track);
                            if (msg.length() == 0) {
                                // Falls back to naming the app when the track description comes
                                // out empty.
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appSlot));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }

            // Download and play for remote, non-live rows: a fresh-coded play PendingIntent for
            // this row accompanies the download request. Without a bound cache service the same
            // request is sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
            // attached.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        PendingIntent pi = buildPlayPendingIntent(this, playlist, id, track.title, requestId);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pi);
                            } else {
                                Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast40170");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only; without a bound cache service it falls back to a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Stream and play share one path through playTrack, which resumes from saved cache
            // progress.
            case 14:
            case 15: {
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast40170");
                break;
            }

            // Pause and stop act only when the row is the current row of the playlist the service
            // is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (playingCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (playingCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            // Rewind seeks the service to 0 for the current row and, for any row, resets the saved
            // cache progress to 0 so the next playTrack starts from the beginning; the rows are
            // redrawn when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    boolean doRefresh = false;
                    if (playingCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);
                            audioCacheService.setProgress(uri, 0);
                        }
                        doRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);
                            audioCacheService.setProgress(uri, 0);
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound; the DELETED broadcast then reports it.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and status state, reads auto-play from the launching
     * intent on a fresh start only, then obtains the playlist. When the manager is already loading
     * or expanding, no new request is made and the spinner resumes if it is expanding. Otherwise
     * an expandable playlist is loaded through the manager, while a fixed one is built
     * synchronously from the four string arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast40170_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value unset, so it is filled only once per instance.
        if (appSlot == -1) {
            appSlot = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog counts as pending if it was showing or if a lookup item was saved
            // mid-flight.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent i = getIntent();
        // Only a fresh start honours the auto-play extra, so recreation after rotation does not
        // restart playback.
        if (i != null && savedInstanceState == null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Avoids queueing a second load or expansion while the manager is still busy.
        if (!Podcast40170_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast40170_track_types, R.array.Podcast40170_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo == false && trackInfoPending == false) {
                    // A 24-hour maximum age normally, and 0 while a track-info dialog is showing
                    // or pending.
                    loadPlaylistIfStale(86400000L); // 24 hours
                } else {
                    loadPlaylistIfStale(0L);
                }
            } else {
                // A fixed playlist is assembled here from the files, titles, descriptions and
                // types arrays, with the current shuffle mode, repeat OFF and the episode detail
                // class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast40170/podcast_playlist_62";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Podcast40170_track_files,
                        R.array.Podcast40170_track_titles,
                        R.array.Podcast40170_track_descriptions,
                        R.array.Podcast40170_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = getPlaybackOrder();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast40170_Episode";

                playlist = withResources.build();
                updateList();
            }
        } else {
            // On recreation the saved flags are kept instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast40170_track_types, R.array.Podcast40170_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast40170_PlaylistManager.isExpanding(this)) {
                toggleRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    //DIALOG
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog factory: dialog 3 is an indeterminate progress spinner whose cancel
        // aborts the lookup, and dialog 2 shows the track info, with OK and cancel both clearing
        // showingTrackInfo. Contents are filled in onPrepareDialog, which runs before each
        // display.
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only cleans up when a lookup task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    //CREATE OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with an icon or removed; the refresh item is
        // kept, and any deferred spinner started, only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //BANNER AD
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    // ON DESTROY
    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup and drops the playback service reference before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    //ONOPTIONSITEMSELECTED
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success marks items fully handled here; everything else, including the shuffle items
        // after they update the playlist, is passed on to the base class.
        int itemId = item.getItemId();
        boolean success = true;
        Intent i = null;
        switch (itemId) {
        case R.id.stop: {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
        }

        case R.id.refresh: {
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(
                    "Podcast",
                    "Refresh",
                    "Podcast40170");

            break;
        }

        case R.id.share: {
            String msg = "";
            // Share prefers the service's now-playing text and current URI whenever the service is
            // active, skipping the no_track placeholder text.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service is inactive but the playlist has a current row; the app
                // name is the last fallback.
                msg = describeTrack(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appSlot));
            }
            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(i);
            break;
        }

        case R.id.shuffle_mode_on: {
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            success = false;
            break;
        }

        case R.id.shuffle_mode_off: {
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            success = false;
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                success = false;
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                success = false;
            }
            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                success = false;
            }
            break;
        }

        case R.id.preferences: {
            i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            break;
        }

        case R.id.goto_current_track: {
            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingCurrent && currentIndex != -1) {
                    i = new Intent(this, Podcast40170_Episode.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TRACK_INDEX", currentIndex);
                    Podcast40170_PlaylistManager.setLastPlaylist(playlist);
                    startActivity(i);
                    // Breaking here skips the no_current_track toast below.
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        default: {
            success = false;
            break;
        }
        }

        boolean res = false;
        if (!success) {
            res = super.onOptionsItemSelected(item);
        }
        return success || res;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets updateList scroll back to the same row later.
        saveScrollPosition();
        configChanging = false;
    }

    //PREPARE DIALOG
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills the title, falling back to track_has_no_title, and shows each of the
        // artist, album, year, status and description sections only when its text is non-empty.
        // Dialog 3 starts the lookup suited to the item type, or reports that no info is
        // available.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View ah = trackInfoView.findViewById(R.id.artist_heading);
                    View al = trackInfoView.findViewById(R.id.artist_line);
                    TextView at = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ah != null) {
                            ah.setVisibility(View.VISIBLE);
                        }
                        if (al != null) {
                            al.setVisibility(View.VISIBLE);
                        }
                        if (at != null) {
                            at.setText(trackInfoArtist);
                            at.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ah != null) {
                            ah.setVisibility(View.GONE);
                        }
                        if (al != null) {
                            al.setVisibility(View.GONE);
                        }
                        if (at != null) {
                            at.setVisibility(View.GONE);
                        }
                    }

                    View lh = trackInfoView.findViewById(R.id.album_heading);
                    View ll = trackInfoView.findViewById(R.id.album_line);
                    TextView lt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lh != null) {
                            lh.setVisibility(View.VISIBLE);
                        }
                        if (ll != null) {
                            ll.setVisibility(View.VISIBLE);
                        }
                        if (lt != null) {
                            lt.setText(trackInfoAlbum);
                            lt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lh != null) {
                            lh.setVisibility(View.GONE);
                        }
                        if (ll != null) {
                            ll.setVisibility(View.GONE);
                        }
                        if (lt != null) {
                            lt.setVisibility(View.GONE);
                        }
                    }

                    View yh = trackInfoView.findViewById(R.id.year_heading);
                    View yl = trackInfoView.findViewById(R.id.year_line);
                    TextView yt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yh != null) {
                            yh.setVisibility(View.VISIBLE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.VISIBLE);
                        }
                        if (yt != null) {
                            yt.setText(trackInfoYear);
                            yt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yh != null) {
                            yh.setVisibility(View.GONE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.GONE);
                        }
                        if (yt != null) {
                            yt.setVisibility(View.GONE);
                        }
                    }

                    View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sl = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView st = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sh != null) {
                            sh.setVisibility(View.VISIBLE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.VISIBLE);
                        }
                        if (st != null) {
                            st.setText(trackInfoShoutcast);
                            st.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sh != null) {
                            sh.setVisibility(View.GONE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.GONE);
                        }
                        if (st != null) {
                            st.setVisibility(View.GONE);
                        }
                    }

                    View dh = trackInfoView.findViewById(R.id.description_heading);
                    View dl = trackInfoView.findViewById(R.id.description_line);
                    TextView dt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dh != null) {
                            dh.setVisibility(View.VISIBLE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.VISIBLE);
                        }
                        if (dt != null) {
                            dt.setText(trackInfoDescription);
                            dt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dh != null) {
                            dh.setVisibility(View.GONE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.GONE);
                        }
                        if (dt != null) {
                            dt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are fetched only when isNewBadHtml reports their URI as new;
                    // otherwise the dialog opens with the empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener target = new Podcast40170TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(target);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener target = new Podcast40170TrackInfoCallbackListener(this, item);

                        // Asset paths are prefixed with the playlist folder: folder "audio" and
                        // URI "ep1.mp3" open "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(target);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String sub = playlist != null ? playlist.folder : null;
                                if (sub != null && !"".equals(sub)) {
                                    filename = sub + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(fd);
                            } catch (IOException ex) {
                                // A missing asset clears the lookup state, closes the spinner and
                                // shows the no-info toast.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showNoTrackInfoFoundMessage();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(target);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the spinner is closed and
                    // the no-info toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showNoTrackInfoFoundMessage();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private void showNoTrackInfoFoundMessage() {
        Toast.makeText(this,
                R.string.audio_track_info_not_active, Toast.LENGTH_LONG).show();
    }

    /**
     * goto_current_track is visible only while the service plays this playlist and the playlist
     * has a current index; callers refresh it with supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean haveCurrent = false;
            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                haveCurrent = playingCurrent && currentIndex != -1;
            }
            item.setVisible(haveCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //ON REQUEST PERMISSIONS RESULT
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by checkRingtonePermission, and only
        // the first grant result is checked. The pending request is cleared afterwards on every
        // path, including codes handed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    //ONRESTART
    @Override
    protected void onRestart() {
        // Only manager-backed playlists are refreshed: an EXPANDED status triggers a new expansion
        // and a SAVED status a reload if the file is over 24 hours old.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast40170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L); // 24 hours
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

    //RETAIN CUSTOM NON CONFIG
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //SAVE INSTANCE
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here match those read in onCreate. The dialog's scroll offset is taken from
        // the live view only while dialog 2 is showing; otherwise the last known value is saved.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //ON START
    @Override
    public void onStart() {
        // Binds the playback service and starts and binds the cache service, each guarded by its
        // bound and binding flags; if the cache service is already bound its files are selected
        // again instead. The four receivers are then registered for the actions this activity
        // handles.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // A started service is not destroyed merely by unbinding, so starting it before
            // binding keeps the cache service running after onStop unbinds.
            startService(startIntent);
            bindService(startIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast40170_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                    filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }
    }

    //ON STOP
    @Override
    public void onStop() {
        // Saves a manager-backed playlist unless the manager is already saving or expanding,
        // cancels reconciliation, unbinds both services and clears their flags so onStart rebinds,
        // and unregisters all receivers. The adapter loses its cache source before the service
        // reference is cleared, and cached views are dropped so they are found again on return.
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast40170_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that was requested but has not connected yet is unbound too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Asks for the cache to be saved, with whatever service reference is still held at this
        // point.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryDark) {
        // -1 means no swatch, so the previous value is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }

    //SET RINGTONE RECEIVER
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //PLAYLIST MANAGER
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist,
         * reset repeat to OFF, keep the shuffle mode, reconcile it with the service and redraw;
         * LOADED then saves it and EXPANDED stops the spinner. NOT_LOADED falls back to expanding
         * from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // outgoing list; a service with no playlist also counts as active.
                boolean activePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap as well, so the new list inherits the outgoing list's
                // shuffle mode.
                Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();

                Playlist newList = Podcast40170_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;

                    // syncPlaylist runs before updateList so the service's current row and state
                    // are on the new list before the rows are drawn and auto-play is checked.
                    syncPlaylist(playlist);
                    updateList();
                    // Writes the adopted list, with its reset repeat mode, back to the manager's
                    // JSON file.
                    savePlaylist();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the string arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();

                Playlist newList = Podcast40170_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;

                    syncPlaylist(playlist);
                    // No save here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    updateList();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app130677.Podcast40170.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes redraw the rows, deleting a file for a row in this
     * playlist shows a toast, loading either cache file reruns reconciliation and redraws, and
     * errors show their message.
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
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast40170.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this activity selects trigger a reconciliation.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast40170_cache.dat"))) {
                    cacheTask = new CacheUpdateTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast40170.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts, ignoring all of them unless the service plays this playlist:
     * state changes redraw the rows, position changes move the seek bar and time label, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    //CACHE UPDATE
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        /**
         * Reconciles cache records with files and playback off the UI thread and reports whether
         * anything changed, so onPostExecute redraws only then. A pinned record whose file is gone
         * is unpinned; a downloaded record is pinned if its file exists and reset to NONE if not.
         * With the playback service present, queued records are downloaded when auto-download is
         * allowed, playing or streaming records that are not current become STOPPED, and the
         * current row gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Void... param) {
            boolean found = false;
            // Read once into a local, so the whole pass uses one service reference even if the
            // field changes meanwhile.
            final AudioCacheService audioCacheService = Podcast40170.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // With storage unavailable every cached file counts as missing below.
                boolean enabled = StorageUtils.isExternalStorageAvailable();
                boolean autoCache = StorageUtils.isDownloadAllowed();

                AudioItem currentItem;
                if (audioService != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list the placeholder is the empty item;
                        // playingCurrent is then false, which already keeps every row from being
                        // treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per row, so the cancel in onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts as present only when storage is available, the
                                    // record names a file and that path exists; otherwise a pinned
                                    // record is unpinned.
                                    boolean exists = enabled && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setPinned(uri, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = enabled && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Auto-download applies only to remote, non-live rows.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // Example: a row left in PLAYING after the service moved
                                        // to another row or another list becomes STOPPED.
                                        if (!playingCurrent || !isCurrent) {
                                            audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            found = true;
                                        }
                                    }
                                }
                            }

                            if (playingCurrent && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // state, and no change is reported for it.
                                    continue;
                                }
                                found = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = enabled && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setPinned(uri, false);
                                    } else {
                                        // A pinned record whose file exists needs no change, so
                                        // found stays as it was.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = enabled && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return found;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cancelled or unchanged passes leave the list as it is.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
