/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate builds the playlist straight from
 * resource arrays, or asks the Podcast36893_PlaylistManager service to load or expand a saved JSON
 * copy, whose outcome comes back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers four receivers, and onStop saves the playlist, cancels
 * CacheStatusTask, unbinds and unregisters, so the service fields are usable only between the two.
 * When activity and service hold the same playlist, the activity adopts the service's instance or
 * hands over its own. Context menu entries carry the action as group id and the track index as
 * item id. Ringtone actions go through a write-settings step and a storage-permission step, with
 * pendingPermissionRequest and pendingTrackIndex carrying the request between callbacks.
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

public class Podcast36893 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Static, so one value is shared by every instance; when false, onCreateItemContextMenu leaves
     * out the "download and play" and "download" entries for remote tracks.
     */
    private static boolean cacheActionsEnabled = true;

    /**
     * Shared helper behind isParentReachable, queried with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by a new task each time the audio or cache service connects and each time the cache
     * reports one of this activity's cache files as LOADED; onStop cancels it so the loop stops
     * early.
     */
    private CacheStatusTask cacheTask;
    private CacheStatusSource cacheLoadTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means unset; onCreate fills it from AppUtils.getAccentColor, and the share actions pass
     * it to AppUtils.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Inflated when dialog 2 is created and read again in onPrepareDialog and onSaveInstanceState,
     * so it belongs to the single track-info dialog instance that showDialog reuses.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; showTrackInfo writes them,
     * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be filled
     * again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details dialog 3 is fetching; non-null also tells onCreate to load the playlist
     * with a max age of 0 after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 is meant to be visible; both of its buttons and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    // Permissions request code to launch retry audio file item context menu action
    // after returning from requesting user to allow writing settings
    private int pendingPermissionRequest = -1;
    /**
     * Both pending values are -1 when no ringtone request is in progress; each flow resets them to
     * -1 when it finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * The lookup behind dialog 3; cancelling the dialog or destroying the activity cancels it and
     * clears this reference.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when equal, the lookup is skipped and the
     * dialog shows an empty result. Declared volatile, so a write on one thread is seen by later
     * reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Kept so onSaveInstanceState can store the text shown in the track_title view and onCreate
     * can show it again.
     */
    private String statusText;

    /**
     * Read from the podcast preferences in onStart; the service calls in this class pass player
     * type 2 as a literal.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that must be expanded; it decides whether
     * the playlist is loaded, expanded and saved through the manager service and whether onRestart
     * refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the service and the playlist are ready; onCreate
     * clears it, and the service connection and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * One Toast object reused by setRepeatMode and the shuffle indicator, so a new message
     * replaces the text of the one on screen.
     */
    private Toast toast = null;

    private int undefinedPosition = -536870913;
    private int undefinedOffset = -536870913;

    /**
     * The "requested" flags are set when bindService is called and the "bound" flags when the
     * connection arrives; onStop unbinds when either is set, so a bind still pending is released
     * too.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each flag gates one of context menu groups 1 to 3 (ringtone, notification sound, alarm) in
     * onContextItemSelected; with false the entry does nothing.
     */
    private boolean ringtoneFlag = false;
    private boolean notificationFlag = false;
    private boolean alarmFlag = false;
    /**
     * shareEnabled adds the per-track share entry (group 4) and lets it act; shareMenuVisible
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * refreshItem is the toolbar refresh item, present only when needRefreshAction is true;
     * refreshProgressActive records that its progress view should be expanded as soon as the menu
     * exists.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressActive;
    private boolean needRefreshAction;

    /**
     * The views are looked up lazily on first use and set back to null in onStop or after
     * playTrack, so a later use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the dialog-3 error paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private int toolbarColor;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none, and the first place that can play it resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService; its onServiceConnected reconciles the playlists and performs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds the service by reference, and get() can return null, which is why
            // the playlist work below checks audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Refresh service playlist
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Bring the cache states of the rows in line with the newly connected service.
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }

                // Auto-play only when the service is stopped, or paused on another playlist, so it
                // does not interrupt something already playing. Example: autoPlayTrack 3 with the
                // service paused on another podcast starts track 3; with the service playing,
                // nothing starts.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset whether or not the track started, so auto-play is attempted at most
                    // once per launch.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Redraw the options menu so goto_current_track's visibility reflects the connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it points the service at this activity's cache files and
     * gives the adapter a source of cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Selects audio_cache.dat as the current file and asks for Podcast36893_cache.dat
            // through loadCacheFileIfNotMarked; onStart repeats both calls when the service is
            // already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast36893_cache.dat");

            if (audioService != null) {
                if (playlist != null) {
                    // When the audio service is playing this playlist, it is set active again so
                    // it reconnects to the cache now available.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Audio service is playing this playlist, so reconnect to the cache
                        audioService.setActive(true);
                    }
                }
            }

            // The adapter reads download states from the service to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }

        // Rows stop querying the lost service through the adapter; the cacheService field itself
        // is cleared only in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so it blinks, for example
     * while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, and reschedules itself every
     * 1000 ms only while the service is playing, so it must be posted again to resume after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar gets -1 and the time reads
                // "0:00" instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTimeText(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a PendingIntent for AudioService. PendingIntents match on request
     * code and intent but not extras, so callers pass a fresh RequestCodes.next() value to keep
     * each track's intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String trackTitle, int requestCode) {

        Intent playIntent = createPlayIntent(context, playlist, index, trackTitle);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent carrying the track index, player type 2, the playlist id when there is
     * a playlist, and the manager's action prefix. The title is added only when non-empty. A
     * nested PendingIntent that loads Podcast36893_playlist.json lets the service reload the
     * playlist when this activity is gone.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String trackTitle) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast36893_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast36893_PlaylistManager.createLoadIntent(context, "Podcast36893_playlist.json");

        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return playIntent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" from the parts present, then wraps
     * it in the listening_to string. Example: title "Ep 1", artist "Ann", album "Talks" and no
     * date give "Ep 1 (Ann, Talks) " plus the uri. Without a title, only the uri is used; with
     * neither, an empty label is passed to listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String strYear = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = strYear != null && strYear.length() > 0;

                String tlabel = title;
                if (hasArtist || hasAlbum || hasYear) {
                    tlabel += " (";
                    if (hasArtist) {
                        tlabel += artist;
                        if (hasAlbum) {
                            tlabel += ", " + album;
                        }
                        // The date string goes through DateParser and is shown as an abbreviated
                        // date in the device's locale, not as the raw text.
                        if (hasYear) {
                            Date date = DateParser.parse(strYear);
                            tlabel += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        tlabel += album;
                        if (hasYear) {
                            Date date = DateParser.parse(strYear);
                            tlabel += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(strYear);
                        tlabel += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    tlabel += ")";
                }

                if (tlabel.length() > 0) {
                    // The trailing space separates the label from the uri appended next.
                    trackLabel = tlabel + " ";
                }

                trackLabel += audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackLabel = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of the ringtone flow. The type (1 ringtone, 2 notification, 3 alarm) is stored
     * with the track index and also used as the permission request code, so
     * onRequestPermissionsResult can finish the job. When permission is already granted, it acts
     * at once and clears the pending values.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the system says one should be shown; its OK
            // button requests the permission using the stored type, and Cancel or dismissing it
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast36893.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load Podcast36893_playlist.json; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate passes 0 when
     * track-info state is restored and 86400000 ms (24 h) otherwise, and onRestart passes 86400000
     * ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.LOAD", null, this, Podcast36893_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36893_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main-thread handler.
     * There it removes the loading dialog 3, fills the trackInfo fields and shows dialog 2, whose
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String title = item.title;
                    String shoutcastInfo = "";
                    // With a metadata result, the song title is appended after a blank line and
                    // the status, listener counts, peak and maximum listeners and bitrate become
                    // one line each in the shoutcast section.
                    if (result != null && result != DownloadResult.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String shoutcastTitle = result.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            title += crlf + crlf + shoutcastTitle;
                        }

                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, result.bitrate);

                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections for dialogs filled by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences; commit writes synchronously. The toast
     * appears only for a non-empty message, so the options-menu items that pass null change the
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * The same listener serves both buttons, so callers tell OK from Cancel by the "which"
     * argument; the cancel listener covers dismissal with back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();

        dialog.show();
    }

    // Whether the cached file of a cache entry exists on storage
    private boolean cacheFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        else {
            return false;
        }
    }

    private static String formatTimeText(int milliseconds) {
        return TimeFormatter.formatMillis(milliseconds);
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with requestStoragePermission if permission was then granted; Cancel or dismissal
     * drops the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service's playlist no longer matches the activity's current one, the
                // service's track is located in the new playlist instead of trusting its index.
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the playing item is searched for by identity, then by
                    // uri. Example: service index -1 while playing the item found at position 2 of
                    // the new list gives index 2.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index still invalid after the search leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist, so
                // rows show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in track_title; the view is looked up
     * on first use and again after playTrack or onStop clear it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Marks the track as current, then needs both the adapter's item and a connected service to
     * start playback; otherwise only the index changes. The service gets the playlist and is
     * activated before the PLAY intent, which carries the saved progress from the cache as SEEK_TO
     * when it is 0 or more, so playback resumes where it stopped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);
            titleView = null;

            // Binding after startService makes the connection callback arrive, which also
            // reconciles the playlist and starts the cache sync.
            if (!audioBound) {
                audioBindRequested = true;
                this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream, each failure giving its own toast. Only the ringtone type
     * needs telephony, so notification and alarm sounds can be set on devices without a phone. The
     * work is then handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; it accepts only the ringtone, alarm and notification
     * constants and throws for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Lower-cases the type before adding the suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the expander settings, without adding tracks here, as the
     * manager's current playlist, then sends EXPAND with the four track resource arrays and asks
     * the manager to save the result to Podcast36893_playlist.json. The refresh progress is shown
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36893_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast36893/podcast_playlist_26";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36893_Episode";
        Podcast36893_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36893_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36893_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36893_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36893_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36893_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist and cache source,
     * then restores the saved scroll position. The auto-play logic mirrors the service connection,
     * so whichever of the two becomes ready last starts the pending track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast36893));
        }
        else {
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
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning here with no request pending skips the autoPlayFirst reset below,
                // which is harmless as the flag is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Precedence: the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences; -1, when no row is
     * fully visible, becomes 0. The playlist's playback state name and current track are saved
     * alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds the same playlist, whether or not it is playing; callers check
     * playing or paused separately.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True below Android M, where no special permission is needed; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this) ? false : true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view.
     */
    private void expandRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // The menu is not created yet, so show the progress once it is
            pending = true;
        }
        refreshProgressActive = pending;
    }

    /**
     * Hides the refresh progress and clears the pending flag, so a later menu creation does not
     * show it again.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, because the
     * manager saves the current playlist it finds there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.action.SAVE", null, this, Podcast36893_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36893_playlist.json");
        Podcast36893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist through the manager's
     * static slot and the index as TRACK_INDEX. The launch runs after the interstitial ad step;
     * negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36893_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast36893_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the row's menu with the action in the group id and the row position in the item id,
     * which onContextItemSelected decodes. Without a cache service only the share entry is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isPlaying = isPlayingThisPlaylist();

                // If not cached, show download and stream options
                boolean cached = item == null ? true : item.isLocalFile();
                if (!cached) {
                    cached = cacheService.isDownloaded(item.uri);
                }
                // Remote, not yet downloaded tracks get download, stream, pause, stop and rewind
                // entries according to their cache state.
                if (item != null && item.isRemote() && !cached) {
                    if (cacheActionsEnabled) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getState(uri);
                            // Download is offered unless the track is already queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while it
                            // streams.
                            canDownload = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean cacheDownloading = cacheService == null ? false : (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (cacheDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamInactive = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(item.uri);
                        streamInactive = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                    }
                    if (streamInactive) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop use the service's live state, and apply only when this row is
                    // the current track of the playlist the service holds.
                    boolean isPlayingCurrentTrack = isPlaying && playlist.isCurrentIndex(position);
                    if (isPlayingCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For any other row, rewind appears when the cache holds a saved position
                        // past 0.
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // If cached, show Play and/or Delete options
                    boolean isPlayingCurrentTrack = isPlaying && playlist.isCurrentIndex(position);
                    // Cached tracks use the playback state stored on the playlist, so Play is
                    // hidden only while this exact track is Playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isPlayingCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for files the cache downloaded; bundled local files
                    // do not get it.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper with the "material" key whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If
     * permission is now granted and a request is pending, the flow goes on to the storage
     * permission; otherwise the pending request is dropped. Other codes go straight to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    // user chose not to grant permission
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {

            case R.id.play:
                // Plays the playlist's current track, or index 0 when there is no playlist, after
                // handing the playlist to the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast36893");
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // Previous and next go through the service when it holds this playlist; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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

            // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; with no playlist
            // only the toast appears and the mode is kept nowhere.
            case R.id.indicator_shuffle:
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) {
                        playlist.shuffleMode = newMode;
                    }
                }
                else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) {
                        playlist.shuffleMode = newMode;
                    }
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first press selects ONE_TRACK in the service and the
                // preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Decodes the entry built in onCreateItemContextMenu: item id is the track index and group id
     * is the action. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 records the item and shows the loading dialog 3, whose onPrepareDialog starts
        // the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm run only when their flag is set; the
                // write-settings step comes first when that permission is missing, then the
                // storage permission.
                if (ringtoneFlag) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationFlag) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmFlag) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackLabel = buildTrackLabel(audioItem);
                            // Falls back to "listening to" plus the app name when the label came
                            // out empty.
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play applies only to remote tracks that are not live streams.
                    // The cache service gets a PendingIntent that plays the track once the
                    // download completes; when unbound, the same request is sent as a DOWNLOAD
                    // intent with AUTOPLAY.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast36893");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, sent as an intent when the cache
                        // service is not bound.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast36893");
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so they cannot stop an unrelated track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinds the current track by seeking the service to 0 and clearing its stored
            // progress; for other tracks only the cache progress is reset to 0. Rows are redrawn
            // only when something was rewound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or via a DELETE intent when the cache
                        // service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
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
     * Restores saved state, takes the auto-play request from the intent only on a fresh start,
     * then gets the playlist either through the manager service or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36893_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean loadPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing or a lookup in progress means the playlist must be
            // reloaded with a max age of 0 instead of one day.
            loadPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadPlaylist = true;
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

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent and the result arrives by broadcast. Otherwise expandable playlists are
        // loaded from JSON with the refresh action shown, and other playlists are built from the
        // resource arrays and shown at once.
        if (!Podcast36893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36893_track_types, R.array.Podcast36893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (showingTrackInfo || loadPlaylist) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast36893/podcast_playlist_26";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast36893_track_files, R.array.Podcast36893_track_titles, R.array.Podcast36893_track_descriptions, R.array.Podcast36893_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36893_Episode";

                this.playlist = withTracks.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes whether the playlist is expandable; after recreation
            // the saved values are kept, and the refresh progress is shown again while the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36893_track_types, R.array.Podcast36893_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast36893_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys should control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The screen rotation at creation time is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress, and dialog 2 shows the
     * collected track details.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is shown as an action with its icon, or removed when shareMenuVisible is
     * false. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                expandRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into contentAdLayout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Stops any running lookup and drops the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options that return false fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                // The menu's repeat choices pass no message, so no toast appears; without a
                // playlist they are not consumed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    consumed = false;
                }
                break;

            // The shuffle choices set the playlist's mode and are still reported as not consumed,
            // so the base class also sees them.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                consumed = false;
                break;
            }

            case R.id.goto_current_track:
                // Opens the current episode only when the service holds this playlist and a track
                // is current; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        intent = new Intent(this, Podcast36893_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast36893_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again, so it can be
                // restored when the adapter is refreshed.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36893");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:

                String trackLabel = "";
                // When the service is active, the share text uses its now-playing text, unless
                // that is the no_track text, followed by the playing item's uri; otherwise it is
                // built from the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem svcItem = audioService.getCurrentItem();
                    if (svcItem != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += svcItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                // Share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                break;

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown again. For dialog 3 it starts the lookup that fits the
     * item; for dialog 2 it fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;

            case 3:
            {
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    // Live streams are looked up through Downloader unless their uri equals
                    // lastBadHtml, in which case an empty result is shown at once.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            Podcast36893TrackDownloadListener callback = new Podcast36893TrackDownloadListener(this, currentItem);
                            Downloader downloader = new Downloader(callback);
                            this.infoTask = downloader;
                            downloader.execute(new String[]{ currentItem.uri });
                        }
                        else {
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(currentItem, result);
                        }
                    }
                    else {
                        trackInfoItem = currentItem;
                        TrackInfoResultCallback callback = new TrackInfoResultCallback(this, currentItem);
                        // Bundled assets are opened under the playlist folder when one is set, for
                        // example "folder/ep1.mp3". If the file cannot be opened, the lookup state
                        // is cleared and Podcast36893ShowTrackInfoRunnable is posted for the item.
                        if (currentItem.isAsset()) {
                            AssetInfoTask downloader = new AssetInfoTask(callback);
                            this.infoTask = downloader;
                            try {
                                String trackPath = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(trackPath);
                                downloader.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast36893ShowTrackInfoRunnable(this, currentItem));
                                }
                            }
                        }
                        else {
                            // Any other track is treated as remote and its uri goes to
                            // RemoteInfoTask.
                            RemoteInfoTask downloader = new RemoteInfoTask(callback);
                            this.infoTask = downloader;
                            downloader.execute(new String[]{ currentItem.uri });
                        }
                    }
                }
                else {
                    // With no item to look up, the dialog is cleared through Podcast36893TrackInfoErrorRunnable.
                    if (handler != null) {
                        handler.post(new Podcast36893TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            case 2:
            {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text only when its text is non-empty, and is set GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // Without a title, the track_has_no_title text is shown instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    }
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    }
                    else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling right away would be limited by the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Restore the scroll position saved with the instance state
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else {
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
                }
                break;
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and a track is
     * current, the same test onOptionsItemSelected uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
        if (goToCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaying && trackIndex != -1) {
                    visible = true;
                }
            }
            goToCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type stored by requestStoragePermission, so each case sets the
     * matching sound for pendingTrackIndex when the grant came back. Example: code 2 granted sets
     * the notification sound. The pending values are cleared afterwards in every case, including
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed when the user returns: a manager status of EXPANDED
     * expands again and SAVED reloads with a one-day max age; other statuses leave the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast36893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Show Track Info
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while dialog 2 is showing; otherwise onCreate reads its
        // default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                int scrollY = infoView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh feedback
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (BIND_AUTO_CREATE creates it if needed) and starts and binds the
     * cache service, which as a started service keeps running after onStop unbinds it. Each
     * receiver is registered only when its field is null, and onStop clears the fields, so each
     * start registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType playerType = PodcastPreferences.getDefaultPlayMode(this);
        this.playerType = playerType;

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent playIntent;

            playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            this.bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast36893_cache.dat");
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

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache sync and releases the services and receivers registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast36893_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Requested while cacheService still holds the bound instance, before the unbind below
        // clears it.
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
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // Hides the refresh progress; a restart shows it again only through onCreateOptionsMenu.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 is ignored, keeping the previous toolbar color.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies audio_main as the activity's layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and holds no playlist or the old one, so another podcast's playback is
                // not replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat resets to OFF while shuffle is read through getShuffleMode before the
                // field changes, so the old playlist's shuffle mode carries over to the loaded
                // one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast36893_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back to JSON; the expanded case below skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast36893_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                collapseRefreshAction();
                return;
            }

            // Only ERROR reaches the status check; an ERROR_EXPANDING status hides the refresh
            // progress, and other statuses need no action here.
            if (!"com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app130677.Podcast36893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws rows on cache state changes, reruns the cache sync when this activity's cache files
     * are loaded, and shows toasts for deletions and errors.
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
                return;
            }

            if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast36893.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                    // Only the two files this activity uses trigger a new sync; loads for other
                    // screens' cache files are ignored.
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast36893_cache.dat"))) {
                        cacheTask = new CacheStatusTask();
                        if (cacheTask != null) {
                            cacheTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }

                if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast36893.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOfUri(uri);
            }
        }
    }

    /**
     * Reflects the audio service's broadcasts in the list and player views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored when the service is unbound or holds another playlist, so
            // another podcast's playback does not change this screen.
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
                return;
            }

            // Applies the new position only when a seek bar exists.
            if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTimeText(position));
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the stored files and the player state
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {}

        /**
         * Runs off the main thread and works on the activity fields as read once at its start. isCancelled() is
         * checked before each item, so the cancel in onStop ends the loop early. Returns true when
         * any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = Podcast36893.this.playlist;
            final AudioCacheService cacheService = Podcast36893.this.cacheService;
            final AudioService audioService = Podcast36893.this.audioService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage and download availability are read once per run and used for every item.
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() is used when the service holds another playlist;
                    // isPlayingItem is only acted on together with isPlaying.
                    AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Pinning follows the files: a pinned item without a readable file
                                // is unpinned, an unpinned DOWNLOADED item with its file is
                                // pinned, and a DOWNLOADED item whose file is gone falls back to
                                // NONE. Example: a file deleted outside the app turns a DOWNLOADED
                                // row into NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloads are allowed, for remote
                                // tracks that are not live streams; items marked PLAYING or
                                // STREAMING that are no longer the service's track become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isPlayingItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; when the service is neither, the
                            // item keeps its state.
                            if (isPlaying && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pinning rules run; items already
                    // consistent are skipped without marking a change.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the run changed a cache state and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
