/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and manages downloads and saved progress through a bound
 * AudioCacheService. onCreate either builds the playlist in-process from resource arrays or asks
 * the playlist manager service to load or expand it, and the result comes back as a local
 * broadcast. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves, cancels, unbinds and unregisters them in a fixed order. The service connections reconcile
 * this screen's playlist with the one the audio service already holds, then start a CacheSyncTask
 * that aligns cached-file states with storage and playback. Context menu entries encode the action
 * in the group id and the track index in the item id. Track details use two managed dialogs: a
 * progress dialog whose preparation starts a fetch task, and an info dialog that showTrackInfo
 * fills and opens.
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

public class Podcast_1624908726_d7503c4192 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Vertical scroll offset of the track-info ScrollView. It is saved with the instance state and
     * re-applied by onPrepareDialog once the description has been laid out, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int scrollY;
    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel clear it, and it
     * is persisted so a recreated activity refills the dialog and requests the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Blink phase for blinkTimer. Each tick applies the current value to the time label and then
     * flips it, so the label alternates between visible and invisible.
     */
    private boolean timeVisible;
    /**
     * When set and no explicit autoPlayTrack is waiting, track 0 is started once both the playlist
     * and the audio service are available. onCreate resets it to false on every creation.
     */
    private boolean pendingAutoPlay;
    /**
     * Created in the constructor and used to post dialog work, so that removing or showing dialogs
     * runs after the current callback returns.
     */
    private final Handler handler;
    /**
     * Static, so it is shared by every instance of this screen; it gates the download and
     * download-and-play context menu entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static checker shared by all instances; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on these two values.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * True when the track resources need expanding by the playlist manager service. In that case
     * the playlist is loaded or expanded by that service and saved again in onStop; when false,
     * onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Track whose details are being fetched. It is stored as a Parcelable under "GettingTrackInfo"
     * so the fetch can restart after recreation, and is cleared by showTrackInfo, by cancelling
     * the progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is reset to -1 the first time both the playlist and the audio service are available,
     * whether or not playback was actually started.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the refresh action is in the current options menu; the spinner helpers
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the menu is built. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Ringtone, notification and alarm flags. Context menu groups 1, 2 and 3 act only when the
     * matching flag is true, and the constructor sets all three to false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * shareEnabled adds the Share entry to item context menus and enables handling of group 4;
     * showShareAction controls whether the toolbar share item is kept.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * pendingRequestType holds the ringtone request code (1, 2 or 3) and pendingRequestCode the
     * track index while permission dialogs, the runtime permission request and the system
     * write-settings screen are in progress; -1 in both means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingRequestCode;
    /**
     * Codes 1 to 3 serve as context menu group ids, as requestPermissions codes and as
     * pendingRequestType values at the same time; 50 is the startActivityForResult code for the
     * write-settings screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager reports a loaded or
     * expanded playlist, and by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    /**
     * One Toast reused for shuffle and repeat messages, so quick repeated taps replace its text
     * instead of queueing new toasts.
     */
    private Toast toast;
    /**
     * Last status line, for example a playback error; persisted and reapplied in onCreate.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int lastSeekHint;
    private int lastPositionHint;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The *BindRequested flags are set when bindService is called and the *Bound flags when the
     * connection arrives. onStop unbinds when either flag is set, so a bind still in progress is
     * released too.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recently started sync task. Each connection or cache load starts a new one and
     * replaces this reference; onStop cancels the task referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheRefreshTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog rows. A null or empty value hides that row's heading, divider
     * and text; all six values are persisted across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The running track-detail fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals this value gets an empty info
     * dialog without a download. It is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Cached lazily by setStatusText; onStop and playTrack clear it so the next use looks the view
     * up again.
     */
    private TextView titleView;
    /**
     * Updated from onToolbarSwatchReady whenever a real swatch colour (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate reads the accent colour; it is passed to AppUtils.getAppName for share
     * texts.
     */
    int themeColor;
    /**
     * Display rotation read at the end of onCreate; it stays -1 if no default display was
     * returned.
     */
    private int displayRotation;

    /**
     * Created in the constructor because each anonymous connection captures this activity and
     * updates its fields when the service binds or drops.
     */
    private final ServiceConnection audioConnection;
    private final ServiceConnection cacheConnection;
    /**
     * Toggles the current-time label each tick through the runnable given in the constructor.
     */
    private final BlinkTimer blinkTimer;
    /**
     * Moves the seek bar and time label to the service position and re-posts itself every 1000 ms
     * while the service reports playing; once playback stops the loop ends.
     */
    private final Runnable progressUpdater;

    /**
     * Sets the -1 sentinels for colour, pending permission request, rotation and auto-play track,
     * and builds the connections and runnables, which all capture this activity's fields.
     */
    public Podcast_1624908726_d7503c4192() {
        super();
        this.themeColor = -1;
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.lastSeekHint = -536870913;
        this.lastPositionHint = -536870913;
        this.audioBound = false;
        this.audioBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection to AudioService: reconciles playlists, starts a cache sync, then performs any
        // pending auto-play.
        this.audioConnection = new ServiceConnection() {
            // If the service holds a non-empty playlist that isSamePlaylist reports as this one,
            // the service's instance is adopted so its current index and state survive, and it is
            // handed to the adapter. If the service holds nothing or an empty list, it receives
            // this screen's playlist. A non-empty different playlist is left untouched. Either way
            // a cache sync runs, the auto-play request is consumed, and the menu is rebuilt.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                audioBound = true;

                if (playlist != null && audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    if (playlistFromService != null && playlistFromService.size() != 0) {
                        if (playlist.isSamePlaylist(playlistFromService)) {
                            playlist = playlistFromService;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistFromService);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    // Auto-play only starts when the service is stopped, or paused on some other
                    // playlist. Example: the service is paused on this same playlist, so
                    // serviceIdle is false; the request is still cleared below, so it will not
                    // start later either.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }

                // Rebuilds the menu so onPrepareOptionsMenu can re-check goto_current_track now
                // that audioService is set.
                supportInvalidateOptionsMenu();
            }

            // Only the bound flag is cleared here; the audioService reference is kept until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Selects the shared cache file and loads this screen's cache file, the same two calls
            // onStart repeats when already bound. It then re-activates the audio service if it
            // plays this playlist, gives the adapter the service as its cache-status source, and
            // starts a sync task.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;

                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1624908726_d7503c4192_cache.dat");

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }

                // recyclerView is set in onCreate, which runs before onStart requests any binding,
                // so it is non-null here.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheStatusSource(cacheService);
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
            }

            // Detaches the adapter from the cache service so list rows stop asking the
            // disconnected service for status.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheRefreshTask = null;

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheStatusSource(null);
                }
            }
        };

        // Each tick applies the stored visibility and then inverts it, giving an on/off blink of
        // the current-time label.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });

        // A position of -1 means the service has no position; the bar gets that value and the
        // label shows "0:00". The time view is looked up lazily because onCreate never assigns it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Re-posts on the seek bar only while playing, so the update loop stops by itself
                // on pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static checker shared by every instance of this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The system calls this every time a managed dialog is shown, including when it is restored
     * after recreation. For the info dialog it copies the stored track fields into the inflated
     * view; for the progress dialog it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Rows are filled only while showingTrackInfo is set and the view from onCreateDialog
        // exists.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string rather
                    // than a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, shoutcast, description) has a
                // heading, a divider line and a text view: a non-empty value shows all three,
                // otherwise all three become GONE so no empty heading remains.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll restoration is posted so it runs after the new description has
                        // been measured; ScrollView.scrollTo clamps to the content size, so
                        // calling it before layout could leave the view at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Read into a final local so the posted runnables below refer to the same item even if
            // pendingItem changes later.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live stream: when isNewBadHtml is false (the URI equals lastBadHtml, or the URI
                // is null) the dialog opens at once with an empty result; otherwise a Downloader
                // fetches the URI and its listener reports back to this activity.
                if (item.type.isLiveStream()) {
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        pendingItem = item;

                        Downloader.DownloadListener listener = new Podcast_1624908726_d7503c4192TrackInfoDownloadListener(this, item);
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener listener = new Podcast_1624908726_d7503c4192TrackInfoLoadedCallback(this, item);
                    // Asset tracks are read through an AssetFileDescriptor, all other non-stream
                    // tracks through RemoteInfoTask on their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;

                            // The playlist folder prefixes asset paths. Example: folder "podcast"
                            // and uri "ep1.mp3" open "podcast/ep1.mp3"; a null or empty folder
                            // leaves "ep1.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote, non-stream tracks: the task reads details from the track URI and
                        // reports through the same callback listener as assets.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1624908726_d7503c4192.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
     * every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up rows and
                // the scroll position through it; inflated with no parent because the AlertDialog
                // provides the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate progress dialog. Cancelling it cancels the fetch, drops the pending
            // item and removes the dialog so the next request builds a fresh one; the cancel does
            // nothing when no task is recorded.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                // Ids not handled here are passed to the base activity.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Saves the pending fetch item, the info dialog state, all six track fields, refresh and
     * expansion flags and the status text; onCreate reads these same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is pending, so a restored bundle gives null when none was
        // running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Spinner state is stored so a rotation during refresh restarts the spinner once the new
        // menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saved values are read back in onCreate from the same bundle, so this override only defers to
     * the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the options menu from podcast_list_options_menu, keeps or removes the share and
     * refresh items according to the flags, and starts a spinner that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When kept, share is forced onto the toolbar as an action with its share icon.
        if (showShareAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);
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

        // refreshMenuItem is captured only here, so spinner requests made before menu creation are
        // just recorded in refreshSpinning and applied at this point.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingThisPlaylist && index != -1) {
                    isVisible = true;
                }
            }
            menuItem.setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true; cases that leave it false are passed on to the base class. The shuffle
     * cases change the playlist's mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Intent intent;
        String statusMessage = "";
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Share text: with an active service it is "listening to <now playing text>" followed
            // by a space and the current item's URI, where a title equal to the no_track string is
            // dropped. Without an active service, the current playlist item is described instead.
            case R.id.share:
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (statusMessage.length() > 0) {
                            statusMessage += " ";
                        }
                        statusMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = describeItem(playlist.getCurrentItem());
                }

                // Empty only when neither branch produced text, for example no active service and
                // no current index; the app name is shared instead.
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(shareIntent);
                break;
            // The scroll position is saved before the expansion replaces the list contents, so
            // restoreListPosition can return to it afterwards.
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1624908726_d7503c4192");
                break;
            // Opens the episode screen at the current track with CLEAR_TOP, publishing the
            // playlist through the manager's static setter first. If the service does not hold
            // this playlist or there is no current index, a toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingThisPlaylist && index != -1) {
                        Intent fillIntent = new Intent(Podcast_1624908726_d7503c4192.this, Podcast_1624908726_d7503c4192_Episode.class);
                        fillIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        fillIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1624908726_d7503c4192_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(fillIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle menu items set the mode on the playlist only; they are also passed to the
            // base class because handled is false.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffle;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffle;
                }
                handled = false;
                break;
            // Repeat items apply the mode through setRepeatMode with a null message, so no toast
            // appears; they count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            // Stop is sent as a start intent carrying the service's stop action, not as a direct
            // call on the service.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast_1624908726_d7503c4192.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the list, restores the saved state, reads the auto-play extra on a first launch
     * only, and then either asks the playlist manager for the playlist or builds it in-process. It
     * finishes with volume routing, the banner ad and the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1624908726_d7503c4192_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker from the constructor; the theme accent colour replaces it.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean hasBeenToTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time means the user was heading into track
            // info.
            hasBeenToTrackInfo = pendingItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a first launch, so recreation after rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager service is not already busy: an expandable playlist is requested from
        // the manager, and a non-expandable one is built immediately from four string arrays.
        if (!Podcast_1624908726_d7503c4192_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Podcast_1624908726_d7503c4192.this, R.array.Podcast_1624908726_d7503c4192_track_types, R.array.Podcast_1624908726_d7503c4192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Default maximum age is 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms); 0 is
                // passed instead when track info was open or being fetched.
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24;
                if (hasBeenToTrackInfo || showingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Built with repeat OFF. On a fresh create both playlist and audioService are
                // still null, so currentShuffleMode yields SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1624908726_d7503c4192/podcast_playlist_8";
                expander = expander.addTracks(this, R.array.Podcast_1624908726_d7503c4192_track_files, R.array.Podcast_1624908726_d7503c4192_track_titles, R.array.Podcast_1624908726_d7503c4192_track_descriptions, R.array.Podcast_1624908726_d7503c4192_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192_Episode";
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        } else {
            // The manager is busy: expandability is recomputed only on a fresh start, since
            // restored values are kept after recreation, and an ongoing expansion requests the
            // spinner (recorded until the menu exists).
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1624908726_d7503c4192_track_types, R.array.Podcast_1624908726_d7503c4192_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1624908726_d7503c4192_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; on a grant the stored track
     * index is applied with the matching RingtoneManager type, and a denial does nothing visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handled by the base class.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Returning from the system write-settings screen: the permission is checked again, and a
     * pending request then continues to the storage-permission step; without the permission the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestType != -1 && pendingRequestCode != -1) {
                        setRingtoneWithStoragePermission(pendingRequestType, pendingRequestCode);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that a non-configuration instance was handed over; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with player type 2, starts and binds AudioCacheService, and registers the
     * cache, audio, ringtone and playlist receivers. Each receiver field is nulled in onStop, so
     * each start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made in PodcastPreferences takes effect when
        // returning.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flag prevents a second bind while the first connection is still pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, Podcast_1624908726_d7503c4192.this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound: the same file selection as in onServiceConnected is repeated.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast_1624908726_d7503c4192_cache.dat");
        }

        // Local broadcasts from the cache service covering download, status, cache-hit, delete,
        // load, cancel and error events.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Playback broadcasts; AudioServiceReceiver ignores all of them unless the service holds
        // this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Only expandable playlists react: when the manager reports EXPANDED the playlist is expanded
     * again, when it reports SAVED it is loaded with a 24-hour max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast_1624908726_d7503c4192_PlaylistManager.readStatus(Podcast_1624908726_d7503c4192.this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are written to preferences each time the screen loses
     * focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainedForConfigChange = false;
    }

    /**
     * Saves the playlist, cancels the sync task, unbinds both services, unregisters every receiver
     * and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skips saving while the manager is already saving or expanding, so its own write is not
        // overlapped.
        if (playlistExpandable && !Podcast_1624908726_d7503c4192_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before cacheService is unbound and set to null, so its loop
        // ends early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter is detached from the cache service before the unbind below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Asked to save while cacheService still references the bound service; the block below
        // nulls it.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // Cached views are dropped here and looked up again on next use.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels a running fetch and drops the service reference; pendingItem is cleared after
     * onSaveInstanceState has already stored it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1624908726_d7503c4192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * -1 means no swatch colour was found, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;

        switch (v.getId()) {
            // Play hands this screen's playlist to the service and sends a play intent with the
            // current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String action = "Play";
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", action, "Podcast_1624908726_d7503c4192");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local playlist's index moves and the list is redrawn.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other value becomes SEQUENTIAL;
            // the reused toast reports the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                String message;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffle;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
                break;
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, message);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, message);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, message);
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches the context menu: the item id carries the track index and the group id selects
     * the action (1–3 tone types, 4 share, 6 track info, 11–19 download and playback). Unknown
     * groups and id -1 go to the base class; everything else returns true even when the action was
     * skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        if (group != 6) {
            Intent intent = null;
            int status = 0;

            switch (group) {
                // Tone types first need the system write-settings permission and then storage
                // permission; each step stores the request in the pending fields.
                case 1: {
                    if (ringtoneAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithStoragePermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithStoragePermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithStoragePermission(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                }
                break;
                // Shares the describeItem text for the chosen track, or the app name when that
                // text is empty.
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String statusText = describeItem(audioItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1624908726_d7503c4192.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Download and play: remote, non-stream tracks only. A PendingIntent that plays
                // this track is handed to the cache service, directly when bound, otherwise
                // through a DOWNLOAD start intent with the autoplay extras.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent distinct, so a later
                            // download-and-play does not replace an earlier one's play intent.
                            int id = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayIntent(this, playlist, index, audioItem.title, id);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1624908726_d7503c4192");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: {
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Stream (14) and play (15) both go through playTrack, which adds the saved resume
                // position when the cache service has one.
                case 14:
                case 15: {
                    // Stream or play
                    playTrack(index);
                    String action = "Play";
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", action, "Podcast_1624908726_d7503c4192");
                }
                break;
                // Pause and stop act only on the current track of the playlist the service holds,
                // re-activating the service before sending the action.
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Rewind: on the current playing track it seeks to 0 and resets the stored
                // progress; on any other track it resets the stored progress only. The list is
                // redrawn when either happened, so with no cache service and a non-current track
                // nothing changes.
                case 18: {
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            status = 1;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            status = 1;
                        }
                        if (status == 1) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file, directly when the cache service is bound, otherwise
                // through a DELETE start intent.
                case 19: {
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else if (playlist != null) {
            // Track info
            AudioItem audioItem = playlist.getItem(index);
            // The track is stored as pending and the progress dialog is shown; that dialog's
            // onPrepareDialog starts the fetch.
            if (audioItem != null) {
                pendingItem = audioItem;
                showDialog(GETTING_TRACK_INFO_DIALOG);
            }
        }

        return true;
    }

    /**
     * "Playing" here means the service holds this playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Android 6.0 (API 23) and later require the write-settings grant; earlier versions treat it
     * as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending type and index, then checks storage permission. Without it, a rationale
     * dialog or the system prompt is shown and the flow resumes in onRequestPermissionsResult;
     * with it, the tone is set at once and the pending state is cleared.
     */
    private void setRingtoneWithStoragePermission(final int whichType, final int index) {
        pendingRequestType = whichType;
        pendingRequestCode = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request is only issued after the user
            // confirms this screen's explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1624908726_d7503c4192.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
                return;
            }
            // The ringtone request code doubles as the permission request code so
            // onRequestPermissionsResult knows which tone type to set.
            ActivityCompat.requestPermissions(Podcast_1624908726_d7503c4192.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    whichType);
            return;
        }

        switch (whichType) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed; OK opens the
     * system screen for this package, whose result arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int whichType, final int index) {
        pendingRequestType = whichType;
        pendingRequestCode = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order external storage, playlist, a valid index, a non-null item, a non-stream
     * item, and telephony for ringtones, with a toast for each failure. Example: a device without
     * a phone may still set a notification sound, since only TYPE_RINGTONE needs telephony. On
     * success SetRingtoneService receives the item, folder and type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Applies the mode to the service and the playlist and persists its enum name under
     * "REPEAT_MODE"; commit writes synchronously. A toast appears only for a non-empty message, so
     * options-menu calls with null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the text so it survives recreation and shows it in the track_title view, looking that
     * view up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null
     * every non-null URI returns true, and a null URI always returns false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sets the current index first, so without an adapter or service only the selection moves.
     * With both, the service gets this playlist and a play intent for the index, plus a SEEK_TO
     * extra when the cache service has a stored progress of 0 or more. It binds again if not
     * currently bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the title view is looked up afresh on the next status update.
            titleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMilliSecs; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.action.LOAD",
                null, this, Podcast_1624908726_d7503c4192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1624908726_d7503c4192_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with the same name, source, shuffle and detail-screen settings
     * through the manager's static setter, then asks the manager to expand the four resource
     * arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1624908726_d7503c4192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1624908726_d7503c4192/podcast_playlist_8";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192_Episode";
        Podcast_1624908726_d7503c4192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1624908726_d7503c4192_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1624908726_d7503c4192_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1624908726_d7503c4192_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1624908726_d7503c4192_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1624908726_d7503c4192_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The intent carries only the file name, so the playlist itself is published through the
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.action.SAVE",
                null, this, Podcast_1624908726_d7503c4192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1624908726_d7503c4192_playlist.json");
        Podcast_1624908726_d7503c4192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache source,
     * restores the scroll position, and then consumes any auto-play request with the same idle
     * test as the audio connection.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1624908726_d7503c4192));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, before the reset below.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither object
     * exists; a playlist with a null mode yields null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" (default 0) from this activity's own preferences, as written by
     * saveListState.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * With the menu item present the spinner starts now and the flag is cleared; otherwise the
     * flag records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Keeps the service's current track selected when a reloaded copy of its playlist is handed over.
    private void setPlaylistFromService(Playlist newPlaylist) {
        // If the service holds a playlist that does not match the screen's old one and is not the
        // same playlist as the new one, nothing changes and the service keeps its list. When the
        // new one is the same playlist, the current index is carried over, searching by item and
        // then by URI if the stored index no longer points at the service's current item.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found by either search stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service held a playlist, even when no
                // index search ran.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the ringtone service's result broadcasts while the activity is started.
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
     * Handles the playlist manager's results: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED triggers an expansion, and ERROR parses the status extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service's list
                // with the old one; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before replacement so the user's previous choice
                // carries over; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Podcast_1624908726_d7503c4192_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    updateRecyclerAdapter();
                    // A freshly loaded playlist is saved again, whereas the expanded branch below
                    // relies on the manager's SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Podcast_1624908726_d7503c4192_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    updateRecyclerAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion report whether or not a playlist was
                // available.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast_1624908726_d7503c4192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name; only ERROR_EXPANDING changes the screen, by stopping the
                // spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing the list, announcing deletions and showing
     * errors.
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
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1624908726_d7503c4192.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // A load of either the shared cache file or this screen's file triggers a new sync
                // and a redraw; loads of other files are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1624908726_d7503c4192_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1624908726_d7503c4192.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status text from playback broadcasts, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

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
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, with 0 when absent; nothing is
                // updated while no seek bar is set.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the status text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that aligns each tracked item's cache record with storage and playback,
     * returning whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Captured at construction, so a task keeps using the service it started with even after
         * onStop nulls the activity field.
         */
        private final AudioCacheService cacheService = Podcast_1624908726_d7503c4192.this.cacheService;

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (playlist != null && cacheService != null) {
                boolean changed = false;

                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean writable = StorageUtils.isExternalStorageAvailable();

                // With the audio service present the pass also handles queued retries, stale
                // playing states and the current item's live state; without it, only storage pins
                // are checked.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service holds another playlist, items are compared against an empty
                    // placeholder rather than the service's item.
                    AudioItem audioItem = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(audioItem);

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A pinned item whose file is missing or unreadable is unpinned.
                            // Example: a downloaded episode deleted from storage loses its pin and
                            // the list is marked changed.
                            if (cacheItem.pinned) {
                                if (!(mounted && storageReady(cacheItem.fileName))) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item is pinned when its file exists and reset to
                                // NONE when it does not; both outcomes count as a change.
                                if (mounted && storageReady(cacheItem.fileName)) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued remote, non-stream items are queued for download again; this
                            // step does not mark the list changed.
                            if (writable && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    // Try downloading the item again.
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                // PLAYING or STREAMING on an item the service is not playing
                                // becomes STOPPED.
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state is written from the service last, so it
                        // overrides the checks above and applies even to untracked URIs.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                cacheService.setState(uri, state);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the pin and downloaded-file checks run.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!(mounted && storageReady(cacheItem.fileName))) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (mounted && storageReady(cacheItem.fileName)) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

                return changed;
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return false;
        }

        /**
         * A non-empty file name whose path, resolved by the cache service, exists on disk.
         */
        private boolean storageReady(String fileName) {
            return cacheService != null
                    && fileName != null
                    && fileName.length() > 0
                    && new File(cacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * doInBackground always returns a boxed boolean, so the unboxing here cannot meet null;
         * the list is redrawn only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are present, or just the URI
     * when there is no title, and wraps it in the listening_to string. Example: title "Ep 1",
     * artist "Host", no album, no date gives "Ep 1 (Host) " followed by the URI.
     */
    private String describeItem(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or date
                // is present, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    Date date;
                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        // The date text is parsed by DateParser and formatted as an abbreviated
                        // date by DateUtils.
                        if (hasYear) {
                            date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = details + ")";
                }

                // The title is non-empty at this point, so a single space always separates it from
                // the URI.
                statusText = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                statusText = item.uri;
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    /**
     * Play intent for AudioService carrying the track index, player type 2, the playlist id, the
     * manager's action prefix, an optional title, and a PendingIntent that loads this screen's
     * playlist file.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int index, final String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        String actionPrefix = Podcast_1624908726_d7503c4192_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        String fileName = "Podcast_1624908726_d7503c4192_playlist.json";
        // The nested load PendingIntent gets its own fresh request code so it stays distinct from
        // other such intents.
        Intent loadIntent = Podcast_1624908726_d7503c4192_PlaylistManager.createLoadIntent(context, fileName);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code, with no
     * flags.
     */
    static PendingIntent createPlayIntent(final Context context, final Playlist playlist, final int index, final String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Returns "Podcast" lowercased with "_event" appended, that is "podcast_event".
     */
    private static String analyticsEventName() {
        String eventName = "Podcast";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Negative indexes are ignored. Otherwise the episode screen is opened at that index through
     * an interstitial ad action, after the playlist is published through the manager's static
     * setter.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        Intent fillIntent = new Intent(this, Podcast_1624908726_d7503c4192_Episode.class);
        fillIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fillIntent.putExtra("TRACK_INDEX", index);
        Podcast_1624908726_d7503c4192_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, fillIntent));
    }

    /**
     * Builds the item menu; each entry's group id is an action code read by onContextItemSelected
     * and its item id is the track index. Apart from Share, entries appear only while the cache
     * service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Remote tracks that are not local files and not yet downloaded get download and
            // streaming options; every other track gets play controls and, once downloaded,
            // Delete.
            if (cacheService != null) {
                boolean isDownloadable = item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !cacheService.isDownloaded(item.uri);

                if (isDownloadable) {
                    if (Podcast_1624908726_d7503c4192.showDownloadOptions) {
                        CacheItem.CacheState state;
                        // Downloads can start unless the track is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; download-and-play is further hidden while STREAMING.
                        boolean canStartDownload = cacheService != null
                                && (state = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canStartDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStartStreaming = cacheService != null
                            && (streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStartStreaming) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(index);

                    if (trackIsCurrent && audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for a current track that is playing or paused. Rewind needs
                    // a live position above 0 on the current track, or a stored progress above 0
                    // on any other track.
                    if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean playingThisPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // The non-downloadable branch reads the playlist's own playbackState rather
                    // than querying the service.
                    if (!trackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        // Do not offer "Play" on current item that is already playing.
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (trackIsCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is appended last for every valid index whenever sharing is enabled.
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by the fetch callbacks and by the asset-error path. It clears the task and pending
     * item at once, then on the handler removes the progress dialog, fills the track fields and
     * opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String metadata;
                    // The result is compared by reference with DownloadResult.empty(); any other
                    // result supplies stream metadata.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended below the item title after two line
                        // separators.
                        trackTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;

                        // A non-zero status counts as online; the metadata lines follow with
                        // listener counts, peak, maximum and bitrate, one per line.
                        metadata = (result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        metadata = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows; the
                    // description comes from the item and the scroll position starts at the top.
                    trackShoutcast = metadata;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
