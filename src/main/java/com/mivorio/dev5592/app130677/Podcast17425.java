/*
 * Drives a podcast episode screen: a RecyclerView list of a Playlist with player buttons,
 * per-episode context menus, a track info dialog, and share and refresh actions. The playlist is
 * either built at once from resource arrays or obtained from Podcast17425_PlaylistManager, which
 * loads a saved JSON file or expands the arrays; PlaylistManagerReceiver handles its broadcasts.
 * Playback runs in a bound AudioService and downloads in a bound AudioCacheService. Both are bound
 * in onStart when not already bound and released in onStop, and the connection callbacks reconcile
 * the shared playlist and start PlaylistCacheSyncTask to bring cache records in line with files on
 * disk. A ringtone request passes a write-settings check and a storage permission request, and two
 * fields hold the pending request until a result arrives. List position and playback state go to
 * activity preferences on pause, while dialog and refresh state go to the saved instance bundle.
 */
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own listener for button clicks and for the list's item clicks and context
 * menus, so refreshTrackList passes this instance three times to the PlaylistAdapter it creates.
 */
public class Podcast17425 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener,
            PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterContextListener {

    /**
     * Dialog ids for the managed-dialog API of Activity: showDialog builds each dialog once in
     * onCreateDialog and runs onPrepareDialog on every show, which is where the info text is bound
     * and where loading starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts the info load, because onPrepareDialog reads
     * pendingItem and launches the loader; removeDialog is called afterwards so the next show
     * prepares it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request codes 1 to 3 serve twice: as permission request codes given to requestPermissions
     * and as the value kept in pendingRequestCode, so onRequestPermissionsResult and
     * setRingtoneIfPermitted switch on the same constants.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell this return apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Private context-menu group ids for the sound, share and details actions;
     * onContextItemSelected switches on the group id and takes the track index from the item id.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_DETAILS = 6;

    /**
     * Public group ids 11 to 19 for the per-episode actions added in onCreateItemContextMenu; they
     * do not overlap the private ids above, so one switch can decode both sets.
     */
    public static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    public static final int CONTEXT_MENU_DOWNLOAD          = 12;
    public static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
    public static final int CONTEXT_MENU_STREAM            = 14;
    
    public static final int CONTEXT_MENU_PLAY              = 15;
    public static final int CONTEXT_MENU_PAUSE             = 16;
    public static final int CONTEXT_MENU_STOP              = 17;
    public static final int CONTEXT_MENU_REWIND            = 18;
    public static final int CONTEXT_MENU_DELETE            = 19;
    
    /**
     * Intent extra naming a track index to start when the screen first opens; onCreate reads it
     * with -1 as the missing value, and onServiceConnected or refreshTrackList plays it once the
     * service is idle.
     */
    public static final String EXTRA_AUTOPLAY = "AutoPlayTrack";

    // Fields
    String trackInfoTitle;
    /**
     * These and trackInfoTitle hold the text of the track info dialog, written by showTrackInfo or
     * restored from the saved bundle and read by onPrepareDialog; a null or empty value hides that
     * section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable under
     * STATE_GETTING_TRACK_INFO, so after recreation onCreate sees a load in progress and asks for
     * the playlist with a zero age.
     */
    AudioItem pendingItem;
    /**
     * Loader currently running for pendingItem; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Last live-stream uri recorded as giving bad HTML, compared by isNewBadHtml and carried
     * through the saved bundle; volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; showTrackInfo and the loader error paths post their UI work
     * here.
     */
    private final Handler handler = new Handler();

    /**
     * Kept in the activity's own preferences by savePlaybackState and read by restoreListPosition,
     * unlike most keys below, which go into the saved instance bundle.
     */
    private static final String STATE_LIST_INDEX    = "listIndex";
    /**
     * Bundle keys for the info dialog, status text and refresh flags, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These two keys are written to activity preferences by savePlaybackState together with the
     * list index; restoreListPosition reads back only the list index.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_TRACK_INDEX = "currentTrack";

    /**
     * Lowercased by getAnalyticsEventName, giving "podcast" + "_event" = "podcast_event".
     */
    private static final String ANALYTICS_PREFIX = "Podcast";

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Last status text shown in the title view; setStatusText stores it and onSaveInstanceState
     * saves it so an error message survives recreation.
     */
    private String trackName;

    /**
     * The four receivers below register through this manager in onStart and unregister in onStop,
     * so they get in-process broadcasts only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver playbackReceiver;
    /**
     * Set by serviceConnection when the bind completes and cleared in onDestroy; most callers test
     * it for null because clicks and broadcasts can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared in onStop after unbinding; PlaylistCacheSyncTask
     * reads it from its background thread through Podcast17425.this.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refers to the most recent sync started by startCacheSync; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private CacheStatusSource cacheLoadTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Re-read from PodcastPreferences.getDefaultPlayMode on each onStart, replacing the STREAM
     * starting value.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int toolbarColor;
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    /**
     * The Requested flags are set just before bindService and the Bound flags by the connection
     * callbacks; onStart binds only when both are false, so a bind still in flight is not
     * repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm cases of onContextItemSelected;
     * while a flag is false, its menu choice does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareEnabled decides whether a share entry is added to each episode's context menu and
     * whether choosing it builds a send intent; shareMenuEnabled decides whether the toolbar share
     * item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * A sound request waiting on a rationale dialog, the settings screen or a permission result;
     * -1 in both means nothing is pending, and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Visibility state of the elapsed-time view, flipped by each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused for the shuffle and repeat messages, so quick repeated taps change its text
     * rather than queueing many toasts.
     */
    private Toast toast = null;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description: saved from the live view in onSaveInstanceState, restored
     * in onCreate, reset to 0 by showTrackInfo and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * -1 means the accent colour has not been read yet; onCreate fetches it once from AppUtils,
     * and the share text passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Handles playback broadcasts from AudioService; onStart registers it for the state, position,
     * now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's current playlist is this activity's
            // playlist, so another screen's playback does not move this seek bar or write errors
            // into this title.
            if (!isPlayingThisPlaylist()) {
                return; // Irrelevant to this activity.
            }
            
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play indicator, so the whole adapter is
                // redrawn rather than one row.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and feeds both the seek bar and the
                    // elapsed-time text through TimeFormatter.formatMillis; without a seek bar
                    // nothing is updated.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged; otherwise setStatusText shows it
                // and keeps it in trackName for the saved bundle.
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService, which
     * setRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles broadcasts from AudioCacheService about download status, deletions, cache file loads
     * and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The toast appears only when the deleted uri is part of this playlist; indexOfUri
                // returning -1 means the file belonged elsewhere.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast17425.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Both names are the ones cacheServiceConnection and onStart hand to the cache
                // service; when either file finishes loading, the records may have changed, so the
                // playlist is synced again and redrawn, while loads of other files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast17425_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // An empty or missing message shows nothing.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast17425.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Callers pass a fresh code from RequestCodes.next(): with flags 0 the platform returns an
     * existing PendingIntent whose intent matches apart from extras and keeps that one's old
     * extras, so a reused code would carry an earlier track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * and the manager's action prefix, plus a PendingIntent that starts the playlist manager's
     * load of the saved JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // A null playlist leaves out the id extra; a null or empty title leaves out the title
        // extra below.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast17425_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // The load intent gets its own fresh request code for the same reason, so each play intent
        // carries a separate PendingIntent.
        Intent loadIntent = Podcast17425_PlaylistManager.createLoadIntent(context, "Podcast17425_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" wrapped in
     * R.string.listening_to; missing parts are dropped with their commas, and the parentheses
     * appear only when an album, artist or date is present. For example title "Ep", artist "Ann",
     * no album or date and uri "u" give "Ep (Ann) u"; album "A" and artist "B" give "Ep (A, B) u".
     */
    private String describeItem(AudioItem item) {
        String musicName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearStr = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = yearStr != null && yearStr.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date by DateUtils; the null Locale passed to
                            // String.format applies no localization to the ", %s" pattern itself.
                            Date d = DateParser.parse(yearStr);
                            title += String.format((java.util.Locale) null, ", %s", DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            Date d = DateParser.parse(yearStr);
                            title += String.format((java.util.Locale) null, ", %s", DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveYear) {
                        // With only a date there is nothing before it inside the parentheses, so
                        // no leading comma is added.
                        Date d = DateParser.parse(yearStr);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri follows the title after one space.
                musicName = title + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                musicName = item.uri;
            }
        }
        return getString(R.string.listening_to, musicName);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE: if it is granted the sound is set
     * at once, otherwise a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void setRingtoneIfPermitted(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale shown, the dialog asks first; OK requests the
            // permission under pendingRequestCode, while Cancel, any other button or dismissing
            // the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast17425.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Ask for permission
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; any other code sets nothing, and
            // the pending fields are cleared either way.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast17425_PlaylistManager to load the saved JSON playlist, passing the caller's age
     * limit in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, the latter by falling back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.LOAD", null, this, Podcast17425_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast17425_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * onPrepareDialog calls this with DownloadResult.empty() when it skips the fetch. The loader
     * and pending item are dropped at once so a later save does not restart the load, and the
     * dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing rather than dismissing discards the progress dialog, so the next
                    // showDialog of it builds it anew and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // The result is compared by reference with DownloadResult.empty(); in the
                    // other case the dialog shows just the item title and no stream statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        // A song title is added after a blank line, giving the episode title, an
                        // empty line, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        // The statistics text is five lines joined by the platform line separator:
                        // online or offline status chosen by a non-zero status field, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections; the description comes straight from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset for the new text, and showingTrackInfo must be
                    // true before showDialog because onPrepareDialog fills the views only when it
                    // is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks if the specified request is different from the last known problem request.
     * @param request The request that resulted in a problem
     * @return true if the problem request is different from the last known problem request; false otherwise
     */
    private boolean isNewBadHtml(String request) {
        // With lastBadHtml null any non-null request counts as new; a null request is never new.
        return request != null && !request.equals(lastBadHtml);
    }

    /**
     * Stores the request and offers the system screen that grants this app the right to write
     * system settings; its return reaches onActivityResult under REQUEST_WRITE_SETTINGS, which
     * resumes through setRingtoneIfPermitted if the right is now held.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package so the settings screen opens
                            // on its entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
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
            }
        );
    }

    /**
     * Looks the view up lazily and caches it; playTrack and onStop null the cache so the next call
     * searches the current layout again.
     */
    private void setStatusText(String text) {
        trackName = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service gives for it; PlaylistCacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileKey) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileKey != null && fileKey.length() > 0
                && new File(cacheService.getFilePath(fileKey)).exists();
    }

    /**
     * Marks the index current, fetches the item through the adapter, hands the playlist to the
     * service and sends it a PLAY intent; with no adapter item or no bound service only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Saved progress from the cache becomes a SEEK_TO extra when it is 0 or more; a
                // negative value adds no extra.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent so later
            // broadcasts and controls can reach it.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live item and, for the
     * ringtone type, telephony, with a toast for each failure; on success SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Podcast17425.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast17425.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Podcast17425.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Podcast17425.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            Podcast17425.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        Podcast17425.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Podcast17425.this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * a shared preferences file, and shows the message in the reused toast; a null or empty
     * message, as the options menu sends, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the toast appears.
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
     * True when both objects exist and the service's playlist is the same playlist as this one, as
     * judged by Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M the write-settings grant does not exist, so the check passes; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, so read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each call starts a new task; the field keeps the newest one, which is the one onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new PlaylistCacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The playlist is set as the manager's current playlist first, then the SAVE intent names the
     * JSON file to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.SAVE", null, this, Podcast17425_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast17425_playlist.json");
        Podcast17425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and state
     * of the service's playlist where it is the same one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; if the service has no playlist,
        // the new one is handed over with no index carried.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index carrying happens only when the service's playlist no longer matches the
                // old one; if it is also not the same playlist as the new one, the service is
                // playing something else and is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the playing item is searched in the new playlist first by
                    // item, then by uri, and no playing item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets onCreateItemContextMenu, which reads
                // playlist.playbackState, offer the right play, pause and stop entries.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Runs on a background thread to bring cache records in line with files on disk and with what
     * the service is playing, returning whether any record changed; onPostExecute then redraws the
     * list if the task was not cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            AudioCacheService audioCacheService = Podcast17425.this.audioCacheService;

            if (playlist != null  && audioCacheService != null) {
                // Without external storage every cached file counts as missing, so pinned records
                // are unpinned and downloaded ones reset.
                boolean useCache = StorageUtils.isExternalStorageAvailable();
                boolean autodownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem =
                            playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The check runs before each item so that onStop's cancel(true) ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned record whose file is gone loses its pin.
                                if (cacheItem.pinned) {
                                    boolean found = useCache && isCachedFilePresent(cacheItem.fileName);

                                    if (!found) {
                                        audioCacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = useCache && isCachedFilePresent(cacheItem.fileName);
                                    if (found) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // With downloads allowed, queued remote items that are not live
                                // streams start downloading.
                                if (autodownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentlyPlaying)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The item now playing gets STREAMING or PLAYING from the service's
                            // state, or PAUSED; a stopped service leaves its record alone.
                            if (playingThisPlaylist && currentlyPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file checks are made; the continue statements
                    // skip the change flag when a pinned file is present or the record is neither
                    // pinned nor DOWNLOADED.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean found = useCache && isCachedFilePresent(cacheItem.fileName);

                                    if (!found) {
                                        audioCacheService.setPinned(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = useCache && isCachedFilePresent(cacheItem.fileName);

                                    if (found) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cs = audioCacheService;
            }

            return anyChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is the boxed anyChanged value.
            boolean anyChanged = (Boolean)result;
            if (!isCancelled()) {
                if (anyChanged) {
                    if (trackList != null) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adopts the bound service, reconciles its playlist with this one, syncs the cache and
     * consumes any autoplay request, then refreshes the options menu.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or absent service playlist is replaced with this one and the service
                // activated.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If an equivalent playlist is already in the service, track its state.
                    playlist = servicePlaylist;
                    // Sharing one instance means index and state changes made by the service show
                    // in this list, so the adapter is pointed at it too; if the service holds
                    // another playlist, nothing is handed over here.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                startCacheSync();

                // The service counts as idle when stopped, or paused on a different playlist;
                // playback in progress, or paused on this playlist, is not interrupted.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The autoplay index is used once, whether or not it played, so a later reconnect
                // does not start it again; it takes precedence over pendingAutoPlay, which would
                // start track 0.
                if (autoPlayTrackIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its files, activates the audio service if it is on this
     * playlist, gives the adapter the cache as its status source and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is set as current before the activity's own file is loaded; a
            // LOADED broadcast for either name then triggers another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast17425_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }

            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Without the cache the adapter stops reading download status.
            cacheLoadTask = null;

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; the flag flips only
     * when the view exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged but shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself on the seek bar 1000 ms later only while the
                    // service is playing, so pausing or stopping ends the updates until it is
                    // posted again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast17425.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * The playlist shown by this screen; it may be replaced by the service's instance on connect
     * or by the manager's loaded one, and stays null until onCreate or one of those supplies it.
     */
    private Playlist playlist;

    /**
     * Opens the episode screen for a non-negative index, clearing activities above it and passing
     * TRACK_INDEX; the playlist is published through the manager's static setter, and the launch
     * goes through AdLoader.showInterstitial with an ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent;
            intent = new Intent(this, Podcast17425_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast17425_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands this playlist to the service and starts the current index, or 0 when
            // there is no playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast17425");
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the playlist's own index moves and the list is redrawn, with a toast when there
                // is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast17425.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Podcast17425.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaybackOrder; only the
                // playlist field changes, not the service or stored preferences.
                Playlist.ShuffleMode order = getPlaybackOrder();
                String message;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = order;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            else if (vid == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds one episode's menu with the action as group id and the track index as item id, for
     * onContextItemSelected to decode. Remote items not yet downloaded get download, cancel and
     * stream choices; local or downloaded items get play, pause, stop and delete; without the
     * cache service only share is offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (audioCacheService != null) {
                // current holds when the service plays this playlist and this index is its current
                // one.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);

                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {

                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is also withheld while it streams.
                        boolean canDownload = audioCacheService != null
                                && downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancel = audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing, so a queued item can still be streamed.
                    boolean virgin = audioCacheService != null
                            && streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (virgin) {
                        menu.add(CONTEXT_MENU_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    if (current) {
                        if (audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                    }

                    // For the current item, stop is offered while playing or paused and rewind
                    // when the position is past 0; for other rows rewind appears when the cache
                    // holds progress above 0.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        boolean success = audioCacheService.getProgress(item.uri) > 0;
                        if (success) {
                            menu.add(CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // The state comes from playlist.playbackState, which syncServicePlaylist
                    // copies from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    
                    // Play is offered unless this is the current item and it is playing; pause
                    // appears while playing or preparing, and stop in any state but Stopped.
                    if (!current || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        boolean success = audioCacheService.getProgress(item.uri) > 0;
                        if (success) {
                            menu.add(CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items with a downloaded file.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            // Share is added for any valid index when shareEnabled is set, even without a cache
            // service.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of INVALID_POSITION marks an item not built by this activity and goes to super;
     * otherwise the id is a track index and the group id selects the action, with unknown groups
     * also passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        int position = item.getItemId();
        
        if (position == AdapterView.INVALID_POSITION) {
            handled = super.onContextItemSelected(item);
        }
        else {
            handled = true;
            int contextMenuId = item.getGroupId();
            
            switch (contextMenuId) {
                // Each sound case is gated by its allow flag; without the write-settings grant the
                // settings screen comes first, and setRingtoneIfPermitted then checks the storage
                // permission.
                case CONTEXT_MENU_SET_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SET_ALARM_SOUND: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Creates a PendingIntent that plays this track and gives it to the cache service
                // to fire after the download; without a bound cache service the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY set. The play event is logged only when
                // the PendingIntent exists.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem remoteItem = playlist.getItem(position);
                        if (remoteItem != null) {
                            if (remoteItem.isRemote() && !remoteItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, remoteItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(remoteItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", remoteItem.uri);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast17425");
                                    break;
                                }
                                else {
                                    Toast.makeText(
                                        Podcast17425.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false; live streams and local items are skipped.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem remoteItem = playlist.getItem(position);
                        if (remoteItem != null && remoteItem.isRemote() && !remoteItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(remoteItem.uri, false);
                            }
                            else {
                               Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                               intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", remoteItem.uri);
                               intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                               startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem remoteItem = playlist.getItem(position);
                        if (remoteItem != null) {
                            audioCacheService.cancelDownload(remoteItem.uri);
                        }
                    }
                    break;
                }
                // Streaming goes through playTrack, which adds any saved progress as a seek point.
                case CONTEXT_MENU_STREAM: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast17425");
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog starts the
                // matching loader, and showTrackInfo replaces the dialog when it is done.
                case CONTEXT_MENU_SHOW_DETAILS: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast17425");
                    break;
                }
                // Pause acts only on the current item of this playlist in the service; for other
                // rows it does nothing, and stop below follows the same rule.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // On the current item the service seeks to 0 and the saved progress is cleared; on
                // any other row only the saved progress is cleared. The list is redrawn when
                // either happened.
                case CONTEXT_MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean needInvalidate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needInvalidate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needInvalidate = true;
                        }

                        if (needInvalidate) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or a DELETE intent; the
                // DELETED broadcast then shows a toast through AudioCacheServiceReceiver.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Shares describeItem's text as plain text through ACTION_SEND; an empty text
                // falls back to the listening_to message with the app name.
                case CONTEXT_MENU_SHARE: {
                    Intent sendIntent = null;
                    
                    String title;
                    int errorStringId;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                title = describeItem(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Podcast17425.this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errorStringId = R.string.error_no_playlist;
                            Toast.makeText(Podcast17425.this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and it has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the chosen action and collects any activity to open in intent; items left unhandled,
     * which include the shuffle choices, also go to super, and the intent starts after that.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu; if it fails, a toast says there is no
            // current track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast17425_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast17425_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;

                break;
            }
            // Saves the list position first, then rebuilds the playlist from the resource arrays
            // through the manager, which also shows the refresh progress.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Podcast17425");
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }
                
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = newOrder;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = newOrder;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // When the service is active, the text is its now-playing text, unless that equals the
            // no_track string, followed by the current item's uri. Otherwise the playlist's
            // current item is described, and an empty result falls back to the app name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String result = audioService.getNowPlayingText();
                    if (result != null && result.length() > 0 && !result.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, result);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        // The intent is started after super has had its chance to handle the item.
        if (intent != null) {
            startActivity(intent);
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle and reads the autoplay
     * extra on first creation. It then asks the manager to load the playlist, builds it at once
     * from resource arrays, or, when the manager is already busy, only restores the refresh flags
     * and progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast17425_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // accentColor may already be set; -1 means it still needs reading.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean pendingTrackInfo = false;
        boolean savedInstanceAvailable = savedInstanceState != null;
        if (savedInstanceAvailable) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved pending item means an info load was interrupted; pendingTrackInfo then picks
            // a zero age for the playlist load below.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            pendingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            trackName = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (trackName != null) {
                setStatusText(trackName);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Only a fresh start reads the extra; after recreation autoPlayTrackIndex stays -1, so the
        // track does not start again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay starts false, so the track-0 fallback in onServiceConnected and
        // refreshTrackList does not run.
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent and its
        // broadcasts supply the playlist.
        boolean expanding = Podcast17425_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17425_track_types, R.array.Podcast17425_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload a day-old playlist, or the saved one if track info is being shown.
                long age = !showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L;
                // The day-old limit is 24 × 60 × 60 × 1000 = 86400000 milliseconds.
                refreshPlaylist(age);
            } else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays; on a fresh instance playlist and audioService are
                // still null here, so getPlaybackOrder yields SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast17425/podcast_playlist_6";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast17425_track_files,
                        R.array.Podcast17425_track_titles,
                        R.array.Podcast17425_track_descriptions,
                        R.array.Podcast17425_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast17425_Episode";
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }
        else {
            if (!savedInstanceAvailable) {
                // Without saved state both flags are recomputed from the arrays in one chained
                // assignment.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast17425_track_types, R.array.Podcast17425_track_files);
            }
            if (Podcast17425_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * The info dialog wraps the inflated track info layout, and OK or cancel clears
     * showingTrackInfo so it is not restored after recreation; the progress dialog's cancel stops
     * the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no loader set, cancelling only closes the dialog.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each show: the info dialog is filled from the trackInfo fields, and the progress
     * dialog starts loading pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a rule and a text view; all three are hidden when
                // the value is null or empty and shown otherwise, and the same pattern repeats for
                // album, year, statistics and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content height to move into.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts loading the info of the pending item.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are fetched with Downloader only when their uri differs from
                // lastBadHtml; a known bad uri skips the fetch and shows the dialog with an empty
                // result.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackLoadListener listener = new TrackLoadListener(this, audioItem);
                        Downloader downloader = new Downloader(listener);
                        infoLoadTask = downloader;
                        downloader.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    // Assets are opened from the playlist folder joined with the uri, or from the
                    // uri alone when the folder is null or empty; folder "a" and uri "b.mp3" give
                    // "a/b.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoLoadTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            String resStr = assetDir == null || "".equals(assetDir) ? uri : assetDir + "/" + uri;
                            assetTask.execute(
                                    getAssets()
                                            .openFd(resStr)
                            );
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the load state is cleared and a
                            // TrackResetTask is posted for the item.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackResetTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are fetched by uri with
                        // RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoLoadTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no pending item, a TrackInfoErrorTask is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    
    /**
     * Inflates the menu, pins share as an always-shown action with its icon or removes it, and
     * keeps the refresh item only when needRefresh is set; a progress request made before the menu
     * existed is applied here through refreshAnimating.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED rebuilds from
     * resources and SAVED reloads the file with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast17425_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is saved only when present, so onCreate reads null when no load is running;
     * the scroll offset is read from the live dialog view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, trackName);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index in the activity's preferences; nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the first grant result is checked; the pending request is cleared afterwards whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Back from the write-settings screen: if the grant now holds and a request is pending, the
     * flow resumes with the storage check; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneIfPermitted(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the default play mode, binds the audio service and starts and binds the cache service
     * when they are not already bound, then registers the four receivers; a null receiver field
     * means it is not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode =  PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, and
            // BIND_IMPORTANT asks the platform to treat it as important as this client while
            // bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // When already bound, the same file setup as in cacheServiceConnection runs again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast17425_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                localBroadcastManager.registerReceiver(playbackReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves list position and playback state on each pause; retainingInstance is cleared here and
     * set again in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Tears down in order: saves an expandable playlist if the manager is idle, cancels the sync,
     * unbinds the audio service, detaches the cache from the adapter, requests a cache save,
     * unbinds the cache service, unregisters receivers, forgets cached views and hides the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast17425_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // The save request is made before audioCacheService is nulled, so it still receives the
        // bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playbackReceiver != null) {
            localBroadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any info loader and clears references before super runs.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast17425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Produces "podcast_event" from the prefix.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_PREFIX.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        // -1 means no swatch colour, which leaves toolbarColor as it was.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Publishes a base playlist with the name, source, order, repeat mode and detail class, then
     * asks the manager to EXPAND it from the four resource arrays and save the result to the JSON
     * file; refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast17425_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast17425/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast17425_Episode";

        // The base playlist is set as the manager's current playlist before the service is
        // started.
        Podcast17425_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast17425_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast17425_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast17425_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast17425_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast17425_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Receives the manager's broadcasts: loaded and expanded playlists replace this one, a failed
     * load falls back to expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same one as this screen.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaybackOrder();
                    
                Playlist newPlaylist = Podcast17425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist takes repeat OFF and the order read from the previous
                    // playlist, or the service, before the swap.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    // Index and state are carried over from the service before the list is
                    // rebuilt, so the current row shows correctly.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // A loaded playlist is written back to the file at once; the expand request
                    // already asked for saving through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaybackOrder();

                Playlist newPlaylist = Podcast17425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.Podcast17425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, restores the scroll position, then handles autoplay as onServiceConnected does when
     * the service is bound.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // The cache may still be null here; cacheServiceConnection sets it on the adapter
            // later.
            trackList.setAdapter(new PlaylistAdapter(Podcast17425.this, Podcast17425.this, Podcast17425.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast17425));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        // Without a bound service, autoplay is left pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With no autoplay request the method returns early and leaves pendingAutoPlay
                // unchanged.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The order comes from the playlist, then from the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        // Now restore list position
        int listIndex = 0;
        SharedPreferences preferences;
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the menu holds the refresh item; showRefreshAction and hideRefreshAction
     * act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the menu existed; saved across recreation and applied in
     * onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the manager rather than being built from arrays in onCreate;
     * it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open; saved so onCreate can tell a dialog was showing
     * and pick a zero playlist age.
     */
    boolean showingTrackInfo;
    private boolean pendingAutoPlay;
    /**
     * Track to start once the service is free; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private boolean retainingInstance;

    /**
     * Static switch that lets onCreateItemContextMenu offer the download choices.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to do so
     * once the menu item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the item's action view marks the refresh as running, so no pending request
            // remains.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Hides the refresh progress on the refresh menu item.
     */
    private void hideRefreshAction() {
        // Collapses the action view if the item exists and clears the flag either way, so a
        // request made before the menu existed is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
}
