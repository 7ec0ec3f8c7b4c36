package com.mivorio.dev5592.app130677;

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
 * The listener interfaces let PlaylistAdapter and PlaylistListener call back into this activity
 * with a row position; onItemClick and onCreateItemContextMenu receive that position, and the
 * context menu stores it as each menu item's id so onContextItemSelected can recover it later.
 */
public class Podcast10052 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Starts at -1 and is filled from AppUtils.getAccentColor in onCreate only while it is still
     * -1; the share paths later pass it to AppUtils.getAppName when building the fallback share
     * text.
     */
    int defaultIconRes = -1;

    /**
     * Static, so the value is shared by every instance of this screen; onCreateItemContextMenu
     * adds the download and download-and-play entries only while it is true.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Holds the last text handed to setTrackTitle, including error messages from
     * AudioServiceReceiver; it is written to the bundle under StatusTextKey and reapplied to the
     * title view in onCreate after recreation.
     */
    private String statusText;

    /**
     * Remembers which sound type was requested (1 ringtone, 2 notification, 3 alarm) while the
     * request waits on a dialog, the system settings screen or the permission callback; -1 means
     * nothing is pending, and every cancel or deny path resets it to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index paired with pendingRequestCode; onRequestPermissionsResult reads it because the
     * permission callback itself carries no track, and onActivityResult resumes only when both
     * values are not -1.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode at the start of each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * A single Toast is reused by the shuffle and repeat handlers so a quick second tap replaces
     * the visible text instead of queueing a second toast behind the first.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    
    /**
     * Keys for saved state: ListIndexKey, CurrentTrackKey and PlayerStateKey go into the
     * activity's SharedPreferences in saveListState, while the remaining keys go into the
     * instance-state bundle in onSaveInstanceState and are read back in onCreate.
     */
    final private static String ListIndexKey = "listIndex";
    final private static String CurrentTrackKey = "currentTrack";
    final private static String PlayerStateKey = "playerState";
    final private static String LastBadHtmlKey = "LastBad7Html";
    final private static String ShowingTrackInfoKey = "ShowingTrackInfo";
    final private static String GettingTrackInfoKey = "GettingTrackInfo";

    final private static String TrackInfoTitleKey = "TrackInfoTitle";
    final private static String TrackInfoAlbumKey = "TrackInfoAlbum";
    final private static String TrackInfoArtistKey = "TrackInfoArtist";
    final private static String TrackInfoYearKey = "TrackInfoYear";
    final private static String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    final private static String TrackInfoDescriptionKey = "TrackInfoDescription";
    final private static String TrackInfoScrollYKey = "TrackInfoScrollY";
    final private static String StatusTextKey = "StatusText";
    final private static String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    final private static String NeedRefreshActionKey = "NeedRefreshAction";
    final private static String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    
    /**
     * Context-menu group ids; onCreateItemContextMenu adds each entry with one of these as its
     * group id and the row position as its item id, and onContextItemSelected switches on the
     * group id. Groups 1, 2 and 3 in that switch are the set-as-sound actions, so none of these
     * constants may take those values.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog; the load dialog starts the fetch and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the codes 1 to 3 that ensureStoragePermission uses for runtime permission
     * requests.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set from onToolbarSwatchReady whenever a light colour other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Both service references come from ServiceBinder.serviceReference in the connection
     * callbacks; audioService is cleared in onDestroy and audioCacheService in onStop, so each use
     * checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBinding is set before bindService so a second onStart before the connection arrives
     * does not bind twice; cacheBound is set in onServiceConnected, and onStop unbinds if either
     * flag is true and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Obtained in onCreate; all four receivers below are registered through it, so they only hear
     * broadcasts sent inside this app's process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers only the ones
     * that are null, and onStop unregisters each non-null one and sets it back to null, keeping
     * registrations balanced across start and stop.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Same pattern as the cache flags: audioServiceBinding marks a bind in flight from onStart or
     * playTrack, audioServiceBound is set when the connection arrives and cleared on disconnect or
     * in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Gate the set-as-sound groups 1, 2 and 3 in onContextItemSelected; each starts false, and
     * while false the matching choice does nothing but still counts as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
     * and it is saved so onCreate can tell that a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area; captured live in onSaveInstanceState and
     * reapplied in onPrepareDialog after the view is laid out, reset to 0 whenever fresh info
     * arrives.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Text fields shown by DIALOG_TRACK_INFO; onPrepareDialog hides a section whenever its string
     * is null or empty, which is why fillTrackInfo sets artist, album and year to empty strings
     * for live streams.
     */
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means a load is in progress, and
     * onSaveInstanceState stores it so a recreated activity can restart the fetch when the load
     * dialog is restored.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch currently running for trackInfoItem; cancelled with interruption when the load
     * dialog is cancelled and in onDestroy, and cleared as soon as a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile makes a write from any thread visible to the UI-thread reads in hasNewHtml; the
     * value is compared with a live stream's URI to decide whether to skip fetching its metadata.
     */
    volatile String lastBadHtml;
    
    /**
     * shareEnabled controls the share entry in each row's context menu and its handler;
     * shareOptionVisible controls whether the share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Holds the most recently started sync task so onStop can cancel it; startCacheSync overwrites
     * it with a new task on each call.
     */
    private CacheSyncTask cacheSyncTask;
 
    /**
     * True when the resource arrays need expanding by the playlist manager; it decides whether
     * onCreate loads a saved playlist, whether onRestart checks the manager status and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate sets it
     * false, and the autoplay checks reset it after acting.
     */
    private boolean autoPlayFirst;
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh action from the options menu, or null before the menu exists or after the item
     * is removed; the spinner helpers expand or collapse its action view only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag survives recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable because
     * only an expandable playlist can be refreshed.
     */
    private boolean needRefreshAction;
    
    /**
     * View references found lazily by setTrackTitle and setCurrentTimeText; playTrack and onStop
     * null trackTitleView so the next call looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Each use checks it for null before updating it; onStop sets it to null.
     */
    private SeekBar progressSeekBar;
    
    private CacheStatusSource listDataSource;
    
    /**
     * Flipped by each run of the blink runnable and read by the next run to choose the opposite
     * visibility.
     */
    private boolean timeVisible = false;
    
    /**
     * Created during construction of the activity on the main thread, so runnables posted to it
     * from fetch callbacks run on the main thread where dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Recorded in onCreate from the default display's rotation; stays -1 if the display cannot be
     * obtained.
     */
    private int displayRotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the service
     * connection and setupAdapter consume it once both playlist and service exist, resetting it to
     * -1 whether or not playback started.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The playlist shown in the list; replaced by the service's own instance on connect when both
     * describe the same playlist, and by the manager's playlist on load or expand broadcasts.
     */
    private Playlist playlist;
    
    /**
     * Each run alternates the time label's visibility; for example with timeVisible false the
     * label becomes INVISIBLE and timeVisible becomes true, so the next run shows it again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has found the label, and the flag does not
            // flip while the label is missing.
            if (currentTimeView != null) {
                int visibility;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    
    // Create runnable for posting
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service there is no position to read, and returning here also ends
            // the one-second rescheduling loop.
            if (audioService == null) {
                return;
            }

            if (progressSeekBar != null) {
                // A position of -1 means the service has no position; the bar is still set to -1
                // but the label shows "0:00" instead of a formatted time.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself once a second only while the service reports
                // playing, so pausing or stopping ends the loop after one final update.
                if (audioService.isPlaying()) {
                    // Set to update again in a bit
                    progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            isDebug();
        }
    };
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service reference; the null check on audioService below
            // covers an empty reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            isDebug();

            // Both the playlist and the service are needed before the playlists can be matched or
            // any autoplay request can run; otherwise only the options menu is refreshed.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so the list shows its current index and playback state.
                    // When the service holds a different non-empty playlist, neither branch runs
                    // and the service keeps it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is written everywhere this screen hands the service a
                        // playlist, matching the PLAYER_TYPE extra used in the intents.
                        audioService.playerType = 2;
                        audioService.setActive(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is replaced by this screen's playlist so
                    // later play, next and previous intents refer to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCachingEnabled());
                }
                isCachingEnabled();
    
                // Run now that the service is known, so cache states can be matched against the
                // service's current track.
                startCacheSync();
                // Autoplay only happens when the service is idle: stopped, or paused on some other
                // playlist. For example, paused on this same playlist gives false, so the request
                // is dropped without interrupting it.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not a track started, so each launch
                    // triggers autoplay at most once.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so the current-track item's visibility reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Selects the cache data file and asks the service to load this screen's cache file;
            // onStart makes the same pair of calls when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast10052_cache.dat");
            isCachingEnabled();
            
            // The audio service is marked active only when it is playing this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            
            // From here on the list rows read download and progress state from the bound cache
            // service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
                
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the rows stop reading cache state, since the service may no
            // longer answer.
            cacheBound = false;
            listDataSource = null;
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code; distinct
     * request codes keep separate pending intents from replacing each other, which is why callers
     * take a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
            String title, int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's key prefix, the title when
     * non-empty, and a PendingIntent that starts a load of the saved playlist file through the
     * manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        final String keyPrefix = Podcast10052_PlaylistManager.getKeyPrefix();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        final Intent loadIntent = Podcast10052_PlaylistManager.createLoadIntent(context, "Podcast10052_playlist.json");
        // A fresh request code per call keeps each load PendingIntent distinct from earlier ones
        // with the same intent.
        final PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        
        return intent;
    }
    
    /**
     * Builds the share text: the title, optionally followed by a parenthesised list of album,
     * artist and formatted release date, then a space and the URI, all passed through
     * R.string.listening_to. For title "Ep 1", no album, artist "Ann" and a date, the inner text
     * is "Ep 1 (Ann, <date>) <uri>". Without a title only the URI is used, and a null item gives
     * an empty inner text.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasRelease = releaseDate != null && releaseDate.length() > 0;

                // The first present field is written without a leading comma and later fields are
                // prefixed with ", ", so the parentheses never open with a separator.
                if (hasAlbum || hasArtist || hasRelease) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasRelease) {
                            // The release string is parsed by DateParser and shown as an
                            // abbreviated date through DateUtils, using this activity's locale
                            // settings.
                            Date release = DateParser.parse(releaseDate);
                            details += ", " + DateUtils.formatDateTime(this, release.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasRelease) {
                                Date release = DateParser.parse(releaseDate);
                                details += ", " + DateUtils.formatDateTime(this, release.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasRelease) {
                                Date release = DateParser.parse(releaseDate);
                                details += DateUtils.formatDateTime(this, release.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = details + ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                trackDescription = title + item.uri;
            } else {
                // Untitled items fall back to the bare URI; an item with neither title nor URI
                // leaves the inner text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }
    
    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound is set at
     * once and the pending values cleared; if not, either a rationale dialog asks first or the
     * system prompt appears directly, and onRequestPermissionsResult finishes the work later using
     * requestCode 1, 2 or 3 as the permission request code.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rationale dialog's positive button requests the permission with the
                        // stored code; the negative button falls through to default so both it and
                        // any other button abandon the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Podcast10052.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog with back or an outside tap also abandons the
                // pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, positiveButtonClickListener, cancelListener);
                return;
            }
            // The request code passed here comes back in onRequestPermissionsResult, which maps 1,
            // 2 and 3 to the matching sound types.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and alarm;
        // any other code does nothing but still clears the pending values.
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Sends a LOAD request with the playlist file name and a maximum age to the playlist manager;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0
     * while a track info dialog is being restored and 86400000 ms (24 × 60 × 60 × 1000, one day)
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylistIfStale(long maxAgeInMillis) {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.LOAD", null,
                this,
                Podcast10052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast10052_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Called from the Downloader callback and from onPrepareDialog; the task state is cleared at
     * once, and the dialog swap is posted to uiHandler so it runs on the main thread after the
     * current call returns.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The load dialog is removed rather than dismissed so the next showDialog for
                    // it goes through onCreateDialog again with a new cancel listener.
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns a stream metadata result into dialog text: when the result is present and not the
     * empty result, the song title is appended to the item title after two line breaks and the
     * status, listener counts, peak, maximum and bitrate fill one line each. Artist, album and
     * year are always cleared so those sections stay hidden, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String info;
        if (result != null && result != DownloadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status is shown as online, and 0 as offline.
            info = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info += lineBreak;
            info += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            info += lineBreak;
            info += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners));
            info += lineBreak;
            info += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners));
            info += lineBreak;
            info += getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * "REPEAT_MODE" in a named preferences file, and shows the message when non-empty. The options
     * menu passes null to change the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread before the
                // toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }
    
    /**
     * Both buttons share the one click listener, which tells them apart by the button id, while
     * back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean isDebug() {
        return false;
    }

    /**
     * The field is read once into a local because CacheSyncTask calls this from a worker thread
     * while onStop may null the field on the main thread; the local keeps the null check and the
     * path lookup on the same reference. Empty or null names and an unbound service all give
     * false.
     */
    private boolean cachedFileExists(String filename) {
        final AudioCacheService service = audioCacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }
    
    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, so
     * onPrepareDialog shows the empty result without fetching.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Positions from the service are in milliseconds and are formatted by
     * TimeFormatter.formatMillis.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }
    
    /**
     * Records the request and asks the user, in a dialog, to open the system write-settings screen
     * for this package; the screen returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE,
     * which continues with ensureStoragePermission if the permission was granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, positiveButtonClickListener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without both a service and a new playlist. With no service playlist the
        // new one is simply handed over; when the old one matches this screen's playlist, only the
        // playback state is copied; when it belongs to a different playlist, the method returns
        // and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the current item is looked up in the new playlist by
                    // identity and then by URI. For example, if the current episode moved from
                    // index 3 to 5, indexOf finds 5 and the new playlist's current index becomes
                    // 5.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new playlist leaves the new playlist's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the list and the context menu reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * The text is kept in statusText so it survives recreation; the view is looked up only when
     * not yet cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }
    
    /**
     * Starts playback of a row: the playlist's current index moves first, the item comes from the
     * adapter so the position must be an adapter position, and nothing is sent without both an
     * item and a service. The PLAY intent carries the index and, when the cache service has a
     * saved offset of 0 or more, a SEEK_TO extra; for example a stored progress of 90000 resumes
     * at 1:30, while -1 starts from the beginning.
     */
    private void playTrack(int position) {
        // Update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            
            // Clearing the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when the connection is not yet bound, so
            // its callback runs the usual playlist matching.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates the request before starting SetRingtoneService: external storage must be mounted,
     * a playlist must exist, the index must be valid and the item must not be a live stream. The
     * service receives the item, the playlist's folder and the sound type, and its outcome comes
     * back through SetRingtoneReceiver. Each failed check shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem currentItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast10052.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone needs a device with phone service; notifications and alarm
                        // sounds skip this check. hasPhoneService also returns true when no
                        // TelephonyManager is available.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Podcast10052.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Podcast10052.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast10052.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Podcast10052.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Podcast10052.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCachingEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, including a stray type in a RINGTONE_SET broadcast.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }
         
    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String buildEventName() {
        String className = "Podcast";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Registers a fresh playlist description with the manager as its current playlist, then sends
     * an EXPAND request with the resource array ids for files, titles, descriptions and types, the
     * save file name, and a flag to save after expanding. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, both of which stop the spinner started here.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast10052_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast10052/podcast_playlist_13";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The current shuffle mode is carried into the new playlist, while repeat is reset to OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast10052_Episode";
        Podcast10052_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10052_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10052_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10052_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10052_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast10052_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshSpinner();
    }
    
    /**
     * Creates the adapter on first use, or swaps in the current playlist and cache source on later
     * calls, then restores the saved scroll position. Afterwards it handles a pending autoplay
     * request the same way the service connection does, which matters when the playlist arrives
     * after the service has already connected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created even when the cache service is still null; the cache
            // connection supplies the source later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast10052));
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
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another playlist, so an
                // active session on this playlist is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns before the autoPlayFirst reset
                // below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Picks the shuffle mode from the playlist first, then the service, then SEQUENTIAL. A
     * playlist whose mode is null yields null, because the service and default are consulted only
     * when there is no playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first visible row stored by saveListState, defaulting to 0, from this activity's
     * own preferences file.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(ListIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
        
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's preferences. When no row is fully visible, for example in an empty
     * list, findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored instead.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }
                
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(ListIndexKey, firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString(PlayerStateKey, playlist.playbackState.name());
                        editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service exists, this screen has a playlist, and the service holds the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Checks whether this application can change system settings.
     * 
     * @return true if app has permission, false otherwise
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * AsyncTask instances run at most once, so each sync needs a new task; onStop cancels the one
     * referenced by cacheSyncTask.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Returns true when the phone type is anything but PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and unmounted states give false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the item is available.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * The flag is cleared even without a menu item so a stale request does not start a spinner in
     * the next onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Registers this screen's playlist as the manager's current playlist and asks the manager to
     * write it to the playlist file; the PLAYLIST_SAVED reply is ignored by
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.SAVE", null, this,
                Podcast10052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast10052_playlist.json");
        Podcast10052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }        

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Handles only the return from the write-settings screen: if the permission is now granted and
     * a request is pending, the flow continues with the storage check, for example
     * ensureStoragePermission(1, 4) to set track 4 as ringtone; if not, the pending request is
     * dropped. Other results go straight to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // check if permission is granted or not.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {                  
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes the player buttons. Play, pause and stop go to the service whenever it exists;
     * previous and next go to the service only while it plays this playlist, and otherwise just
     * move the playlist's own index and redraw the list. Shuffle and repeat toggle the modes and
     * announce them in the shared toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The screen's playlist is handed to the service before play, so play always
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the playlist's current index, or track 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast10052");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist: moving the local index only changes which row is
                    // marked current, and the adapter is redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast10052.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast10052.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL
                // with the shuffle-off message; SEQUENTIAL switches to SHUFFLE. Only the
                // playlist's mode is changed here.
                Playlist.ShuffleMode mode = getShuffleMode();
                int message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = R.string.audio_shuffle_is_on;
                } else { // SHUFFLE
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = R.string.audio_shuffle_is_off;
                }
                if (playlist != null) playlist.shuffleMode = mode;
                String messageString = getString(message);
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(messageString);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or a null mode counts as OFF, so the first tap selects
                // ONE_TRACK; the cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = "";
                
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a click during a layout change, are ignored. The manager's
     * current playlist is set before launch so the episode screen can read it, and the launch runs
     * through AdLoader.showInterstitial with an ActivityLaunchAction; FLAG_ACTIVITY_CLEAR_TOP
     * reuses an episode screen already on the stack.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast10052_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast10052_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds a row's context menu from the cache and playback state. Remote items that are neither
     * local nor downloaded get download, cancel, stream, pause, stop and rewind entries as their
     * state allows; local or downloaded items get play, pause, stop, rewind and delete. Share is
     * appended in both cases when enabled, and the row position becomes every entry's item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        final CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Downloading is offered only for states other than QUEUED, DOWNLOADING,
                        // DOWNLOADED and PLAYING; for example NONE or STOPPED offer it.
                        boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED)
                                && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                && (downloadState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            // Download-and-play is hidden while the item is streaming, leaving the
                            // plain download entry.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (streamState != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // "Playing" here means the service holds the same playlist and this row is its
                    // current index, regardless of whether audio is actually running.
                    boolean playing = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    if (playing && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs the service to be past position 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // For a row that is not current, rewind appears only when the cache
                        // service holds saved progress greater than 0 for the item.
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playing = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // The state comes from the playlist, which syncServicePlaylist keeps in step
                    // with the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playing || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache service reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; an id of -1 means the entry did not come from this
        // screen's row menu and is passed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int menuType = item.getGroupId();
            switch (menuType) {
            // Each set-as-sound request first secures the write-settings permission, and only then
            // the storage permission; both steps carry the code and position through
            // pendingRequestCode and pendingTrackIndex.
            case 1: // Set as ringtone
            	if (canSetRingtone) {
            		if (canWriteSettings()) {
            			ensureStoragePermission(1, position);
            		} else {
            			requestWriteSettings(1, position);
            		}
            	}
                break;
            case 2: // Set as notification sound
            	if (canSetNotification) {
            		if (canWriteSettings()) {
            			ensureStoragePermission(2, position);
            		} else {
            			requestWriteSettings(2, position);
            		}
            	}
                break;
            case 3: // Set as alarm
            	if (canSetAlarm) {
            		if (canWriteSettings()) {
            			ensureStoragePermission(3, position);
            		} else {
            			requestWriteSettings(3, position);
            		}
            	}
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // A position the playlist no longer has yields no item and the error toast
                        // instead of a share.
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String shareTrackInfo = buildTrackDescription(currentItem);
                            if (shareTrackInfo.length() == 0) {
                                shareTrackInfo = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultIconRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTrackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before the dialog is shown, because onPrepareDialog
                        // for the load dialog reads trackInfoItem to decide which fetcher to
                        // start.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only remote items that are not live streams can be downloaded. Without a
                        // bound cache service the request goes out as a DOWNLOAD intent that
                        // starts the service; with one, the call goes to it directly.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                }
            }
            break;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each download-and-play takes a fresh request code so its play
                            // PendingIntent does not replace one from an earlier download still in
                            // progress.
                            final int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                } else {
                                    // The bound path hands the same play PendingIntent to the
                                    // cache service directly, while the intent path carries it in
                                    // the AUTOPLAY_INTENT extra.
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast10052");
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share playTrack, which also binds the audio service if needed, and
            // both log the same analytics event.
            case MENU_STREAM: 
            case MENU_PLAY: 
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast10052");
                break;
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is still the service's current track in
                    // this playlist; a menu opened earlier for another row does nothing.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP: 
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean changed = false;
                    // For the current track, rewinding seeks the player to 0 and clears the saved
                    // progress so a later playTrack sends no resume offset. For other rows only
                    // the saved progress is cleared, which needs the cache service.
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    // The list is redrawn only when something changed, so rows showing progress
                    // update.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // that starts the service; with one, the cached file is deleted directly.
                        // Either way the DELETED broadcast later shows a toast.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown group ids are left to the superclass; every handled group returns true
                // even when its action did nothing.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores track-info and spinner state from the bundle, and reads the
     * autoplay request only on a fresh launch. When the manager is idle, an expandable playlist is
     * loaded from its saved file and a plain one is built from the resource arrays immediately;
     * when the manager is busy, the activity waits for its broadcast and shows the spinner if it
     * is expanding. Finally the volume keys, banner ad and display rotation are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast10052_activity_title);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not change the RecyclerView's own size, which lets it skip full
        // relayouts on item updates.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = AppUtils.getAccentColor(this);
        }
      
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local flag used to choose the
            // playlist's maximum age below.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            
            lastBadHtml = savedInstanceState.getString(LastBadHtmlKey);
            // A stored item means a fetch was in progress; when the managed load dialog is
            // restored, onPrepareDialog starts the fetch again for it.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(StatusTextKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }
        
        final Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreating the activity after rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        
        // While the manager is not already loading, this screen decides how to obtain the playlist
        // itself.
        if (!Podcast10052_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10052_track_types, R.array.Podcast10052_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track info dialog is showing or loading, and
                // one day otherwise; the manager receives the number as MAX_AGE_MILLISECS.
                final long maxAgeInMillis = showingInfo || showingTrackInfo ? 0L : 86400000L;
                loadPlaylistIfStale(maxAgeInMillis);
            } else {
                // A plain playlist is built right away from the four resource arrays and bound to
                // the adapter, with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast10052/podcast_playlist_13";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast10052_track_files,
                        R.array.Podcast10052_track_titles,
                        R.array.Podcast10052_track_descriptions,
                        R.array.Podcast10052_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast10052_Episode";
                playlist = withTracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh launch the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10052_track_types, R.array.Podcast10052_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is mid-expansion, so the spinner starts now and the PLAYLIST_EXPANDED
            // broadcast later stops it.
            if (Podcast10052_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Volume controls will affect the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        
        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; OK and
     * cancel both clear showingTrackInfo. The load dialog is an indeterminate progress dialog
     * whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_LOAD_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only acts while a fetch is running; the dialog is
                                // removed so the next showDialog builds a new one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    
                                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows or removes share, and keeps or removes the refresh item
     * according to needRefreshAction. A spinner requested before the menu existed is started here,
     * once refreshMenuItem has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareOptionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists; its reference is stored so the
        // spinner helpers can reach it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Loads the banner into the content ad layout again after the delayed ad signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Cancels any running track info fetch and clears the item so nothing restarts; the services
     * were already unbound in onStop, so only the audioService reference is dropped here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
    
    /**
     * Handles the options menu. Refresh saves the scroll position before expanding;
     * go-to-current-track opens the episode screen only while the service plays this playlist with
     * a current index, otherwise it shows a toast; share builds text from the service when active,
     * else from the playlist's current item, else from the app name. Repeat items apply silently
     * through setRepeatMode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first so setupAdapter can restore it once the
                // expanded playlist arrives.
                saveListState();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast10052");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrackIndex != -1) {
                        final Intent intent = new Intent(this, Podcast10052_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast10052_PlaylistManager.setCurrentPlaylist(playlist);
                        
                        startActivity(intent);

                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(Podcast10052.this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareTrackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // Now-playing text equal to the no-track label is skipped, leaving only the
                    // URI in the share text.
                    if (currentTitle != null && currentTitle.length() > 0
                    && !currentTitle.equals(getString(R.string.no_track))) {
                        shareTrackInfo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // The URI follows the title after a single space, or stands alone when
                        // there is no title.
                        if (shareTrackInfo.length() > 0) {
                            shareTrackInfo += " ";
                        }
                        shareTrackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareTrackInfo = buildTrackDescription(currentItem);
                }
                if (shareTrackInfo.length() == 0) {
                    shareTrackInfo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultIconRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items set the playlist's mode but leave handled false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_on: {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saving on every pause keeps the scroll position and current track even if the activity is
     * never resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog each section's
     * heading, divider and text are shown together when its string is non-empty and hidden
     * together otherwise. For the load dialog it chooses a fetcher: live streams use Downloader,
     * assets use AssetInfoTask, other files use RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO: {
                // Fields are filled only while the info dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
            case DIALOG_LOAD_TRACK_INFO: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose URL equals lastBadHtml is not fetched; an empty result
                    // is shown straight away through showTrackInfo.
                    if (item.type.isLiveStream()) {
                        String newUri = item.uri;
                        if (hasNewHtml(newUri)) {
                            trackInfoItem = item;
                            TrackInfoListener infoListener = new TrackInfoListener(item);
                            Downloader infoTask = new Downloader(
                                    infoListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{ newUri });
                        } else {
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(item, result);
                        }
                    } else {
                        trackInfoItem = item;
                        LocalInfoListener infoListener = new LocalInfoListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(
                                    infoListener);
                            trackInfoTask = infoTask;
    
                            try {
                                String assetPath = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // An item in a playlist folder is read from folder/uri; for
                                // example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3",
                                // while an empty or null folder uses the URI as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing; the catch below then clears the
                                // fetch state and reports the URI.
                                infoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The failure is reported through uiHandler so the dialog removal
                                // and toast run after onPrepareDialog has returned.
                                trackInfoTask = null;   
                                trackInfoItem = null;
                                
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                                            String message = getString(
                                                    R.string.error_unable_to_load_track_info,
                                                    item.uri);
                                            Toast.makeText(
                                                    Podcast10052.this,
                                                    message,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(
                                    infoListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no item to load, the progress dialog is removed through a posted
                    // runnable once this call has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOAD_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and it has
     * a current index; the service connection and playlist loads call supportInvalidateOptionsMenu
     * so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem showCurrentTrackItem = menu
                .findItem(R.id.goto_current_track);
        if (showCurrentTrackItem != null) {
            boolean showCurrentTrack = false;
            if (playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1) {
                    showCurrentTrack = true;
                }
            }
            showCurrentTrackItem.setVisible(showCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by ensureStoragePermission: a grant for code
     * 1, 2 or 3 sets the pending track as ringtone, notification or alarm. An empty grantResults
     * array, as after an interrupted request, counts as a denial. The pending values are cleared
     * for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist screen the manager's saved status decides what to do:
     * EXPANDED re-runs the expansion, SAVED reloads the file when it is more than a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast10052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Runs only during a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the in-progress item, the skipped stream URL, the dialog flag and all info fields; the
     * description scroll offset is read live from the dialog's scroll view while it is showing, so
     * a rotation restores the same position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem oldItem = trackInfoItem;
        if (oldItem != null) {
            outState.putParcelable(GettingTrackInfoKey, oldItem);
        }
        
        outState.putString(LastBadHtmlKey, lastBadHtml);

        final boolean show = showingTrackInfo;
        outState.putBoolean(ShowingTrackInfoKey, show);
        if (show && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt(TrackInfoScrollYKey, y);
            }
        }
        
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        
        outState.putString(StatusTextKey, statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless a bind is already done
     * or pending, refreshes the cache files when already bound, and registers the four local
     * receivers. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START action with player type 2 is used only for binding; playback is requested
        // later with PLAY intents.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while this screen is bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, for example after a stop that did not unbind: the cache files are
            // selected and loaded again as in the connection callback.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast10052_cache.dat");
        }
        // Each filter lists every broadcast its receiver's onReceive checks for, plus the default
        // category.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheReceiver = this.new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving, which
        // avoids overlapping writes to the same file.
        if (playlistExpandable) {
            if (!Podcast10052_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the worker loop at its next isCancelled check and
        // prevents onPostExecute from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight; both flags are cleared so the next onStart
        // binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        // Rows stop reading cache state before the cache service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        
        // The save request is made before audioCacheService is set to null, so it receives the
        // still-bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again in the current layout.
        trackTitleView = null;
        
        progressSeekBar = null;
        
        stopRefreshSpinner();
    }

    /**
     * A light colour of -1 means no colour was extracted, and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            this.toolbarColor = lightColor;
        }
    }
    
    /**
     * Reacts to playback broadcasts only while the service plays this playlist; state changes
     * redraw the rows, position changes move the seek bar and time label, and errors replace the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                final int playerTypeOrdinal = intent.getIntExtra(
                        "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position is in milliseconds, and a missing extra counts as 0.
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isDebug();
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, deletions of
     * items in this playlist show a toast, a reloaded cache file triggers a new sync, and errors
     * with a message are shown in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null) {
                    playlist.indexOfUri(key);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(key) != -1) {
                        // The toast appears only when the deleted URI belongs to this screen's
                        // playlist.
                        Toast.makeText(
                                Podcast10052.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files named in the connection callback trigger a resync and
                // redraw.
                if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast10052_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast10052.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Applies playlist manager results. A loaded playlist replaces the current one, gets the
     * default repeat mode and the previous shuffle mode, is matched with the service, rebound to
     * the adapter and saved; an expanded playlist takes the same path without saving and stops the
     * spinner. A missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying;
                // isPlaying is false without a service or when the service holds another playlist,
                // and true when the service holds none or the same one; a service with no playlist
                // therefore receives the new one below.
                if (audioService == null || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                else {
                    isPlaying = true;
                }
                // Both modes are read before the field is replaced, because getShuffleMode reads
                // the old playlist; the new playlist thus keeps the previous shuffle mode.
                Playlist.RepeatMode oldRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast10052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The service's current track and state are carried into the new playlist
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded playlist is written back at once, which also registers it as the
                    // manager's current playlist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoad();
                    isDebug();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist.
                refreshPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Do nothing.
            } else if ("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying;
                if (audioService == null || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                else {
                    isPlaying = true;
                }
                Playlist.RepeatMode oldRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast10052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that matches no constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A missing type extra defaults to TYPE_RINGTONE, so the toast names the ringtone.
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, soundTypeName(intent.getIntExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, getString(R.string.error_message, intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE")), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Receives shoutcast metadata for a live stream
    final class TrackInfoListener implements Downloader.DownloadListener {
        private final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Stream metadata arrives here and goes to showTrackInfo, which posts the dialog swap to
         * the main thread.
         */
        @Override
        public void onDownloadComplete(DownloadResult result) {
            showTrackInfo(item, result);
        }
    }

    // Receives tag metadata read from an asset or a remote file
    final class LocalInfoListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        LocalInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Applies tag data read from a file: an empty tag title falls back to the item's title,
         * the stream section is cleared so it stays hidden, and the load dialog is replaced by the
         * info dialog with its scroll reset to the top.
         */
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_LOAD_TRACK_INFO);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }
    
    /**
     * Reconciles cache entries with the playlist on a worker thread. For each tracked item it
     * unpins entries whose file is gone, pins or resets downloaded entries depending on whether
     * their file exists, resumes queued downloads when allowed, and corrects playing and streaming
     * states against the service's current track. A true result makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final Void... args) {
            boolean doUpdate = false;
            // The field is copied to a local so onStop setting it to null on the main thread
            // cannot change the reference mid-loop.
            final AudioCacheService audioCacheService = Podcast10052.this.audioCacheService;
            
            if (playlist != null &&
                    audioCacheService != null) {
                // Both storage checks are made once per run rather than once per item.
                final boolean mounted = StorageUtils.isExternalStorageAvailable();
                final boolean downloadQueued = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is not on this playlist, a placeholder item is compared
                    // instead, and playingThisList also blocks the current-track updates further
                    // down.
                    final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem newTrackItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    final int trackCount = playlist.size();
                    // The loop stops early when the task is cancelled, so onStop does not wait for
                    // a long playlist to finish.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String sourceUri = item.uri;
                            final boolean playing = item.isSameAs(newTrackItem);
                            if (audioCacheService.isTracked(sourceUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                // A pinned entry whose file is missing, or whose storage is
                                // unmounted, loses its pin.
                                if (cacheItem.pinned) {
                                    final String name = cacheItem.fileName;
                                    final boolean exists = doesLocalFileExist(mounted, name);
                                    if (!exists) {
                                        audioCacheService.setPinned(sourceUri, false);
                                        doUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists and reset to NONE when it does not; either way the
                                    // list needs redrawing.
                                    final String name = cacheItem.fileName;
                                    final boolean exists = doesLocalFileExist(mounted, name);
                                    if (exists) {
                                        audioCacheService.setPinned(sourceUri, true);
                                    } else {
                                        audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                                
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when StorageUtils allows
                                // downloading, and only for remote items that are not live
                                // streams.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isRemote() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !playing)) {
                                    // An entry left in PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED; for example,
                                    // after the service moves on to the next episode, the previous
                                    // row stops showing as playing.
                                    audioCacheService.setState(sourceUri,
                                            CacheItem.CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while audio
                            // plays and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (playingThisList && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    doUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(sourceUri,
                                            CacheItem.CacheState.PAUSED);

                                    doUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run; playback-related
                    // states are left as they are.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String sourceUri = item.uri;
                            if (audioCacheService.isTracked(sourceUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                if (cacheItem.pinned) {
                                    final String name = cacheItem.fileName;
                                    final boolean exists = doesLocalFileExist(mounted, name);
                                    if (!exists) {
                                        audioCacheService.setPinned(sourceUri, false);
                                        doUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final String name = cacheItem.fileName;
                                    final boolean exists = doesLocalFileExist(mounted, name);
                                    if (exists) {
                                        audioCacheService.setPinned(sourceUri, true);
                                    } else {
                                        audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return Boolean.valueOf(doUpdate);
        }
    
        // can use UI thread here
        @Override
        protected void onPostExecute(final Boolean updated) {
            // A cancelled task does not redraw the list, since the activity may already be
            // stopped.
            if (!isCancelled()) {
                if (updated != null && updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
        // can use UI thread here
        @Override
        protected void onCancelled() {
        }
        
        /**
         * Storage that is not available counts as a missing file; for example, with storage
         * unmounted every pinned entry is unpinned and every downloaded entry is reset to NONE on
         * the next sync.
         */
        private boolean doesLocalFileExist(final boolean mounted, final String filename) {
            return mounted && cachedFileExists(filename);
        }
    }
}
