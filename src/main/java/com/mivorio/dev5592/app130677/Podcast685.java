/*
 * Drives a podcast episode list screen: a RecyclerView of playlist rows whose taps open an episode
 * detail screen and whose context menus download, stream, play, pause, stop, rewind, delete or
 * share a track. Playback goes through a bound AudioService and download state through a bound
 * AudioCacheService; both are bound in onStart and released in onStop. The playlist is loaded,
 * expanded from resource arrays or saved by starting Podcast685_PlaylistManager, and the result
 * comes back as a local broadcast. Broadcast receivers and service callbacks replace or redraw the
 * shared playlist field, and a background CacheSyncTask reconciles cache records with disk and
 * playback state. A two-step managed dialog fetches and shows per-track info, and its fields are
 * kept in instance state across rotation.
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
 * Implements the adapter and listener callbacks, so list rows report taps (onItemClick) and
 * context-menu creation (onCreateItemContextMenu) straight back to this activity.
 * onContextItemSelected then dispatches on the menu item's group id as the action and its item id
 * as the row position.
 */
public class Podcast685 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * Static switch shared by every instance; when false, onCreateItemContextMenu leaves out the
     * Download and Download-and-play entries for remote tracks.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last status line written by showStatusText; saved under "StatusText" and shown again in
     * onCreate, so an error or stream URI survives rotation.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in audioConnection and cleared in onDestroy; it is
     * null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true only in cacheConnection.onServiceConnected, while cacheBindRequested
     * turns true as soon as bindService is called. onStart checks both so it does not bind twice,
     * and onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Bound cache service; read on the CacheSyncTask thread as well as the UI thread, and set to
     * null in onStop after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View infoView;
    /**
     * Vertical scroll of the description inside the info dialog; reset to 0 for each newly fetched
     * track and restored after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * infoTitle through infoDescription hold the text of the info dialog sections. applyTrackInfo
     * writes them, onPrepareDialog shows or hides each section by whether its string is empty, and
     * all six travel through the saved instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; non-null from the menu selection until the fetch finishes
     * or is cancelled. It is saved as a Parcelable so onCreate can tell that a fetch was in
     * progress.
     */
    AudioItem infoItem;
    /**
     * Running info fetch (Downloader, AssetInfoTask or RemoteInfoTask); cancelled with
     * interruption in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask backgroundTask;
    /**
     * URI of the last live stream whose metadata download came back empty; isNewBadHtml compares
     * against it so that stream is not fetched again. It is written from the Downloader callback,
     * and volatile makes that write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding through Podcast685_PlaylistManager. Such
     * playlists are saved to JSON in onStop and reloaded or re-expanded in onRestart according to
     * the manager's status; other playlists are built in memory in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play track is set, refreshList and the audio connection start
     * track 0 if the service is stopped or paused on another playlist; both reset it afterwards.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found. Saved in instance state.
     */
    private boolean startProgressWhenRefreshActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen, and both dismiss paths set it false. It
     * is saved in instance state, and onCreate uses it to pick the max age of the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. Playlist manager broadcasts replace it wholesale, and
     * audioConnection replaces it with the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheStatusSource adapterCacheSource;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet read; onCreate fills it from AppUtils, and the share fallback passes it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Pending set-as-sound request while a permission or settings screen is up. The group is one
     * of the CTXMENU_SETAS_* values and doubles as the permission request code; the item is the
     * playlist index. -1 in either means nothing is pending.
     */
    private int pendingSetRingtonePermissionGroup = -1;
    private int pendingSetRingtonePermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Single reused Toast, so repeated shuffle or repeat taps replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * serviceBound follows the audio connection callbacks; serviceBindRequested is set when
     * bindService is called. onStart and playEpisode use them to skip a second bind, and onStop
     * uses them to unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches. The three set-as flags gate the matching context actions in
     * onContextItemSelected. shareEnabled adds and allows the Share row action, and
     * showShareAction keeps the toolbar share item pinned as an action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the blinking current-time text, flipped on each blinkRunnable run.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on its main thread, so runnables posted here run on the UI thread,
     * which the dialog calls made from task callbacks need.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // -1 means disable this feature
    private int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending set-as-sound action.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onContextItemSelected switches on the group id and reads the row
     * position from the item id. The three SETAS values also serve as permission request codes in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int CTXMENU_SETAS_RINGTONE = 1;
    private static final int CTXMENU_SETAS_NOTIFICATION = 2;
    private static final int CTXMENU_SETAS_ALARM = 3;
    private static final int CTXMENU_SHARE = 4;
    private static final int CTXMENU_TRACK_INFO = 6;

    private static final int CTXMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXMENU_DOWNLOAD = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_STREAM = 14;
    private static final int CTXMENU_PLAY = 15;
    private static final int CTXMENU_PAUSE = 16;
    private static final int CTXMENU_STOP = 17;
    private static final int CTXMENU_REWIND = 18;
    private static final int CTXMENU_DELETE = 19;

    /**
     * Ids for the managed dialogs driven through showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the "getting" dialog starts a fetch that ends by showing the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Wraps the play intent as a service PendingIntent for the cache service to fire once a
     * download finishes. PendingIntents with equal action, component and request code count as the
     * same even when their extras differ, so callers pass a fresh RequestCodes value to keep each
     * track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context c, Playlist p, int trackIndex,
                                                 String title, int requestCode) {

        Intent intent = createPlayIntent(c, p, trackIndex, title);
        return PendingIntent.getService(c, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the manager's package prefix and an optional title. It also carries a nested
     * PendingIntent that asks Podcast685_PlaylistManager to load the saved playlist JSON.
     */
    private static Intent createPlayIntent(Context c, Playlist p, int trackIndex, String title) {

        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, c, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // The playlist id is attached only when a playlist is given.
        if (p != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", p.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast685_PlaylistManager.getPackagePrefix());
        // The title extra is left out entirely rather than sent empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        // Each call makes its own load PendingIntent with a new request code, so it is not merged
        // with an earlier one.
        Intent loadIntent = Podcast685_PlaylistManager.createLoadIntent(c, "Podcast685_playlist.json");
        PendingIntent pi = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of album, artist or date is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Tracks whether anything is already inside the brackets, so ", " goes only
                    // between parts and never straight after "(".
                    boolean nothingAdded = true;
                    if (hasAlbum) {
                        nothingAdded = false;
                        title += album;
                    }
                    if (hasArtist) {
                        if (!nothingAdded) {
                            title += ", ";
                        }
                        nothingAdded = false;
                        title += artist;
                    }
                    if (hasYear) {
                        if (!nothingAdded) {
                            title += ", ";
                        }
                        // The raw date string is parsed and shown as a localised date with an
                        // abbreviated month, not as the stored text.
                        Date d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            } else {
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    description = item.uri;
                }

            }
        }

        // Even an empty description goes through the format string, so callers get the
        // listening_to text with an empty argument.
        return getString(com.mivorio.dev5592.app130677.R.string.listening_to, description);
    }

    /**
     * Stores the pending group and index first, because the permission prompt answers later in
     * onRequestPermissionsResult. Without storage write permission it shows a rationale dialog or
     * requests permission directly, using the group as request code. With permission it sets the
     * sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int permissionGroup, int trackIndex) {

        pendingSetRingtonePermissionGroup = permissionGroup;
        pendingSetRingtonePermissionItem = trackIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform reports that the user has already
            // declined once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(com.mivorio.dev5592.app130677.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                // Uses the stored group as the request code, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Podcast685.this, new String[]{permission},
                                        pendingSetRingtonePermissionGroup);
                                break;
                            // Cancel and any other button drop the pending request, so a later
                            // settings result does not replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetRingtonePermissionGroup = -1;
                                pendingSetRingtonePermissionItem = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetRingtonePermissionGroup = -1;
                        pendingSetRingtonePermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, permissionGroup);
            }
        } else {
            // Groups 1, 2 and 3 are the CTXMENU_SETAS_* values and map to ringtone, notification
            // and alarm; any other group only clears the pending pair.
            switch (permissionGroup) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSetRingtonePermissionGroup = -1;
            pendingSetRingtonePermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The parameter is sent as the
     * maximum age in milliseconds; callers pass 86,400,000 (24 hours) or 0. The outcome arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxSecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.LOAD", null,
                this, Podcast685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast685_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSecs);
        startService(intent);
    }

    /**
     * Success path of an info fetch. It clears the task and pending item at once, then posts the
     * dialog swap to the UI thread, because it may be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        backgroundTask = null;
        infoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info is applied and shown.
                    // applyTrackInfo runs before showDialog because onPrepareDialog reads the
                    // fields it fills.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    // A newly shown track's description starts at the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist and stores its name under
     * REPEAT_MODE in a private preferences file. It shows toastText when that is non-empty; menu
     * callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on this thread, so the mode is stored before the
                // toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // The toast is created once with empty text and reused.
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
     * Fills the info dialog fields. With a real download result, the song title is appended after
     * a blank line: "Live" and "Song A" give "Live", two line breaks, then "Song A". The Shoutcast
     * section then lists online status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Without a result, the title is the item's own and the Shoutcast section is
     * empty.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult info) {

        String line = System.getProperty("line.separator");
        String shoutcast = "";
        // Compared by reference with DownloadResult.empty(), so only that exact instance counts as
        // no result.
        if (info != null && info != DownloadResult.empty()) {
            String title = item.title;
            // The song title is appended only when the result has one.
            if (info.getSongTitle().length() > 0) {
                title += line + line + info.getSongTitle();
            }
            infoTitle = title;

            // A non-zero status selects the online text, zero the offline text.
            shoutcast = getString(info.status != 0 ?
                            com.mivorio.dev5592.app130677.R.string.metadata_status_online :
                            com.mivorio.dev5592.app130677.R.string.metadata_status_offline);
            shoutcast += line + getString(
                    com.mivorio.dev5592.app130677.R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcast += line + getString(
                    com.mivorio.dev5592.app130677.R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcast += line + getString(
                    com.mivorio.dev5592.app130677.R.string.metadata_max_listeners,
                    info.maxListeners);

            shoutcast += line + getString(
                    com.mivorio.dev5592.app130677.R.string.metadata_bitrate,
                    info.bitrate);

        } else {
            infoTitle = item.title;
        }
        infoShoutcast = shoutcast;

        // Artist, album and year are cleared every time, so onPrepareDialog hides those three
        // sections.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows a message with OK and Cancel wired to the same click listener, which tells them apart
     * by the button code. Dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Copies the field to a local first, because CacheSyncTask calls this off the UI thread while
     * onStop may set the field to null. Returns true only when the service is bound, the name is
     * non-empty and a file exists at the path the service gives.
     */
    private boolean isCachedOnDisk(String filename) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0 &&
                new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Each run flips the current-time text between visible and invisible; it does nothing until
     * that view has been looked up.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * False for a null URI. Otherwise true unless the URI matches the last stream whose metadata
     * fetch came back empty.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It stores the pending request and, on OK,
     * opens the system write-settings screen for this package; onActivityResult then resumes or
     * drops the request.
     */
    private void requestWriteSettingsThenSet(int permissionGroup, int trackIndex) {
        pendingSetRingtonePermissionGroup = permissionGroup;
        pendingSetRingtonePermissionItem = trackIndex;

        String message = getString(com.mivorio.dev5592.app130677.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSetRingtonePermissionGroup = -1;
                        pendingSetRingtonePermissionItem = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetRingtonePermissionGroup = -1;
                pendingSetRingtonePermissionItem = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. If the
     * service holds an unrelated playlist, it returns without changing anything. For the same
     * playlist, it finds the index of the item really playing and sets it on the copy. Example:
     * the service index is 3 but the playing episode sits at 5 in the new copy, so indexOf finds 5
     * and the copy's current index becomes 5.
     */
    private void syncPlaylistWithService(Playlist copiedPlaylist) {
        if (audioService != null && copiedPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // With no service playlist, the copy is simply installed below.
            if (current != null) {
                Playlist.ensureInitialized();

                // When the service playlist already matches the activity one, the index search is
                // skipped and only the playback state is copied.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(copiedPlaylist)) {
                        return;
                    }
                    int activity = current.getCurrentIndex();
                    // The service index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is looked up by identity, then by
                    // URI.
                    if (activity == -1 || !AudioItem.areSame(current.getItem(activity),
                            audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            activity = copiedPlaylist.indexOf(playing);
                            if (activity == -1) {
                                activity = copiedPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            // Nothing is playing: -1 fails isValidIndex, so the copy keeps its own
                            // index.
                            activity = -1;
                        }
                    }
                    if (copiedPlaylist.isValidIndex(activity)) {
                        copiedPlaylist.setCurrentIndex(activity);
                    }
                }
                // The copy inherits the service's playback state, so row icons and context menus
                // match the player.
                copiedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(copiedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for instance state and writes it to the title view, looking the view up
     * again whenever the cached reference has been cleared.
     */
    private void showStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Polls the service position into the seek bar and time text; a position of -1 means none is
     * known and shows 0:00. It reposts itself every 1000 ms only while the service is playing, and
     * stops once the seek bar or service reference is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts playback of a row. It moves the playlist index, gives the service this playlist and
     * sends a PLAY intent with the index. When the cache service has saved progress of 0 or more
     * for the track, that value goes in as SEEK_TO so playback resumes there. If the audio service
     * is not bound yet, the same intent is used to bind.
     */
    private void playEpisode(final int selectedPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedPosition);
        }

        AudioItem selected = null;
        // The adapter is cast without a check, so the list must hold a PlaylistAdapter or no
        // adapter at all.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selected = adapter.getItem(selectedPosition);
        }

        // Nothing is sent when the row has no item or the audio service is not connected.
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", selectedPosition);
            if (cacheService != null) {
                int pos = cacheService.getProgress(selected.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Dropping the cached view makes the next status update look it up again.
            titleView = null; // Force reload
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream; for ringtones only, it also checks that the device has
     * phone service. The first failing check shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int selectedPosition, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(selectedPosition)) {
                    selectedItem = playlist.getItem(selectedPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // ringtones are refused.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    com.mivorio.dev5592.app130677.R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; every call
     * in this class passes one of the three types.
     */
    private String soundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.mivorio.dev5592.app130677.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(com.mivorio.dev5592.app130677.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.mivorio.dev5592.app130677.R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Returns the lower-cased type followed by "_event", that is "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev5592.app130677.R.string.Podcast685_activity_title);
    }

    /**
     * -1 signals that there is no swatch; the earlier value is kept in that case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int vibr) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev5592.app130677.R.layout.audio_main);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev5592.app130677.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Below Android M, write-settings access is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, the request goes through setSoundWithPermission, which may still ask for storage
     * permission. If access was not granted, the request is dropped. Other request codes pass
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetRingtonePermissionGroup != -1 &&
                        pendingSetRingtonePermissionItem != -1) {
                    setSoundWithPermission(pendingSetRingtonePermissionGroup, pendingSetRingtonePermissionItem);
                }
            } else {
                pendingSetRingtonePermissionGroup = -1;
                pendingSetRingtonePermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player and indicator buttons. Prev and next talk to the service only when it is
     * playing this playlist; otherwise they step the local playlist index and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE on the activity playlist only. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF through setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.mivorio.dev5592.app130677.R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before the PLAY intent, so the index
                        // refers to it; with no playlist, index 0 is sent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast685");
                    }
                    break;
                case com.mivorio.dev5592.app130677.R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev5592.app130677.R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev5592.app130677.R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev5592.app130677.R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev5592.app130677.R.id.indicator_shuffle:
                    String shuffleText;
                    // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleText = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_on);
                        if (playlist != null) {
                            playlist.shuffleMode = nextMode;
                        }

                    } else {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleText = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_off);
                        if (playlist != null) {
                            playlist.shuffleMode = newMode;
                        }

                    }
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(shuffleText);
                    toast.show();
                    break;
                case com.mivorio.dev5592.app130677.R.id.indicator_repeat:
                    // A missing playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatModeOff()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.mivorio.dev5592.app130677.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.mivorio.dev5592.app130677.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.mivorio.dev5592.app130677.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the list, restores the info dialog and refresh state from a saved bundle, and reads
     * an auto-play track on first launch. It then obtains the playlist. An expandable one is
     * requested from the manager, unless the manager is already loading. A fixed one is built in
     * memory from four resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev5592.app130677.R.string.Podcast685_activity_title);
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev5592.app130677.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A saved infoItem means a fetch was under way, which also counts as a pending info
            // dialog.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is restored only when one had been shown.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenRefreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not restart auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // If the manager is already loading, its broadcast will bring the playlist, so no second
        // load is started.
        if (!Podcast685_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev5592.app130677.R.array.Podcast685_track_types,
                    com.mivorio.dev5592.app130677.R.array.Podcast685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day; 0 is sent instead while an info dialog is shown or
                // pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built here, with titles, descriptions and types from
                // parallel resource arrays. Repeat starts OFF, and shuffle comes from
                // currentShuffleMode, which gives SEQUENTIAL here because neither a playlist nor a
                // service exists yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast685/podcast_playlist_38";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_files,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_titles,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_descriptions,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast685_Episode";
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // During a manager load, expandability is recomputed only on a fresh launch; after
            // rotation the saved value stands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_types,
                        com.mivorio.dev5592.app130677.R.array.Podcast685_track_files);
            }
            // An expansion in progress shows the refresh spinner, deferred until the menu exists
            // if needed.
            if (Podcast685_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in infoView so
     * onPrepareDialog can fill it each time, and both OK and cancel clear showingTrackInfo. The
     * progress dialog is indeterminate; cancelling it cancels the fetch and removes the dialog, so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog theDialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(com.mivorio.dev5592.app130677.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder infoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                theDialog = infoDialogBuilder.setTitle(com.mivorio.dev5592.app130677.R.string.track_info_dialog_title)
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoProgressDialog = new ProgressDialog(this);
                theDialog = infoProgressDialog;
                infoProgressDialog.setMessage(getString(
                        com.mivorio.dev5592.app130677.R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Unknown ids fall through to the base activity.
                theDialog = super.onCreateDialog(dialogId);
                break;
        }

        return theDialog;
    }

    /**
     * For the info dialog, fills five sections and hides each heading, divider and text together
     * when its string is empty. For the progress dialog, starts the fetch for infoItem. Live
     * streams use Downloader unless the URI failed last time, assets use AssetInfoTask on an
     * opened file descriptor, and other tracks use RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog theDialog) {
        super.onPrepareDialog(dialogId, theDialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set.
            if (showingTrackInfo && infoView != null) {
                TextView t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.title_text);
                if (t != null) {
                    // An empty title falls back to track_has_no_title.
                    t.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(com.mivorio.dev5592.app130677.R.string.track_has_no_title));
                }

                View head = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_heading);
                View line = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_line);
                t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.artist_text);
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(infoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_heading);
                line = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_line);
                t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(infoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_heading);
                line = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_line);
                t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(infoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_heading);
                line = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_line);
                t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(infoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                head = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_heading);
                line = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_line);
                t = (TextView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(infoDescription);
                        t.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, so it runs after the dialog
                        // has laid out the text; before layout there is nothing to scroll.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(com.mivorio.dev5592.app130677.R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Local copy, because the callbacks below clear the field.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    // Only a URI not already marked bad is fetched with Downloader; its callback
                    // handles both outcomes.
                    if (isNewBadHtml(html)) {
                        final AudioItem saveItem = infoItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloadComplete(final DownloadResult downloadResult) {
                                // An empty result records the URI as bad and shows the title and
                                // description only, with the URI as status text. A real result
                                // clears the bad marker.
                                if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, downloadResult);

                                } else {
                                    lastBadHtml = saveItem.uri;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    applyTrackInfo(saveItem, null);
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    showStatusText(saveItem.uri);
                                    backgroundTask = null;
                                    infoItem = null;
                                }
                            }
                        };
                        Downloader task = new Downloader(callback);
                        backgroundTask = task;
                        task.execute(html);
                    } else {
                        // Already known to be bad; show the basic info only.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    final AudioItem saveItem = infoItem = item;
                    // Both asset and remote fetches report through
                    // Podcast685TrackInfoLoadedCallback.
                    TrackInfoTask.Listener callback = new Podcast685TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        backgroundTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "podcasts" and URI "ep1.mp3" open "podcasts/ep1.mp3". A null
                            // or empty folder opens "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            backgroundTask = null;
                            infoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        applyTrackInfo(item, null);
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        showStatusText(item.uri);
                                    }
                                });

                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        backgroundTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {

                // With no pending item, the progress dialog is removed and a toast says the info
                // could not be fetched.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast685.this,
                                    com.mivorio.dev5592.app130677.R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes here are the CTXMENU_SETAS_* groups used by setSoundWithPermission; on a
     * grant, the pending track is set as the matching sound. The pending pair is cleared after
     * every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTXMENU_SETAS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSetRingtonePermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CTXMENU_SETAS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSetRingtonePermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CTXMENU_SETAS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSetRingtonePermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetRingtonePermissionGroup = -1;
        pendingSetRingtonePermissionItem = -1;
    }

    /**
     * Receiver for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it is registered
     * in onStart and unregistered in onStop.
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
     * Expands the refresh item's action view to show progress when the menu exists; otherwise sets
     * the flag that onCreateOptionsMenu reads to do it later.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenRefreshActionReady = startLater;
    }

    /**
     * Collapses the refresh action view and clears any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenRefreshActionReady = false;
    }


    /**
     * Stages the current playlist in the manager's static slot before sending SAVE, so the service
     * writes this playlist to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.SAVE", null,
                this, Podcast685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast685_playlist.json");
        Podcast685_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED replace the activity playlist while
     * keeping the current repeat and shuffle modes, align it with the service and redraw; LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true when the service has
                // no playlist or the same one as the outgoing activity playlist, and in that case
                // the service is handed the new instance below.
                boolean audioServiceSynced = false;
                if (audioService != null) {
                    Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSamePlaylist(playlist)) {
                        audioServiceSynced = true;
                    }
                }
                // Modes are taken from the outgoing playlist, so a reload does not reset what the
                // user chose.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast685_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (audioServiceSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu, so the go-to-current-track item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioServiceSynced = false;
                if (audioService != null) {
                    Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSamePlaylist(playlist)) {
                        audioServiceSynced = true;
                    }
                }
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast685_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (audioServiceSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no expanded playlist was available.
                hideRefreshProgress();

            } else if ("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in
                    // PlaylistStatus.
                    PlaylistStatus savedStatus = PlaylistStatus.valueOf(statusName);
                    switch (savedStatus) {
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
     * Background reconciliation of cache records with the files on disk and with the service's
     * playback state. It returns true when any record changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Captured once, so the whole pass uses one service even if onStop clears the field
            // meanwhile.
            final AudioCacheService cacheService = Podcast685.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownloadAll = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Playing states are attributed to rows only when the service is on this same
                    // playlist; otherwise the empty item stands in for the current one.
                    boolean activityPlaylistSynced = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playing = activityPlaylistSynced ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int tracks = playlist.size();
                    // isCancelled is checked on every track, so the cancel from onStop ends the
                    // pass between items.
                    for (int cycle = 0; cycle < tracks && !isCancelled(); cycle++) {
                        AudioItem item = playlist.getItem(cycle);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isThisBeingPlayed = item.isSameAs(playing);

                            boolean changedThisItem = false;

                            if (cacheService.isTracked(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                // A pinned record is unpinned when storage is gone or its file is
                                // missing.
                                if (cacheItem.pinned) {
                                    if (!externalStorageMounted || !isCachedOnDisk(cacheItem.fileName)) {
                                        cacheService.setPinned(filename, false);
                                        changedThisItem = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is pinned if its file is there
                                    // and reset to NONE otherwise; either way it counts as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageMounted) {
                                            if (isCachedOnDisk(cacheItem.fileName)) {
                                                cacheService.setPinned(filename, true);
                                            } else {
                                                cacheService.setState(filename, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            cacheService.setState(filename, CacheItem.CacheState.NONE);
                                        }

                                        changedThisItem = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, a QUEUED remote track that is not a live
                                // stream is handed to the cache service. PLAYING or STREAMING
                                // records for tracks not currently played from this playlist
                                // become STOPPED.
                                if (autoDownloadAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!activityPlaylistSynced || !isThisBeingPlayed)) {
                                    cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changedThisItem = true;
                                }
                            }
                            // The track actually playing gets STREAMING or PLAYING, or PAUSED when
                            // paused; any other service state leaves the record as it is.
                            if (activityPlaylistSynced && isThisBeingPlayed) {
                                if (audioService.isPlaying()) {
                                    cacheService.setState(filename,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changedThisItem = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changedThisItem = true;
                                }
                            }
                            if (changedThisItem) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and file checks run.
                    int tracks = playlist.size();
                    for (int cycle = 0; cycle < tracks && !isCancelled(); cycle++) {
                        AudioItem item = playlist.getItem(cycle);
                        if (item != null) {
                            String filename = item.uri;
                            if (cacheService.isTracked(filename)) {
                                boolean changedThisItem = false;

                                CacheItem cacheItem = cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (!externalStorageMounted || !isCachedOnDisk(cacheItem.fileName)) {
                                        cacheService.setPinned(filename, false);
                                        changedThisItem = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageMounted) {
                                            if (isCachedOnDisk(cacheItem.fileName)) {
                                                cacheService.setPinned(filename, true);
                                            } else {
                                                cacheService.setState(filename, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            cacheService.setState(filename, CacheItem.CacheState.NONE);
                                        }
                                        changedThisItem = true;
                                    }
                                }
                                if (changedThisItem) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only after a pass that completed and changed something.
            if (!isCancelled() && result) {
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
     * A missing TelephonyManager is treated as phone-capable; PHONE_TYPE_NONE is what devices
     * without a phone radio report.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED; a read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a rebuild from the four track resource arrays. A playlist shell carrying name,
     * source, modes and detail activity is staged in the manager, and the EXPAND intent carries
     * the array ids and asks for a save afterwards. The refresh spinner then shows until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast685_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast685/podcast_playlist_38";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast685_Episode";
        Podcast685_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast685_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast685_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast685_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast685_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast685_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist and cache
     * source, then restores the saved scroll position and runs any one-shot auto-play. Example:
     * launched with AutoPlayTrack 2 while the service is stopped, it calls playEpisode(2) and sets
     * autoPlayTrack to -1, so later refreshes do not restart it. Nothing plays while the audio
     * service is not connected; audioConnection repeats the check then.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
                    com.mivorio.dev5592.app130677.R.layout.podcast_list_row_podcast685));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
                // A null cache service does not replace a source already attached.
                if (cacheService != null) {
                    pa.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only takes over a stopped service or one paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playEpisode(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playEpisode(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Opens the episode screen for a row; negative positions such as RecyclerView.NO_POSITION are
     * ignored. The playlist travels through the manager's static slot, and CLEAR_TOP brings back
     * an existing episode screen. The launch is wrapped in an action passed to the interstitial ad
     * helper.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        Intent i = new Intent(this, Podcast685_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);
        Podcast685_PlaylistManager.setPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, i));
    }

    /**
     * Builds the row menu with the group id as the action and the item id as the position. Remote
     * tracks not yet downloaded get Download, Download and play, Cancel download and Stream
     * according to their cache state. Other tracks get Play, Pause, Stop and Delete from the
     * playlist's playback state. Rewind appears when the current track has a position or another
     * track has saved progress, and Share is added last when enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev5592.app130677.R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This block needs the cache service; without it only the header and Share are
                // added.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        String filename = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getState(filename);
                            // Downloading is offered only when the track is not queued,
                            // downloading, downloaded or playing; Download and play is also hidden
                            // while the track streams.
                            canDownload = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(CTXMENU_DOWNLOAD_AND_PLAY, position, 0,
                                        com.mivorio.dev5592.app130677.R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(CTXMENU_DOWNLOAD, position, 0,
                                    com.mivorio.dev5592.app130677.R.string.audio_context_menu_download);
                        }
                    }
                    String filename = item.uri;
                    boolean isDownloading = cacheService != null &&
                            cacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(CTXMENU_CANCEL_DOWNLOAD, position, 0,
                                com.mivorio.dev5592.app130677.R.string.audio_context_menu_cancel_download);
                    }
                    String streamFilename = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(streamFilename);
                        canStream = state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        contextMenu.add(CTXMENU_STREAM, position, 0,
                                com.mivorio.dev5592.app130677.R.string.audio_context_menu_stream);
                    }
                    // Pause, Stop and Rewind for the live player apply only to the row the service
                    // is playing from this playlist.
                    boolean activityPlaylistSynced = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingFromPlaylist = activityPlaylistSynced &&
                            playlist.isCurrentIndex(position);
                    if (isPlayingFromPlaylist && audioService.isPlaying()) {
                        contextMenu.add(CTXMENU_PAUSE, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
                    }
                    if (isPlayingFromPlaylist && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        contextMenu.add(CTXMENU_STOP, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(CTXMENU_REWIND, position, 0,
                                    com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Other rows offer Rewind when the cache holds progress above 0 for them.
                        int progressAtThisPosition = cacheService.getProgress(item.uri);
                        if (progressAtThisPosition > 0) {
                            contextMenu.add(CTXMENU_REWIND, position, 0,
                                    com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean activityPlaylistSynced = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingFromPlaylist = activityPlaylistSynced && playlist.isCurrentIndex(position);
                    // Tracks outside the remote branch read the playback state copied onto the
                    // playlist rather than asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isPlayingFromPlaylist || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(CTXMENU_PLAY, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play);
                    }
                    if (isPlayingFromPlaylist) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(CTXMENU_PAUSE, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(CTXMENU_STOP, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(CTXMENU_REWIND, position, 0,
                                    com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progressAtThisPosition = cacheService.getProgress(item.uri);
                        if (progressAtThisPosition > 0) {
                            contextMenu.add(CTXMENU_REWIND, position, 0,
                                    com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for a track the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(CTXMENU_DELETE, position, 0,
                                com.mivorio.dev5592.app130677.R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                contextMenu.add(CTXMENU_SHARE, position, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the chosen row action; an item id of -1 is not a row and goes to the superclass. A
     * set-as action needs its feature flag, then passes the write-settings check before the
     * storage permission check.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CTXMENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CTXMENU_SETAS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CTXMENU_SETAS_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(CTXMENU_SETAS_RINGTONE, position);
                    }
                }
                break;
            case CTXMENU_SETAS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CTXMENU_SETAS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(CTXMENU_SETAS_NOTIFICATION, position);
                    }
                }
                break;
            case CTXMENU_SETAS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CTXMENU_SETAS_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(CTXMENU_SETAS_ALARM, position);
                    }
                }
                break;
            case CTXMENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeItem gives the share text; if it is empty, the app name is
                            // used in the listening_to text instead.
                            String suggested = describeItem(audioItem);
                            if (suggested.length() == 0) {
                                suggested = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, suggested);
                        } else {
                            Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CTXMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from those made
                        // for other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = createPlayPendingIntent(this,
                                playlist, position, audioItem.title, requestCode);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay and the play PendingIntent starts the cache
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast685");
                        } else {
                            Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTXMENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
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
            case CTXMENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play share playEpisode and the same analytics event.
            case CTXMENU_STREAM:
            case CTXMENU_PLAY:
                playEpisode(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast685");
                break;
            case CTXMENU_PAUSE:
                // Pause acts only when the row is the current track of the service's playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CTXMENU_STOP:
                // Stop has the same condition as Pause: the row must be the current track of the
                // service's playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track, seeks to 0 and resets its saved progress. For any other
            // track, only its saved progress is reset, which needs the cache service. The list is
            // redrawn after either.
            case CTXMENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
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
            case CTXMENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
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
     * True when the service is connected and holds the same playlist as this activity; audio
     * broadcasts and prev/next depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. The receiver null checks and the bound/requested flags
     * keep a repeated onStart from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed; the
            // play intents sent elsewhere start it.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {
            // When already bound, this selects the shared cache file and loads this screen's cache
            // file again, as the connection callback does.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast685_cache.dat");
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is under way, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops view references. The
     * cache save is requested before cacheService is set to null, so it receives the bound
     * instance.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast685_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops reading cache status before the cache service is released.
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        if (pa != null) {
            pa.setCacheStatusSource(null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use; a null seekBar also ends progressRunnable's
        // loop.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the list, and DELETED shows a toast when the
     * file belongs to this playlist. LOADED for either cache file starts a sync and redraws, and
     * ERROR shows its message.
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

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(filename);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(filename) != -1) {
                        Toast.makeText(Podcast685.this,
                                com.mivorio.dev5592.app130677.R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                        .equals("Podcast685_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast685.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * shows the message as status.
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
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Looks up the time view once and reuses it; nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Prefers the activity playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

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
     * Saves the info dialog and refresh state that onCreate reads back. The scroll offset is read
     * live from the dialog only while it is showing; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scroll = infoView.findViewById(com.mivorio.dev5592.app130677.R.id.scrollview);
                if (scroll != null) {
                    infoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenRefreshActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list position on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and the playlist
     * has a current index. Service connection and playlist broadcasts call
     * supportInvalidateOptionsMenu, which runs this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.mivorio.dev5592.app130677.R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackPosition = playlist.getCurrentIndex();
                visible = playlistMatch && trackPosition != -1;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu and either pins Share as an always-shown action or removes it. The refresh
     * item is kept only when needRefreshAction is set, and any spinner request made before the
     * menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev5592.app130677.R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev5592.app130677.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.refresh);
            if (startProgressWhenRefreshActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev5592.app130677.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar actions; the handled flag decides whether the superclass also sees the item.
     * Repeat items count as handled only when a playlist exists, and the shuffle items do not set
     * the flag, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case com.mivorio.dev5592.app130677.R.id.preferences:
                handled = true;
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;
            case com.mivorio.dev5592.app130677.R.id.goto_current_track:
                handled = true;
                boolean gotoEnabled = false;
                if (playlist != null && audioService != null) {
                    boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    // Needs the same service playlist and a current index; otherwise a toast says
                    // there is no current track.
                    if (playlistsAreSame && position != -1) {
                        i = new Intent(this, Podcast685_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", position);
                        Podcast685_PlaylistManager.setPlaylist(playlist);
                        gotoEnabled = true;
                    }
                }
                if (gotoEnabled) {
                    startActivity(i);
                } else {
                    Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.stop:
                handled = true;
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                break;
            }
            case com.mivorio.dev5592.app130677.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                break;
            }
            case com.mivorio.dev5592.app130677.R.id.refresh:
                handled = true;
                // The list position is saved before the refresh replaces the playlist, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast685");
                break;
            case com.mivorio.dev5592.app130677.R.id.share:
                handled = true;
                String suggested = "";
                // With an active service, the text is its now-playing text (unless that is the
                // no_track placeholder) followed by the current URI. Without one, the current
                // playlist item is described, and an empty result falls back to the app name.
                if (audioService != null &&
                        audioService.isActive()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(com.mivorio.dev5592.app130677.R.string.no_track))) {
                        suggested = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
                                titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (suggested.length() > 0) {
                            suggested += " ";
                        }
                        suggested += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    suggested = describeItem(currentItem);
                }
                if (suggested.length() == 0) {
                    suggested = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, suggested);
                startActivity(intent);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's own preferences, or to row 0
     * when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int initTrack = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initTrack);
            }

        }
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), along with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);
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
     * Only for expandable playlists. An EXPANDED status from the manager triggers a fresh
     * expansion, and a SAVED one a load of the JSON accepted up to a day old; other statuses start
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus savedStatus = Podcast685_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // A day
            }
        }
    }

    /**
     * Runs a new cache pass and keeps it for cancellation in onStop; on the default AsyncTask
     * executor, successive passes run one after another.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * On connect, a service with no playlist or an empty one receives this one. A service on the
     * same playlist keeps it, and its instance is adopted so indexes and state agree, including in
     * the adapter. A cache pass then starts, one-shot auto-play runs against the idle test, and
     * the menu is refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(currentPlaylist);
                        }
                    }
                }

                startCacheSync();
                // Idle means stopped, or paused on a different playlist; only then may auto-play
                // take over.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playEpisode(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;

                } else {
                    if (autoStartPending) {
                        if (serviceIdle) {
                            playEpisode(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, loads this screen's cache file, attaches the
     * service to the adapter and starts a cache pass; a LOADED broadcast for either file starts
     * another. On disconnect, the adapter stops reading cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast685_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCacheStatusSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adapterCacheSource = null;

            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCacheStatusSource(null);
            }
        }
    };

}
