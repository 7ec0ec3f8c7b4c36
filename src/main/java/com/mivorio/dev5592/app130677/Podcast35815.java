/*
 * Runs a podcast episode list that plays through a bound AudioService, downloads through a bound
 * AudioCacheService and reacts to local broadcasts from both services and from
 * Podcast35815_PlaylistManager. The playlist is built directly from resource arrays or, when those
 * need expanding, loaded or expanded by the manager, which replies by broadcast. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters them. Each
 * connection callback shares the playlist with the audio service and starts a CacheSyncTask that
 * reconciles cache records with files and playback. Menu and button actions become service
 * intents, and set-sound requests wait in pendingRequestCode and pendingRequestIndex through the
 * permission prompts.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity passes itself as all three listener arguments when refreshList creates the
 * PlaylistAdapter, so onItemClick and onCreateItemContextMenu here are the row callbacks; the
 * View.OnClickListener side handles the transport and mode buttons by view id.
 */
public class Podcast35815 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Static, so it applies to every instance of this screen; while true the context menu offers
	 * download entries for remote items that are not yet cached.
	 */
	private static boolean cacheMenuEnabled = true;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate fills it from AppUtils.getAccentColor, and both share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeIndex = -1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable while
     * STATE_SHOWING_TRACK_INFO holds the dialog flag, so a recreated screen can resume either an
     * interrupted fetch or a dialog that was open.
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
    private static final String STATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Codes 1 to 3 are both runtime permission request codes and the selector that
     * setRingtoneWithPermission and onRequestPermissionsResult map to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; 50 is the
     * startActivityForResult code for the system write-settings screen and is matched only in
     * onActivityResult.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FOR_ALARM_SOUND = 3;
    private static final int PERMISSION_FOR_SYSTEM_SETTINGS = 50;
    /**
     * Used as the playlist name in both places that build a Playlist.PlaylistExpander.
     */
    private static final String AUDIO_FOLDER = "Podcast35815/podcast_playlist_36";
    /**
     * Stored as the detail activity class name on every playlist this screen builds; it names the
     * same Podcast35815_Episode class that onItemClick opens.
     */
    private static final String AUDIO_TYPE = "com.mivorio.dev5592.app130677.Podcast35815_Episode";
    /**
     * The saved playlist file goes into every LOAD, SAVE and EXPAND intent; the two cache file
     * names are given to the cache service on connect and on each onStart, and a LOADED broadcast
     * naming either of them starts a new CacheSyncTask.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Podcast35815_playlist.json";
    private static final String CACHED_ITEM_FILENAME = "audio_cache.dat";
    private static final String CACHED_PLAYLIST_FILENAME = "Podcast35815_cache.dat";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
     * the progress dialog starts the fetch, whose callback then opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's private preferences written by savePlaybackState;
     * restoreScrollPosition reads PREF_LIST_INDEX back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String ANALYTICS_ACTIVITY_TYPE_PODCAST = "Podcast";
    /**
     * Context menu group ids: every entry added in onCreateItemContextMenu uses its group as the
     * action and the list position as its item id, and onContextItemSelected switches on the group
     * and reads the position back from the id.
     */
    private static final int MENU_GROUP_AUDIO_SET_RINGTONE = 1;
    private static final int MENU_GROUP_AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_AUDIO_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_AUDIO_DESCRIBE = 6;
    private static final int MENU_GROUP_AUDIO_AUTO_PLAY_AFTER_FULL_DOWNLOAD = 11;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_AUDIO_STREAM = 14;
    private static final int MENU_GROUP_AUDIO_PLAY = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_STOP = 17;
    private static final int MENU_GROUP_AUDIO_GO_TO_START = 18;
    private static final int MENU_GROUP_AUDIO_DELETE = 19;
    /**
     * Hold a set-sound request across the asynchronous write-settings screen, rationale dialog and
     * permission prompt; -1 in either means nothing is pending, and each outcome path resets both
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheItems;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by the shuffle button and setRepeatMode, so quick taps replace the text of one Toast
     * instead of queuing new ones.
     */
    private Toast toast = null;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;
    /**
     * audioBound is set by the connection callback and cleared on disconnect; audioBinding marks a
     * bind already requested so onStart and playTrack do not bind twice, and onStop unbinds when
     * either is true and clears both.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Each gates one set-sound context menu handler; while a flag is false its handler returns
     * true without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareInMenu controls both adding and handling the share context entry; showShareAction
     * decides in onCreateOptionsMenu whether the toolbar share action is pinned or removed.
     */
    private boolean shareInMenu = true;
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable finds the resource arrays need the playlist manager; it
     * selects load-or-expand over direct building in onCreate and enables the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last status or error text for the title view, kept so onSaveInstanceState can persist it
     * even while the view is not found.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean blinkVisible = false;
	private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected and refreshList first has both a playlist and the service consumes it,
     * playing only if the service is idle, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played under the same idle rule; onCreate sets it false and both
     * consumers reset it after use.
     */
    private boolean resumeAutoPlay;
    private int toolbarColor;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one tracked sync task; each new start overwrites this reference, and onStop cancels only
     * the task it currently names.
     */
    private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
    /**
     * progressWhenReady remembers that the refresh indicator should appear once the refresh menu
     * item exists; needRefreshAction decides whether onCreateOptionsMenu keeps that item at all.
     * Both survive recreation through the state bundle.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set only when the refresh item is kept in the menu; while null, showRefreshIndicator defers
     * through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Polls the service position into the seek bar and time label, then reposts itself on the seek
     * bar after 1000 ms only while the service reports playing, so the loop ends by itself once
     * playback pauses or stops. It returns at once while the service or seek bar is missing, which
     * onStop causes by clearing seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            // -1 is the service's no-position value; the else branch still passes -1 to
            // setProgress and writes 0:00 into the label.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String seekPositionString = TimeFormatter.formatMillis(seekPosition);
                if (currentTimeView == null) {
                    // Looked up lazily and kept in the field, so later ticks skip findViewById.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(seekPositionString);
                }
            } else {
                // No position known: show zero time
                seekBar.setProgress(seekPosition);
                String seekPositionString = "0:00";
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(seekPositionString);
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
     * match each other and flag 0 returns the existing one, so callers pass a fresh
     * RequestCodes.next() value to keep each track's index and title distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context applicationContext, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(applicationContext, playlist, trackIndex, title);
        return PendingIntent.getService(applicationContext, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix and a non-empty title. It also carries
     * a PendingIntent that sends the manager a load request for SAVED_PLAYLIST_FILENAME, which the
     * service can fire to obtain the playlist without this screen.
     */
    private static Intent buildPlayIntent(Context applicationContext, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, applicationContext, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        final String actionPrefix = Podcast35815_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast35815_PlaylistManager.createLoadIntent(applicationContext, SAVED_PLAYLIST_FILENAME);
        // A fresh request code gives each play intent its own load PendingIntent instead of
        // matching one made earlier.
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(applicationContext, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text by passing R.string.listening_to the title, an optional parenthesised list
     * of album, artist and formatted date, and the URI. With title Ep 1, artist Host, no album or
     * date and URI u, trackInfo becomes "Ep 1 (Host) u". Without a title only the URI is used, and
     * when the item is null or has neither title nor URI the format string receives an empty
     * string.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackInfo = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.date;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasArtist) {
                            trackInfo += ", ";
                            trackInfo += trackArtist;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            // The date field goes through DateParser.parse and is rendered by
                            // DateUtils with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, so it appears
                            // as an abbreviated locale date rather than the raw string.
                            Date trackYearDate = DateParser.parse(trackYear);
                            trackInfo += DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Without an album the list starts with the artist so no leading comma is
                        // written; a date alone sits in the parentheses with no separator.
                        if (hasArtist) {
                            trackInfo += trackArtist;
                            if (hasYear) {
                                trackInfo += ", ";
                                Date trackYearDate = DateParser.parse(trackYear);
                                trackInfo += DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date trackYearDate = DateParser.parse(trackYear);
                                trackInfo += DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // The title is non-empty in this branch, so a space always separates the
                // description from the appended URI.
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += item.uri;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        String activityTitle = getString(R.string.listening_to, trackInfo);
        return activityTitle;
    }

    /**
     * Stores the request first because every later step is asynchronous. Without
     * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK button requests the
     * permission or requests it directly, and the answer arrives in onRequestPermissionsResult
     * under the same code. With the permission already granted it dispatches at once and clears
     * the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter because this runs when
                                // the user taps OK, after the method has returned; cancelling or
                                // the other button drops the request instead.
                                ActivityCompat.requestPermissions(Podcast35815.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes other than 1, 2 and 3 fall through without action but still clear the
                // pending request below.
                case PERMISSION_FOR_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_FOR_NOTIFICATION_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_FOR_ALARM_SOUND: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, passing lifetimeMillis as the maximum
     * age extra; the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver call expandPlaylist. Callers pass 0 or 86,400,000 ms, which is
     * 24 * 60 * 60 * 1000, one day.
     */
    private void loadPlaylist(long lifetimeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.action.LOAD", null, this, Podcast35815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetimeMillis);
        startService(intent);
    }

    /**
     * Track info dialog state: the flag and the text fields are written by showTrackInfo, rendered
     * by onPrepareDialog and carried through the state bundle, so a recreated screen shows the
     * same text at infoScrollY.
     */
    boolean showingTrackInfo;
    private View infoView;
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose details are being fetched and infoTask the running fetch; the
     * progress dialog's cancel listener and onDestroy cancel the task, and showTrackInfo clears
     * both. lastBadHtml is the URI isNewHtml compares against, and a match skips the stream
     * download.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    /**
     * Result sink for the fetch listeners. It clears the task and pending item on the calling
     * thread, then posts the rest to the main handler, which removes the progress dialog, composes
     * the title and stream block, stores them in the trackInfo fields and shows DIALOG_TRACK_INFO
     * for onPrepareDialog to render.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String intro;
                    // The result is compared with != against DownloadResult.empty(), so only a
                    // non-null result other than that value counts as stream metadata. The title
                    // then gains the current song after a blank line, and the block lists status
                    // (online when result.status is non-zero), current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        // Stream metadata from the shoutcast server
                        String nl = System.getProperty("line.separator");
                        title = "";
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentCount = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakCount = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxCount = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        intro = status + nl
                                + currentCount + nl
                                + peakCount + nl
                                + maxCount + nl
                                + bitrate;
                    } else {
                        title = item.title;
                        intro = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = intro;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream block and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result opens scrolled to the top; onPrepareDialog applies
                    // infoScrollY after layout.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers the back key and outside taps, which press neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Copies the field once so the null check and the path lookup use the same reference, since
     * CacheSyncTask calls this off the main thread while onStop may null the field. False when the
     * service is unbound, the name is null or empty, or no file exists at the service's path for
     * it.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	/**
	 * Resolves the service from the binder and reconciles playlists: if the service holds a
	 * non-empty playlist that is the same as ours, the activity adopts the service's instance so
	 * both work on one object; if the service holds none or an empty one, it receives ours; a
	 * different non-empty playlist is left alone. It then starts a cache sync, consumes pending
	 * auto-play and refreshes the options menu.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                // If playing, and the same playlist, just update reference
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // The service counts as idle when stopped or when paused on another playlist;
                // auto-play starts only then, so a track playing or paused on this list is not
                // interrupted, and the request is consumed either way.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
    			if (autoPlayTrack >= 0) {
    				if (serviceIdle) {
    					playTrack(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    				resumeAutoPlay = false;
                } else if (resumeAutoPlay){
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    resumeAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the audioService reference is kept.
			audioBound = false;
		}
	};

	/**
	 * Points the cache service at this screen's item and playlist cache files, reactivates the
	 * audio service if it holds our playlist, gives the adapter the service as its cache status
	 * source so rows show download states, and starts a sync against the freshly loaded cache.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
            audioCacheService.setCurrentFile(CACHED_ITEM_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHED_PLAYLIST_FILENAME);
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Detaches the adapter from the lost service; the audioCacheService field keeps its
			// last value until onStop clears it.
			cacheBound = false;
			cacheItems = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
		}
	};

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; with no label found nothing changes.
     */
    private final BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the text before touching the view so onSaveInstanceState can persist it even when the
     * title view is not found.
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
	 * Marks trackIndex current on our playlist, then plays only when the adapter can supply the
	 * item and the service is bound. The play intent carries the index plus SEEK_TO when the cache
	 * service holds a position of 0 or more. startService keeps the service running after
	 * unbinding, and bindService follows only when no binding exists. titleView is cleared so the
	 * next status update looks the view up again.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                // Negative progress leaves SEEK_TO out; 0 is still sent, which is how go-to-start
                // makes the next play begin at the top.
                if (seekTo >= 0) {
	                // Start at cache position instead of playlist position
	                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            titleView = null;
            if (!audioBound) {
            	audioBinding = true;
            	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone radio, each
     * failure with its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and reports through its RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go
                        // through on devices without a phone.
                        if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
            }
        }
        return getString(typeResId);
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the shared preferences file whose name ends in SoundBoardActivity; commit
     * writes synchronously. A null or empty message skips the toast, which is how the options menu
     * changes modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases the analytics type and appends _event, giving podcast_event.
     */
    private static String analyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE_PODCAST.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35815_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE_PODCAST;
    }

    /**
     * Publishes an empty playlist template (name, manual source, current shuffle mode, repeat off,
     * detail class) as the manager's current playlist, then asks the manager to expand it from the
     * file, title, description and type resource arrays and save the result. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays up until one of them hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35815_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.name = AUDIO_FOLDER;
        pl.source = Playlist.PlaylistSource.MANUAL;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.detailActivityClassName = AUDIO_TYPE;
        // Set before startService, since the EXPAND intent carries only resource ids and a file
        // name, no playlist of its own.
        Podcast35815_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35815_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35815_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35815_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35815_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, otherwise swaps
     * in the current playlist and reattaches the cache service. It then restores the saved scroll
     * row and consumes a pending auto-play when both playlist and service exist, playing only when
     * the service is stopped or paused on another list. Before recyclerView exists it does
     * nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast35815));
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
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!playingThisList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumeAutoPlay){
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!playingThisList))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            resumeAutoPlay = false;
        }
    }

    /**
     * Falls back from the playlist's mode to the service's, and to SEQUENTIAL when neither object
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the row index savePlaybackState stored, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. The row goes to the episode
     * screen as TRACK_INDEX, with the playlist published in the manager's static slot first;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes those above
     * it. The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast35815_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast35815_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLaunchAction action = new ActivityLaunchAction(this, intent);
        AdLoader.showInterstitial(this, action);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        if ((playlist != null) && (playlist.isValidIndex(listPosition))) {
            AudioItem audioItem = playlist.getItem(listPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (audioCacheService != null) {
				boolean thisItemIsShown = true;
				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!audioCacheService.isDownloaded(audioItem.uri))) {
					if (cacheMenuEnabled) {
						CacheItem.CacheState status;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also withheld while the item is
						// streaming.
						boolean canDownload = (audioCacheService != null)
								&& ((status = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED)
								&& (status != CacheItem.CacheState.DOWNLOADING)
								&& (status != CacheItem.CacheState.DOWNLOADED)
								&& (status != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_AUDIO_AUTO_PLAY_AFTER_FULL_DOWNLOAD, listPosition, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_AUDIO_DOWNLOAD, listPosition, 0, R.string.audio_context_menu_download);
						}
					}
					if ((audioCacheService != null) && (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)) {
						menu.add(MENU_GROUP_AUDIO_STOP_DOWNLOAD, listPosition, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamStatus;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null)
							&& ((streamStatus = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADING)
							&& (streamStatus != CacheItem.CacheState.DOWNLOADED)
							&& (streamStatus != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(MENU_GROUP_AUDIO_STREAM, listPosition, 0, R.string.audio_context_menu_stream);
					}
					// The row counts as shown only when the service holds this playlist and the
					// row is its current index. A null service makes this false, so the isPlaying
					// calls below are skipped by short-circuit.
					boolean showingPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					if ((!showingPlaylist) || (!playlist.isCurrentIndex(listPosition))) {
						thisItemIsShown = false;
					}
					if (thisItemIsShown && audioService.isPlaying()) {
						menu.add(MENU_GROUP_AUDIO_PAUSE, listPosition, 0, R.string.audio_context_menu_pause);
					}
					if (thisItemIsShown && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_AUDIO_STOP, listPosition, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(MENU_GROUP_AUDIO_GO_TO_START, listPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// A row that is not the one playing still gets rewind when the cache
						// service holds a saved position above zero for it.
						menu.add(MENU_GROUP_AUDIO_GO_TO_START, listPosition, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean showingPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					if ((!showingPlaylist) || (!playlist.isCurrentIndex(listPosition))) {
						thisItemIsShown = false;
					}
					// This branch reads the playback state stored on the playlist object, not the
					// service's: play is offered unless this row is current and Playing, pause
					// while Playing or Preparing, stop unless Stopped.
					AudioService.PlaybackState playerState = playlist.playbackState;
					if ((!thisItemIsShown) || (playerState != AudioService.PlaybackState.Playing)) {
						menu.add(MENU_GROUP_AUDIO_PLAY, listPosition, 0, R.string.audio_context_menu_play);
					}
					if (thisItemIsShown) {
						if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
							menu.add(MENU_GROUP_AUDIO_PAUSE, listPosition, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_AUDIO_STOP, listPosition, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(MENU_GROUP_AUDIO_GO_TO_START, listPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(MENU_GROUP_AUDIO_GO_TO_START, listPosition, 0, R.string.audio_context_menu_rewind);
					}
					if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(MENU_GROUP_AUDIO_DELETE, listPosition, 0, R.string.audio_context_menu_delete);
					}
				}
			}
            if (shareInMenu) {
                menu.add(MENU_GROUP_AUDIO_SHARE, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed and a
     * request is pending, it resumes through setRingtoneWithPermission, which may still ask for
     * the storage permission; otherwise the pending request is dropped. Every result is also
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_FOR_SYSTEM_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons act on the service when it is bound. Play hands it this playlist and
	 * starts the current index, or 0 without a playlist. Previous and next go to the service only
	 * while it holds this playlist; otherwise they move the playlist's own index and redraw, so
	 * the choice carries over to the next Play.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE_PODCAST, "Play", "Podcast35815");
                }
                break;
            }
            case R.id.pause: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
            case R.id.stop: {
                if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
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
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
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
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode; only the
            // playlist object is updated here, and with no playlist just the toast appears.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newMode = getShuffleMode();
                String message;
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist
            // or null mode as OFF, and announces each step through setRepeatMode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }

	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group picks the
	 * action; id -1 and unknown groups go to super, while every handled group returns true even
	 * when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// For remote, non-live items it builds a play PendingIntent under a fresh request code
			// and gives it to the cache service as the download's auto-play action: through
			// startDownload when the service is bound, or through a DOWNLOAD intent carrying
			// AUTOPLAY and AUTOPLAY_INTENT when it is not.
			case MENU_GROUP_AUDIO_AUTO_PLAY_AFTER_FULL_DOWNLOAD: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE_PODCAST, "Play", "Podcast35815");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
				return true;
			}
			// Plain download without auto-play, by direct call when bound or by DOWNLOAD intent
			// otherwise; local and live items are skipped.
			case MENU_GROUP_AUDIO_DOWNLOAD: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
				return true;
			}
			case MENU_GROUP_AUDIO_STOP_DOWNLOAD: {
				if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
				}
				return true;
			}
			// Stream and play share playTrack, which resumes from any cached progress.
			case MENU_GROUP_AUDIO_STREAM:
			case MENU_GROUP_AUDIO_PLAY: {
				playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE_PODCAST, "Play", "Podcast35815");
				return true;
			}
			// Pause, and stop below, act only on the row that is the current item of the service's
			// playlist; for any other row the selection does nothing.
			case MENU_GROUP_AUDIO_PAUSE: {
				if ((audioService != null) && (playlist != null)) {
					boolean showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((showingThisList) && (playlist.isCurrentIndex(position))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case MENU_GROUP_AUDIO_STOP: {
				if ((audioService != null) && (playlist != null)) {
					boolean showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((showingThisList) && (playlist.isCurrentIndex(position))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
            // For the playing row it seeks the service to 0 and zeroes the cached progress; for
            // another row it only zeroes the cached progress, so the next playTrack sends SEEK_TO
            // 0. Rows are redrawn whenever either reset happened.
            case MENU_GROUP_AUDIO_GO_TO_START: {
                if ((audioService != null) && (playlist != null)) {
                    boolean showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean resetPlayer = false;
                    if ((showingThisList) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetPlayer = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetPlayer = true;
                    }
                    if (resetPlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				return true;
			}
			// Deletes the cached file directly when the service is bound, or sends a DELETE
			// intent; the DELETED broadcast then toasts for URIs in this playlist.
			case MENU_GROUP_AUDIO_DELETE: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
				return true;
			}
            // Shares describeItem's text for the row as text/plain through ACTION_SEND; an empty
            // text falls back to the app name formatted with listening_to.
            case MENU_GROUP_AUDIO_SHARE: {
                if (shareInMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String speech = describeItem(audioItem);
                            if (speech.length() == 0) {
                                speech = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, speech);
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
                return true;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads pendingItem and starts the fetch.
            case MENU_GROUP_AUDIO_DESCRIBE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
				return true;
			}
            // Each set-sound entry checks write-settings access first: with it, the storage
            // permission step follows; without it, the write-settings dialog opens and
            // onActivityResult resumes the request.
            case MENU_GROUP_AUDIO_SET_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FOR_RINGTONE, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_AUDIO_SET_NOTIFICATION_SOUND: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_AUDIO_SET_ALARM_SOUND: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FOR_ALARM_SOUND, position);
                    }
                }
                return true;
            }
        }
		return super.onContextItemSelected(item);
	}

    /**
     * Sets up the list, restores dialog and refresh state, reads auto-play and starts getting the
     * playlist; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    
        setToolbarTitle(R.string.Podcast35815_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        // After recreation the dialog flags, track info text, status text and refresh flags come
        // from the bundle. A saved pending item means a fetch was interrupted, so gettingTrackInfo
        // becomes true and, like an open dialog, forces the playlist load below to use zero
        // lifetime.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the screen after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeAutoPlay = false;


        // If the manager is not loading, an expandable playlist is requested from it and a plain
        // one is built at once from the four resource arrays and shown. If it is loading, the
        // screen waits for its broadcast, recomputing the expandable flags only on a fresh launch
        // since the bundle restored them otherwise, and shows the refresh indicator while
        // expansion runs.
        if (!Podcast35815_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35815_track_types, R.array.Podcast35815_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Lifetime 0 while track info is involved, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || gettingTrackInfo)? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.name = AUDIO_FOLDER;
                pl = pl.addTracks(Podcast35815.this,
                        R.array.Podcast35815_track_files,
                        R.array.Podcast35815_track_titles,
                        R.array.Podcast35815_track_descriptions,
                        R.array.Podcast35815_track_types);
                pl.source = Playlist.PlaylistSource.MANUAL;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = Playlist.RepeatMode.OFF;
                pl.detailActivityClassName = AUDIO_TYPE;
                playlist = pl.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35815_track_types, R.array.Podcast35815_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast35815_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display's current rotation in displayRotation.
        Display display=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates a new infoView and keeps it in the field, because onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset; OK or cancel clear
     * showingTrackInfo so it is not restored. DIALOG_GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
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
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled here, together with clearing
                        // pendingItem and removing the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
				});
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar with its icon when showShareAction is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set; keeping it
     * stores it in refreshMenuItem and applies an indicator request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch still running and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * Handled items return true; the shuffle items leave handled false, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the episode screen at the current track only while the service holds this
            // playlist and a current index exists; otherwise it toasts that no track is current.
            case R.id.goto_current_track: {
                boolean showingThisList = false;
                int currentTrack = -1;
                boolean opened = false;
                if ((playlist != null) && (audioService != null)) {
                    showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    if ((showingThisList) && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast35815_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast35815_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Saves the scroll row and playback state before asking the manager to expand the
            // playlist again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE_PODCAST, "Refresh", "Podcast35815");
                handled = true;
                break;
            }
		    case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
            // While the service is active the text uses its now-playing text, skipped when it
            // equals the no_track string, followed by the current item's URI. Otherwise the
            // playlist's current item goes through describeItem, and an empty result falls back to
            // the app name.
            case R.id.share: {
                String speech = "";
                Intent intent = null;
                if ((audioService != null) && (audioService.isActive())) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (
                            !nowPlayingText.equals(getString(R.string.no_track)))) {
                        speech = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (speech.length() > 0) {
                            speech += " ";
                        }
                        speech += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        speech += describeItem(currentTrack);
                    }
                }
                if (speech.length() == 0) {
                    speech = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, speech);
                startActivity(intent);
                handled = true;
                break;
            }
            // Menu repeat choices pass a null message, so they change the mode without a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            }
		}
        return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, and
     * clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog it shows or hides the heading, divider and text of each section by
     * whether its field is non-empty, using the no-title string for an empty title. Nothing is
     * filled while showingTrackInfo is false or before onCreateDialog has inflated infoView.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO: {
            if (!showingTrackInfo) {
                return;
            }
            if (infoView == null) {
                return;
            }
            TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out and the
                    // scroll range includes it.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        }
        // The fetch starts here, each time the progress dialog is prepared. Live streams run a
        // Downloader on the URI unless it equals lastBadHtml, in which case info shows at once
        // with an empty result; assets go through AssetInfoTask and other items through
        // RemoteInfoTask. Without a pending item the dialog closes itself.
        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        Downloader.DownloadListener downloadListener = new Podcast35815DownloadListener(this, item);
                        pendingItem = item;
                        Downloader task = new Downloader(downloadListener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }
                TrackInfoTask.Listener infoListener = new Podcast35815TrackInfoCallback(this, item);
                pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    infoTask = task;
                    try {
                        final String fileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String cacheUri;
                        // The asset path is the playlist folder plus the file name, for example
                        // folder pods and file a.mp3 give pods/a.mp3; with no folder the URI is
                        // the path.
                        if ((audioFolder != null) && (!"".equals(audioFolder))) {
                            cacheUri = audioFolder + "/" + fileName;
                        } else {
                            cacheUri = fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(cacheUri);
                        task.execute(afd);
                    } catch (IOException e) {
                        // When the asset cannot be opened the dialog still shows title and
                        // description, with a null result and no stream block.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(infoListener);
                    infoTask = task;
                    task.execute(item.uri);
                }
            } else {
                // Removal is posted rather than done while the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * The go-to-current-track item is visible only while the service holds this playlist and it
     * has a current index; onServiceConnected and the playlist broadcasts invalidate the menu so
     * this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean showingThisList = false;
            int currentTrack = -1;
            if ((playlist != null) && (audioService != null)) {
                showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            gotoCurrentTrackItem.setVisible(showingThisList && (currentTrack != -1));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant it performs the stored set-sound request for pendingRequestIndex; a denial does
     * nothing. Every path, unknown codes included, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes from the manager's recorded
     * status: EXPANDED triggers a new expansion and SAVED a load with one-day lifetime; other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus feedHelperStatus = Podcast35815_PlaylistManager.readStatus(this);
            if (feedHelperStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (feedHelperStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Captures the info dialog's current scroll offset into infoScrollY at save time so
     * onPrepareDialog can return to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * -1 is ignored, so the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int order) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with a START intent, and starts then binds the cache service with
     * BIND_IMPORTANT; being started keeps it running after onStop unbinds. If already bound, the
     * cache service is pointed back at this screen's cache files. Each receiver is registered only
     * while its field is null, so repeated starts do not register twice, and onStop nulls the
     * fields as it unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ((!audioBound) && (!audioBinding)) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile(CACHED_ITEM_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHED_PLAYLIST_FILENAME);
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
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, detaches the adapter's cache source and unregisters all four
     * receivers. requestSaveCache runs before the unbind that nulls audioCacheService, so it still
     * receives the bound service. Clearing seekBar also stops the progress updater.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast35815_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
        	audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
		AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
        	unbindService(cacheConnection);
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
        // Ensure no memory leaks
        titleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
     * state name and current index, with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * True only when the service is bound and holds a playlist that is the same as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such runtime check, so
     * they report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then offers to open the system screen for granting this package
     * write-settings access; onActivityResult picks up the return under code 50, and declining
     * clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        // No permission to write settings to system
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, PERMISSION_FOR_SYSTEM_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }


    /**
     * A missing TelephonyManager counts as having a phone, so ringtones stay allowed; otherwise
     * any phone type except PHONE_TYPE_NONE counts.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return true;
        int type = manager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Keeps the loaded playlist in step with the one the audio service is playing
    private void synchronizeWithService(Playlist loadedPlaylist) {
        // Leaves the service alone when its playlist neither matches our current one nor is the
        // same list as the loaded one. Otherwise the service's current item is located in the
        // loaded copy, trusting the service's index when the item there matches, else by item and
        // then by URI; an item at index 3 in the service list that sits at 5 in the loaded copy
        // makes 5 current. Playback state is copied and the loaded list handed over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist activeList = audioService.getPlaylist();
            if (activeList != null) {
                Playlist.ensureInitialized();
                if (!activeList.matches(playlist)) {
                    if (!activeList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = activeList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(activeList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = loadedPlaylist.indexOf(activeItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop together with the other receivers, for the
     * two SetRingtoneService result actions.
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
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF while
     * keeping the shuffle mode, resync with the service, redraw and refresh the menu; only LOADED
     * saves it again. NOT_LOADED falls back to expansion, and EXPANDED or an ERROR_EXPANDING
     * status hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's
                // playlist with the old one; a service with no playlist also counts, so it
                // receives the new one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast35815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizeWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the screen expands one from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast35815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizeWithService(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu shows the indicator once the item exists.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also cancels a deferred request, so a finished expansion does not
     * leave an indicator to appear later.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the current playlist in the manager's static slot before the SAVE intent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35815.PlaylistManager.action.SAVE", null, this, Podcast35815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Podcast35815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
     * rows, position updates move the seek bar and time label with 0 as the default position, and
     * errors with a message become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
	                int seekTo = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    String seekToString = TimeFormatter.formatMillis(seekTo);
	                if (currentTimeView == null) {
		                currentTimeView = (TextView) findViewById(R.id.time_current);
	                }
	                if (currentTimeView != null) {
						currentTimeView.setText(seekToString);
					}
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows; DELETED toasts only for URIs in this playlist; LOADED for
     * this screen's item or playlist cache file starts a new sync and redraws; ERROR toasts a
     * non-empty message.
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
                String itemUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(itemUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    boolean currentlyVisible = false;
                    if (playlist != null) {
                        currentlyVisible = playlist.indexOfUri(itemUri) != -1;
                    }
                    if (currentlyVisible) {
                        Toast.makeText(Podcast35815.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(CACHED_ITEM_FILENAME)
                            || (filename.equals(CACHED_PLAYLIST_FILENAME))) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if ((errorString != null) && (errorString.length() > 0)) {
					Toast.makeText(Podcast35815.this, errorString, Toast.LENGTH_LONG).show();
				}
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record off the main thread and returns true when it
     * changed any record, so onPostExecute redraws only then. It reads the activity's playlist and
     * service fields from the background thread and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int count;
            AudioItem currentItem;
            boolean op = false;
            // Local copy so onStop nulling the field mid-run does not change the reference the
            // loop uses.
            final AudioCacheService audioCacheService = Podcast35815.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean sdCardWritable = StorageUtils.isExternalStorageAvailable();
                boolean serviceStopped = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean showingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, each row is compared against
                    // AudioItem.empty() instead of the service's item.
                    currentItem = showingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int ix = 0; ix < count; ix++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            boolean fileOK = false;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned record whose file is gone, or whose storage is not
                                // writable, is unpinned; an unpinned DOWNLOADED record is pinned
                                // when its file exists and reset to NONE otherwise. Each such
                                // change sets op.
                                if (cacheItem.pinned) {
                                    fileOK = sdCardWritable
                                            && cachedFileExists(cacheItem.fileName);
                                    if (!fileOK) {
                                        audioCacheService.setPinned(uri, false);
                                        op = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (sdCardWritable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    op = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are re-submitted for download when
                                // StorageUtils.isDownloadAllowed() reports true; local items and
                                // live streams are skipped.
                                if (serviceStopped && (status == CacheItem.CacheState.QUEUED)) {
	                                if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
		                                audioCacheService.download(audioItem.uri, false);
	                                }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A record left PLAYING or STREAMING on a row that is not the
                                    // service's current item becomes STOPPED.
                                    if ((!showingThisList) || (!isCurrent)) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        op = true;
                                    }
                                }
                            }
                            // The current row takes its state from the live service, STREAMING or
                            // PLAYING while playing and PAUSED while paused, whether or not it was
                            // tracked before.
                            if (showingThisList && (isCurrent)) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setState(uri, status);
                                    op = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    op = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service
                    count = playlist.size();
                    // Without a bound audio service only the pin and file repairs run; play states
                    // are left as they are.
                    for (int ix = 0; ix < count; ix++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean fileOK = false;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    fileOK = sdCardWritable
                                            && cachedFileExists(cacheItem.fileName);
                                    if (!fileOK) {
                                        audioCacheService.setPinned(uri, false);
                                        op = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (sdCardWritable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    op = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return op;
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if ((!isCancelled()) && (result)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
