/*
 * Shows a podcast playlist in a RecyclerView and runs playback and downloading through two
 * services, an audio service and an audio cache service, using direct calls when bound and
 * explicit service intents. The list is either built here from resource arrays or supplied by a
 * separate playlist manager service, which loads it from a cache file or expands it and replies
 * through local broadcasts handled by the inner receivers. Each new list goes to the audio service
 * without losing its current track. onStart binds both services and registers the receivers, and
 * onStop saves the list, unbinds and unregisters. Row long-presses build a context menu whose
 * group ids are later run as commands, while track info is fetched by background tasks behind a
 * progress dialog and a background sync task reconciles cache entries with stored files and
 * playback state.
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
 * refreshList passes this activity for three of the PlaylistAdapter constructor arguments, so the
 * adapter calls back into onItemClick and onCreateItemContextMenu.
 */
public class Podcast7799 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    private static final String PLAYLIST_NAME = "Podcast";

    /**
     * One file name is shared by every playlist manager request here (load, save, and save after
     * expanding) and by the load PendingIntent inside each play intent, so all of them read and
     * write the same stored list.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast7799_playlist.json";
    /**
     * Loaded into the bound cache service by loadCacheFileIfNotMarked. The cache LOADED broadcast
     * is acted on only when its file name equals this name or audio_cache.dat.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast7799_cache.dat";
    /**
     * This flag is static, so it applies to every instance. When it is false,
     * onCreateItemContextMenu leaves out both download entries (groups 11 and 12) but still offers
     * the cancel and stream entries.
     */
    private static boolean downloadMenuEnabled = true;

    private static final String ANALYTICS_SCREEN_NAME = "Podcast7799";
    private static final String ANALYTICS_TYPE_NAME = "Podcast";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from the permission request codes 1 to 3, which are the ringtone group numbers.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static and shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The last status line shown. It is kept so that onSaveInstanceState can store it and onCreate
     * can show it again after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true only in cacheConnection.onServiceConnected, while cacheBindPending
     * is set when bindService is called. onStart checks both so it never binds twice, and onStop
     * unbinds when either one is set.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Holds the most recently started sync task. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the list comes from the playlist manager rather than being built here. It decides
     * between loading and building in onCreate, enables saving in onStop and reloading in
     * onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private Playlist playlist;

    private MenuItem refreshMenuItem = null;
    private boolean retainingInstance;
    /**
     * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
     * then calls showRefreshing once the item is found. The flag is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Controls whether the options menu keeps the refresh item. onCreate sets it when the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * One Toast is reused for the shuffle and repeat messages, so quick taps replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarSwatch;

    // Track info
    int trackInfoScrollY;
    /**
     * Text for the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The inflated content of dialog 2. It is created in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel handlers clear it. When it is
     * true at startup, onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

	/**
	 * The item whose track info is being fetched while progress dialog 3 is up. It is saved in the
	 * instance state so that onCreate can tell a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewBadHtml compares a live stream's URI against this value to decide whether dialog 3
	 * downloads metadata. It is volatile, so a write on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
    /**
     * -1 means the color has not been fetched yet; onCreate asks AppUtils for the accent color
     * only in that case. The value is later passed to AppUtils.getAppName when building fallback
     * share text.
     */
    int accentColor = -1;

    // Vars for activity results
    private int pendingPermissionGroup = -1,
        pendingPermissionItem = -1;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Dynamic state
    private int autoPlayTrack = -1,
                lastPosition = -536870913,
                lastDuration = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect, while
     * serviceBindRequested marks a bindService call that is still waiting for its connection.
     * onStart and playTrack check both so the audio service is bound only once. The ringtone,
     * alarm and notification flags gate context groups 1, 2 and 3, shareEnabled gates group 4, and
     * showShareAction decides whether the options menu keeps the share action.
     */
    private boolean serviceBound = false,
            serviceBindRequested = false,
            ringtoneEnabled = false,
            alarmEnabled = false,
            notificationEnabled = false,
            shareEnabled = true,
            showShareAction = true,
        timeBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so it posts there.
     * showTrackInfo and onPrepareDialog use it to run dialog work on that thread after the current
     * callback returns.
     */
    private final Handler mainHandler = new Handler();

    // Other vars
    private CacheStatusSource cacheTask;

    /**
     * The display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh
     * RequestCodes value because PendingIntents whose intents differ only in extras are treated as
     * the same one, which would keep the first track index and title.
     */
    @SuppressWarnings("SameParameterValue")
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type and
     * playlist manager prefix. The playlist id is added only when a playlist is given, and the
     * title only when it is non-empty. The intent also carries a PendingIntent for a playlist
     * manager load of PLAYLIST_CACHE_FILENAME, with its own request code, so whoever receives the
     * play intent holds a way to load the stored list.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent;

        intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast7799_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast7799_PlaylistManager.createLoadIntent(context, PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share message from an item's metadata. With a title, the fields present are added
     * in brackets in the order album, artist, date, followed by a space and the URI. For example,
     * title Ep1, artist Host and a year give Ep1 (Host, formatted date) plus the URI. Without a
     * title only the URI is used, and a null item gives listening_to with an empty string. The
     * year text is parsed by DateParser and formatted as an abbreviated date.
     */
    private String buildShareText(AudioItem item) {
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album,
                        artist = item.artist,
                        year = item.date;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;
                // The three branches below decide which field opens the bracket, so commas appear
                // only between fields that are present. Album alone gives (A); artist and year
                // give (B, date).
                if (hasAlbum || hasArtist || hasYear) {
                    Date date;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            } else {
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title += item.uri;
                }
            }
            return getString(R.string.listening_to, title);
        }
        return getString(R.string.listening_to, "");
    }

    /**
     * This is the storage permission step of the ringtone flow, reached once write-settings access
     * is confirmed. The group and item are stored before any request because the answer arrives
     * later in onRequestPermissionsResult, which reads pendingPermissionItem. If storage
     * permission is already held, the group is mapped to a ringtone type at once and the pending
     * values are cleared.
     */
    private void setRingtoneWithPermission(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group number doubles as the request code, so
                                // onRequestPermissionsResult can switch on 1, 2 or 3 to pick the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast7799.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending values, so a later
                                // onActivityResult, which needs both to be set, cannot resume this
                                // request.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission has already been granted
                    switch (group) {
                        // Group 1 maps to the ringtone, 2 to the notification sound and 3 to the
                        // alarm. Any other group sets nothing but still clears the pending values
                        // below.
                        case 1:
                            setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtone(item, RingtoneManager.TYPE_ALARM);
                            break;
                    }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored list from PLAYLIST_CACHE_FILENAME, passing the
     * maximum age the list may have. onCreate passes 86400000 ms (24 hours) or 0, and onRestart
     * passes 86400000. The answer arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the
     * list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.action.LOAD", null, this, Podcast7799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service and to the shown list, whichever of them exist. It
     * stores the enum name under REPEAT_MODE in the named preferences file and shows the message
     * in the shared toast when one is given. The options menu passes null, so it changes the mode
     * silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Store repeat mode in shared prefs
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml, and false for null or an
     * equal string. For example, while lastBadHtml is null, every live stream URI counts as new
     * and dialog 3 downloads its metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * This is the first step of the ringtone flow when the app may not write system settings. The
     * group and item are kept, and OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS. onActivityResult then checks access again and, if it is granted,
     * continues with setRingtoneWithPermission using the stored values. Cancel or dismiss clears
     * them.
     */
    private void requestWriteSettings(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        // Ask the user if they want to give the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS); //Request WRITE_SETTINGS
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState still saves it.
     * The view is looked up lazily because playTrack and onStop clear trackTitleView.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily and skips the update without error when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A new AsyncTask is built on each call because an AsyncTask instance can run only once. Both
     * service connections call this, and so does the cache LOADED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's place in it. If the
     * service holds a list that is not the same instance (matches) as the shown playlist and does not match
     * newPlaylist, the method returns early and the service keeps its own list. Otherwise the
     * current index and the playback state are carried over before the list is replaced. A null
     * service or a null newPlaylist does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            // Copy the current track and state from the service list if it is the same list
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Sync current index
                    int track = currentList.getCurrentIndex();
                    // The service list's own index is kept only when it points at the item the
                    // service reports as current. Otherwise the item is looked up in newPlaylist,
                    // first as an item and then by URI. For example, if the service plays item X
                    // but its list index is -1, and X is at index 5 of newPlaylist, track becomes
                    // 5. With no current item, track is -1.
                    if (track == -1 || !AudioItem.areSame(currentList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }

                    // Update track index
                    if (newPlaylist.isValidIndex(track)) {
                        // newPlaylist keeps its own current index unless track passes
                        // isValidIndex.
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // This runs whenever the service had a list, including when that list passed the
                // matches check and the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Replace the audio service playlist
            audioService.setPlaylist(newPlaylist);
            // The player type is set to 2 every time a list is handed to the service here, as it
            // is in playTrack, onClick and the connection callback.
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playback of one row. The shown list's index moves first, even if nothing then plays,
     * and the list is handed to the service before the PLAY intent so the service receives it
     * already pointing at that row. If the cache service has a saved position of 0 or more for the
     * URI, it goes into SEEK_TO so playback resumes there. The service is started as well as
     * bound, so it keeps running after onStop unbinds it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so a missing adapter or a null item means nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so that setStatusText looks the title view up again.
            trackTitleView = null;
            // Binds with the same intent when no binding exists. serviceBindRequested then stops
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in this order: storage is mounted, a playlist exists, the item is valid, the item is
     * not a live stream, and, for the ringtone type only, the device has a phone radio. The first
     * failed check shows a long toast and returns. On success SetRingtoneService receives the
     * item, the playlist's folder and the type.
     */
    private void setRingtone(int position, int type) {
        AudioItem item;

        // No external storage
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // No playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Couldn't get selected item
        item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Not a phone, ringtones not allowed
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts, and throws
     * IllegalArgumentException for any other value. setRingtone is only ever called with those
     * three constants.
     */
    private String ringtoneTypeName(int type) {
        int id;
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
	 * Returns podcast_event: PLAYLIST_NAME in lower case followed by _event.
	 */
	private static String buildEventName() {
		return PLAYLIST_NAME.toLowerCase() + "_event";
	}

    /**
     * Starts a full rebuild of the list by the playlist manager. An empty playlist carrying the
     * name, source, current shuffle mode, repeat OFF and detail screen is placed in the manager
     * first. The EXPAND intent then passes the four resource arrays and asks for a save once the
     * expand is done. The result arrives as PLAYLIST_EXPANDED, which installs the list and hides
     * the spinner shown here; ERROR_EXPANDING and onStop also hide it.
     */
    private void expandPlaylist() {
        Intent intent;

        // Start the playlist manager. It will notify the Activity when the playlist is expanded
        intent = new Intent("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7799_PlaylistManager.class);

        // Create an empty playlist and hand it to the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast7799/podcast_playlist_44";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast7799_Episode";
        // Set before startService, so the empty list is in place in the manager before the expand
        // request is sent.
        Podcast7799_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass it the playlist items directly
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7799_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7799_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7799_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7799_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the "refreshing" UI
        showRefreshing();
    }

    /**
     * Pushes the current playlist into the RecyclerView, then handles any pending auto play. The
     * first call creates the adapter with this activity as its listeners and the row layout; later
     * calls swap in the list and, if the cache service is bound, its status source. With no
     * recyclerView nothing happens at all.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast7799));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        // Scroll restoration runs after the adapter has the list, so the stored row index refers
        // to the new items.
        restoreScrollPosition();

        // Auto play
        if (playlist != null && audioService != null) {
            // autoPlayTrack is used up here whether or not it played, so a launch request plays at
            // most once. Playback starts only if the service is stopped, or paused on a different
            // list. For example, with autoPlayTrack 2 and the service paused on this same list,
            // nothing plays and the value becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            // Reset only when both the playlist and the service exist. Otherwise the values wait
            // for onServiceConnected, which applies the same rule.
            autoPlayPending = false;
        }
    }

    /**
     * Takes the shuffle mode from the shown list first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Reads listIndex (default 0) from this activity's own preferences file and scrolls to that
     * row. savePlaylistState writes the value.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref;
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
         }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state name and current index
     * when a list exists. If no row is fully visible (NO_POSITION), row 0 is stored. Called from
     * onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences sharedPref;
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only checks that the service holds the same list, so a paused or stopped service still
     * counts. The prev and next buttons and AudioServiceReceiver depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Ringtone handling
    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony. setRingtone uses this only for the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Media handling

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded at once and the flag is cleared.
     * Otherwise the flag records the request so that onCreateOptionsMenu can expand it later. For
     * example, expandPlaylist called during onCreate runs before the menu exists, so it only sets
     * refreshing.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else
        {
            refreshing = true;
        }
    }

    /**
     * If no menu item exists, only the flag is cleared.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Writes the shown list to PLAYLIST_CACHE_FILENAME through the playlist manager. The list is
     * placed in the manager before the SAVE intent is sent, and the PLAYLIST_SAVED reply needs no
     * handling.
     */
    private void savePlaylist() {
        Intent intent;

        // Start the playlist manager. Unlike the expand action, no callback is needed
        intent = new Intent("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.action.SAVE", null, this, Podcast7799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        Podcast7799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a tapped row, ignoring negative positions such as NO_POSITION.
     * The list is handed over through the manager's static current playlist. CLEAR_TOP clears any
     * activities above an existing episode screen instead of stacking a new one. The launch runs
     * as the action passed to AdLoader's interstitial call.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast7799_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast7799_PlaylistManager.setCurrentPlaylist(playlist);
	    AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the command and the
     * row position as the item id, and onContextItemSelected reads both back. Without a bound
     * cache service, only the header and the share entry appear. Remote items that are not local
     * files and not yet downloaded get download, cancel and stream choices; all other items get
     * play, pause, stop, rewind and delete choices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                String uri;
                CacheItem.CacheState status;
                boolean canDownload, streaming, isDownloading, canStream, isCurrentTrack;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        uri = item.uri;
                        // Download entries appear unless the URI is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, and download-and-play is also hidden while
                        // STREAMING. The status variable is assigned inside the condition and
                        // reused by the comparisons after it.
                        canDownload = audioCacheService != null && (status = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    uri = item.uri;
                    // Cancel appears only while the URI is DOWNLOADING.
                    isDownloading = audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    // Stream appears unless the URI is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item offers Stream but not Download.
                    canStream = audioCacheService != null && (status = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Despite its name, streaming only means the service holds this list.
                    // isCurrentTrack adds that this row is the list's current index.
                    streaming = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = streaming && playlist.isCurrentIndex(position);
                    // Pause needs actual playback. Stop needs playing or paused, and rewind
                    // additionally needs a service position above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other rows, rewind appears when the cache service holds a saved
                        // position above 0; group 18 resets that position.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    streaming = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = streaming && playlist.isCurrentIndex(position);
                    // This branch reads the state stored on the playlist rather than asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Add play menu item unless the selected player is playing the selected file already
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        // Play is hidden only when this row is current and its state is Playing.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered for Playing or Preparing, and stop for any state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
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
        return getString(R.string.Podcast7799_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen by checking access again with
     * canWriteSettings. If access is granted and both pending values are set, the flow moves on to
     * the storage permission step; otherwise the pending values are cleared. The superclass also
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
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
     * Handles the transport and mode buttons by view id. Play, pause and stop go to the service as
     * intents and do nothing without a bound service. Play first hands over the shown list and
     * sends its current index, or index 0 when there is no list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Playlist.ShuffleMode playlistShuffleMode;
        Playlist.RepeatMode rptMode;
        String msg;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(intent);

				// Analytics event
				buildEventName();
		        String screenTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_TYPE_NAME, "Play", ANALYTICS_SCREEN_NAME);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this list, the service moves the track. Otherwise only the
            // shown list's index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from currentShuffleMode. Only the
            // shown list is updated, not the service. Any mode other than SEQUENTIAL counts as on,
            // so SHUFFLE becomes SEQUENTIAL.
            playlistShuffleMode = currentShuffleMode();
            if(playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                playlistShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = playlistShuffleMode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
        else if (id == R.id.indicator_repeat) {
            // A missing list or repeat mode counts as OFF, so the first tap gives ONE_TRACK. The
            // cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step is saved
            // through setRepeatMode with its message.
            rptMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle states so it is clear what the next repeat type is
            switch (rptMode) {
                case OFF:
                    rptMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rptMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    rptMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rptMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    rptMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rptMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs the command chosen from the row menu. The group id selects the command and the item id
     * is the row position set in onCreateItemContextMenu. An id of -1 and any unknown group go to
     * the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int id = aItem.getItemId(), groupId;
        if (id == -1) {
            return super.onContextItemSelected(aItem);
        }
        groupId = aItem.getGroupId();
        switch(groupId) {
            // Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
            // matching info task, and showTrackInfo replaces the dialog with the result.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Download-and-play applies only to remote items that are not live streams.
                    // The PendingIntent wraps a PLAY intent for this row. It goes to startDownload
                    // on the bound cache service, or, when the service is not bound, into the
                    // AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent cacheIntent;
                                cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            // Analytics event
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(ANALYTICS_TYPE_NAME, "Play", ANALYTICS_SCREEN_NAME);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent;
                        // Plain download for the same kind of item: through the bound service, or
                        // a DOWNLOAD intent with AUTOPLAY false when it is not bound.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService
                                    .class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play both go through playTrack, so the service receives the same PLAY
            // request in either case.
            case 14:
            case 15:
                playTrack(id);

                // Analytics event
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_TYPE_NAME, "Play", ANALYTICS_SCREEN_NAME);
                break;
            case 16:
                // The row is checked again because the service may have moved on between showing
                // the menu and this tap. Only the list's current track is paused.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Applies the same check as pause before sending the stop action.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind. For the service's current track it seeks to 0 and also resets the
                // cache's saved position. For other rows only the saved position is reset, which
                // needs a bound cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        // So tell AudioService about the new index and mode (OnDemand)
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Set the track position to 0
                        audioService.seekTo(0);

                        // Rewind downloading track
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }

                    // Not playing, but possibly downloading
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }

                    // Notify adapter of change
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes to the bound cache service, or to a DELETE intent when it is not
                // bound. The DELETED broadcast then shows a toast for URIs in this list.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Ringtone groups 1 to 3 run only when their flag is on. Without write-settings access
            // the flow starts at requestWriteSettings; otherwise it starts at the storage
            // permission step. The group number is carried through both steps to pick the type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, id);
                    } else {
                        requestWriteSettings(groupId, id);
                    }
                }
                break;
            case 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, id);
                    } else {
                        requestWriteSettings(groupId, id);
                    }
                }
                break;
            case 3:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, id);
                    } else {
                        requestWriteSettings(groupId, id);
                    }
                }
                break;
            // Builds share text from the row's metadata, falling back to the app name when the
            // text is empty, and shows a toast when the list or item is missing. The share
            // activity starts only if an intent was built.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            // Create share intent
        		            shareIntent = new Intent(Intent.ACTION_SEND);
        		            shareIntent.setType("text/plain");
        		            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Sets up the list view, restores saved state, reads the launch request and then obtains the
     * playlist. If the playlist manager is idle, an expandable list is loaded from its stored
     * file, while a fixed list is built here from four resource arrays and shown at once. If the
     * manager is already loading or expanding, no new request is made; only the refresh flags and
     * the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showDelayedInfo = false;
        super.onCreate(savedInstanceState);
        Display display;

        // Obtained here so that onStart can register the receivers with it and onStop can
        // unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7799_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get accent color
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restores the fields that onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pendingItem means an info fetch was under way, and it makes the playlist
                // load below use a max age of 0.
                showDelayedInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
        }

	    // Get activity parameters
	    Intent startIntent = getIntent();
	    // Read only on a fresh start, so recreating the activity, for example after a rotation,
	    // does not queue the same auto play again.
	    if (startIntent != null && savedInstanceState == null) {
		    autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

		    // Read the notification flag
		    boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
	    }
	    autoPlayPending = false;

        if (!Podcast7799_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7799_track_types, R.array.Podcast7799_track_files);

            // Expandable: ask the playlist manager to load the list.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed instead while track info is shown or was
                // being fetched.
                loadPlaylist(!showingTrackInfo && !showDelayedInfo ? 86400000L : 0L);
            }

            // Not expandable: create a playlist from arrays of streams
            else {

                // Create playlist expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast7799/podcast_playlist_44";
                // The expander returned by addTracks is kept and used from here on.
                expander = expander.addTracks(this, R.array.Podcast7799_track_files, R.array.Podcast7799_track_titles, R.array.Podcast7799_track_descriptions, R
                        .array.Podcast7799_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast7799_Episode";

                // Create playlist
                playlist = expander.build();

                // Move playlist into adapter
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the refresh action is offered only for
            // an expandable list. After recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7799_track_types, R.array.Podcast7799_track_files);
                needRefreshAction = playlistExpandable;
            }

            // No playlist yet, but currently refreshing. Show the refresh indicator
            if (Podcast7799_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs opened by showDialog: id 2 is the track info box, and id 3 is
     * the indeterminate progress shown while info loads. The inflated info view is kept in
     * trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // reports the box as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running info task and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one. If no task is running, nothing is
                        // cleared.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set. A spinner requested before the menu existed
     * is started here.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share action
        if (showShareAction) {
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

        // Remove the refresh menu item unless the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshing();
            }
        }
        else {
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
     * Cancels any info task and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. ok records whether the item was handled; unhandled items, and also
     * the two shuffle items, are passed on to the superclass.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Opens the episode screen for the current track only when the service holds this list
            // and an index is set. The break inside this block skips the toast below.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (playingThisPlaylist && track != -1) {
                        Intent trackIntent = new Intent(this, Podcast7799_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", track);
                        Podcast7799_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,  Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild starts, so that refreshList can
                // restore it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
				buildEventName();
		        String screenTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_TYPE_NAME, "Refresh", ANALYTICS_SCREEN_NAME);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                ok = false;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                ok = false;
                break;
            case R.id.share:
                String shareText = "";
                Intent shareIntent;

                // Build share text
                if (audioService != null && audioService.isActive()) {
                    // With an active service, the share text is the now-playing text, unless it
                    // equals the no_track string, followed by the current item's URI. Otherwise
                    // the shown list's current item goes through buildShareText, and an empty
                    // result falls back to the app name.
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Create share intent
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Start the share activity
                startActivity(shareIntent);
                break;
            default:
                ok = false;
                break;
        }

        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll and playback state each time the screen leaves the foreground, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2, each of the five info sections
     * is shown together with its heading and divider when its text is non-empty, and hidden
     * otherwise. For id 3, the fetch for pendingItem starts, with the task chosen by the item's
     * type.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        View contentView;
        TextView title;
        TextView text;

        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string
                                .track_has_no_title));
                    }

                    contentView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    contentView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    contentView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    contentView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    contentView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post, so it runs after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream downloads metadata only when isNewBadHtml accepts its URI;
                    // otherwise the info box is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
	                        pendingItem = item;
	                        Downloader.DownloadListener listener = new Podcast7799TrackInfoDownloadListener(this, item);
	                        Downloader task = new Downloader(listener);
	                        pendingTask = task;
	                        task.execute(item.uri);
	                        return;
                        }

                        // Show the track info immediately
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new Podcast7799TrackInfoLoadedCallback(this, item);
                        // Assets are read through an AssetFileDescriptor. The path is prefixed
                        // with the playlist's folder when one is set; for example, folder audio
                        // and URI ep1.mp3 give audio/ep1.mp3.
                        if (item.isAsset()) {
	                        AssetInfoTask task = new AssetInfoTask(listener);
	                        pendingTask = task;
	                        try {
		                        AssetFileDescriptor fd;
		                        String assetPath = item.uri,
			                        baseFolder = playlist != null ? playlist.folder : null;
		                        if (baseFolder != null && !"".equals(baseFolder)) {
			                        assetPath = baseFolder + "/" + assetPath;
		                        }
		                        fd = getAssets().openFd(assetPath);
		                        task.execute(fd);
	                        } catch (IOException e) {
		                        // If the asset cannot be opened, the pending state is cleared and
		                        // the info box is shown with an empty result. This is posted so it
		                        // runs after the current callback returns.
		                        e.printStackTrace();
		                        pendingTask = null;
		                        pendingItem = null;
		                        if (mainHandler != null) {
			                        mainHandler.post(new Runnable() {
				                        @Override
				                        public void run() {
					                        showTrackInfo(item, DownloadResult.empty());
				                        }
			                        });
		                        }
	                        }
                        }
                        else {
	                        // Remote items that are not live streams use RemoteInfoTask. Both this
	                        // task and the asset task report through
	                        // Podcast7799TrackInfoLoadedCallback.
	                        RemoteInfoTask task = new RemoteInfoTask(listener);
	                        pendingTask = task;
	                        task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later main-thread turn, after this preparation finishes.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows the go-to-current-track item only when the service holds this list and an index is
     * set. The supportInvalidateOptionsMenu calls in the service connection and the playlist
     * receiver cause this check to run again.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        boolean result;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                item.setVisible(playingThisPlaylist && track != -1);
            }
            else {
                item.setVisible(false);
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The request code is the ringtone group from setRingtoneWithPermission. Only the first result
     * is checked because one permission is requested, and an empty array counts as a denial. The
     * pending values are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable lists, resumes playlist work when the screen comes back. An EXPANDED status
     * triggers another expand, and SAVED triggers a load with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
	        AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast7799_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back, under the same keys. The info box's scroll offset is
     * written only while the box is showing; otherwise no offset is stored and onCreate defaults
     * it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        View scrollView;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to both services and registers the four local receivers each time the screen
     * becomes visible. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service to update the UI from the current state
        // (it may be running from a previous session)
        if (!serviceBound && !serviceBindRequested) {
            // Binds with the START action only when there is neither a binding nor a pending bind.
            // audioConnection then either adopts the service's playlist or gives it the shown one.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while bound. When the service is
            // already bound, its cache file is loaded again instead.
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_FILENAME);
        }

        // Register audio cache receiver
        if (audioCacheReceiver == null) {
            // Each receiver is registered only while its field is null, matching onStop, which
            // unregisters and clears it. Broadcasts sent while the screen is stopped are therefore
            // not received.
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, and the sync task is cancelled.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Podcast7799_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service and clear the reference to it
        if (serviceBound || serviceBindRequested) {
            // Unbinding also cancels a bind that is still pending, so serviceBindRequested alone
            // is enough reason to call it.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Clear the reference to the audio cache service
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter drops the cache source, and the cache is asked to save, before the unbind
        // below clears audioCacheService.
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister the cache service receiver
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views
        trackTitleView = null;
        seekBar = null;

        // Stop the refreshing indicator
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int oldColor) {
        // -1 means no color was found, so the previous swatch is kept.
        if (newColor != -1) {
            toolbarSwatch = newColor;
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
     * Handles the audio service binding and takes the service from the binder's reference. If the
     * service holds a non-empty list that is the same as the shown one, the activity adopts the
     * service's list object so both share its index and state. If the service has no list, the
     * shown one is handed over; a different non-empty list is left in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Adopt the service playlist if it is the same as the current one,
            // otherwise hand the current playlist to the service
            Playlist serviceList;
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();

                // The service playlist is not empty
                if (serviceList != null && serviceList.size() != 0) {

                    // Copy the list if it is the same one
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        // Set the player type and update the UI
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Tell the adapter to use the new list
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    // Set the player type and update the UI
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Sync the cache
                startCacheSync();

                // Auto play, as in refreshList only when the service is stopped, or paused on a
                // different playlist
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Pending auto play runs here under the same rule as in refreshList. If the
                // playlist has not arrived yet, this block is skipped and refreshList handles the
                // request later.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart checks it together with serviceBindRequested.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. It selects and loads the cache files, marks the audio
     * service active when that service holds this list, gives the adapter the cache service for
     * row status, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
          audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
          cacheBound = true;

          audioCacheService.setCurrentFile("audio_cache.dat");
          audioCacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_FILENAME);

          // Update indicators
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
              audioService.setActive(true);
          }
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
              adapter.setCacheStatusSource(audioCacheService);
          }

          // Update download and stream status
          startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
          // When the cache service disconnects, the adapter stops reading cache status from it.
          cacheBound = false;
          cacheTask = null;
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
              adapter.setCacheStatusSource(null);
          }
      }
    };

    /**
     * Each run flips the current time view between visible and invisible, and does nothing while
     * that view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {

        // Update blink indicator
        if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            timeBlinkOn = !timeBlinkOn;
        }
      }
    });

    /**
     * Updates the seek bar and time text from the service position, showing 0:00 when the position
     * is -1. It re-posts itself one second later only while the service is playing, so the loop
     * ends on its own once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

      @Override
      public void run() {
        int position;

        // Update seek bar position
        if (audioService != null) {
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
      }
    };

    /**
     * Called by the info task listeners and by the asset error path. The pending task state is
     * cleared at once. The rest is posted to the main thread, where the progress dialog is
     * removed, the info fields are rebuilt and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Localize and display track info
                    removeDialog(3);
                    String shoutcast = "";
                    // A result that is the same object DownloadResult.empty() returns counts as no
                    // metadata. Otherwise a non-empty song title is added two line breaks below
                    // the item title, and five status lines are built from the result: online or
                    // offline, current and unique listeners, peak, maximum and bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        shoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier item do not
                    // linger. The description comes from the item, and the scroll starts at the
                    // top.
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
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
     * Handles replies from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist, reset repeat to OFF while keeping the shuffle mode, pass the list to the service
     * and redraw. NOT_LOADED falls back to a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract status
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // had no list or held the old shown one; only in that case is the new list handed
                // over after refreshList. currentShuffleMode is likewise read from the old list.
                boolean isAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast7799_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Update audio service playlist
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is written back to the cache file. The expanded branch skips
                    // this step because its request already asked for a save.
                    savePlaylist();
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast7799_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Update audio service playlist
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Stop the "refreshing" UI
                hideRefreshing();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved, nothing to do
            }
            else if ("com.mivorio.dev5592.app130677.Podcast7799.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text becomes a PlaylistStatus through valueOf, which throws for a
                // name the enum does not have. Only ERROR_EXPANDING needs a reaction, which is
                // stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            // Stop the "refreshing" UI
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this list, so errors about other
     * lists are ignored as well. State changes redraw the rows, position changes move the seek bar
     * and time text, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events that don't apply to the current playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Play state has changed. Refresh the list
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // Update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update current time view
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {

                // Show the error as status text
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows, and a deletion shows a toast
     * only when the URI belongs to this list. A load of either cache file starts a sync and
     * redraws, and errors that carry text are shown as a toast.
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
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast7799.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(AUDIO_CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast7799.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles the cache service's record of every playlist item
     * with the files on storage and, when the audio service is bound, with its playback. It
     * returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Sync the cache status of every playlist item with the cache and the audio service
            String fileName;
            AudioItem item;
            CacheItem cacheItem;
            AudioItem currentItem;
            int size;
            CacheItem.CacheState cacheStatus;
            boolean isDownloadingDefaultPlaylist,
                    isCurrentItem,
                    isExternalStorageOK, isSDCardOK,
                    changed = false;
            boolean allowDownloads;
            // Copied into a local so the loop keeps using one service object even if onStop clears
            // the field on the main thread in the meantime.
            final AudioCacheService audioCacheService = Podcast7799.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                isExternalStorageOK = StorageUtils.isExternalStorageAvailable();
                allowDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
	                isDownloadingDefaultPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = isDownloadingDefaultPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    size = playlist.size();
	                for (int i = 0; i < size; i++) {
                        // Checked before each item so that onStop's cancel ends the loop early.
                        if (isCancelled()) {
	                        break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {

                            // Update status of links in cache
                            fileName = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isTracked(fileName)) {
                                cacheItem = audioCacheService.getItem(fileName);

                                // Not downloading, may have been downloaded
                                if (!cacheItem.pinned) {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // on available external storage, and otherwise reset to NONE.
                                    // A pinned entry loses its pin when the file is gone. A null
                                    // or empty file name fails the check without touching the
                                    // disk.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isSDCardOK = isExternalStorageOK && audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isSDCardOK) {
                                            audioCacheService.setPinned(fileName, true);
                                        } else {
                                            audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Marked as downloading, may no longer be downloading
                                else {
                                    isSDCardOK = isExternalStorageOK && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isSDCardOK) {
                                        audioCacheService.setPinned(fileName, false);
                                        changed = true;
                                    }
                                }

                                // Start queued downloads and stop streams that are not playing now
                                cacheStatus = cacheItem.state;
                                // QUEUED remote items that are not live streams start downloading
                                // when downloads are allowed. PLAYING or STREAMING entries are set
                                // to STOPPED unless they are the current item of the list the
                                // service holds.
                                if (allowDownloads && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isDownloadingDefaultPlaylist || !isCurrentItem)) {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update playing/streaming/paused status
                            if (isDownloadingDefaultPlaylist && isCurrentItem) {
                                // The current item's state is then copied from the service:
                                // playing gives STREAMING or PLAYING, paused gives PAUSED, and any
                                // other state leaves the entry unchanged. For example, a stream
                                // playing at row 2 becomes STREAMING.
                                cacheStatus = CacheItem.CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    cacheStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheStatus != CacheItem.CacheState.NONE) {
                                    audioCacheService.setState(fileName, cacheStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
	                // Without a bound audio service only the pin checks run, and playback states
	                // are left alone.
	                size = playlist.size();
	                for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
	                        break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {

                            // Update status of links in cache
                            fileName = item.uri;
                            if (audioCacheService.isTracked(fileName)) {
                                cacheItem = audioCacheService.getItem(fileName);

                                // Not downloading, may have been downloaded
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isSDCardOK = isExternalStorageOK && audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (isSDCardOK) {
                                            audioCacheService.setPinned(fileName, true);
                                        } else {
                                            audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Marked as downloading, may no longer be downloading
                                else {
                                    isSDCardOK = isExternalStorageOK && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isSDCardOK) {
                                        audioCacheService.setPinned(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when a run finished without being cancelled and changed
            // something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
