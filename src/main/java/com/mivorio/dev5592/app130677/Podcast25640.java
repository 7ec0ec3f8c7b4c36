/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either asks Podcast25640_PlaylistManager
 * to load the saved playlist JSON, when the track resources are expandable, or builds the playlist
 * straight from resource arrays; PlaylistManagerReceiver then installs each loaded or expanded
 * list and hands it to the audio service. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the list, cancels the cache sync, unbinds and unregisters.
 * Row context menus encode the action as the menu group id and the list index as the item id, and
 * onContextItemSelected dispatches on both. CacheSyncTask checks cache states against files on
 * disk and the service's current track in the background, then redraws the list when anything
 * changed.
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
 * Implements the list and adapter listener interfaces so row taps, row context menus and the
 * transport buttons all call back into this activity: onItemClick opens the episode screen,
 * onCreateItemContextMenu builds per-row actions, and onClick handles play, pause, stop, previous,
 * next, shuffle and repeat.
 */
public class Podcast25640 extends MivorioActivity
	implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    //Cache Info
	volatile String lastHtml;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor.
     */
    int sourceId = -1;

    //Used for deciding permission requests
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, whose values 1, 2 and 3 mean ringtone, notification and
     * alarm; the pair survives a permission prompt or a trip to the system settings screen so the
     * right track can be set when the result returns, and both go back to -1 when the flow ends or
     * is declined.
     */
    private int pendingTrackIndex = -1;

    @SuppressWarnings("WeakerAccess")
    protected RecyclerView recyclerView;
    @SuppressWarnings("WeakerAccess")
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources need expanding by the playlist manager; then onStop saves the
     * list, onRestart reloads or re-expands it, and the refresh menu item is kept. Carried across
     * recreation in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * Set once audioConnection reports a connection; audioBindRequested below is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
	private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * One reused Toast so repeated shuffle or repeat changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The trackInfo fields below hold the text of the track-info dialog so it can be rebuilt after
     * the activity is recreated; each is written to and read back from the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog 3 is up; saved as a
     * parcelable so a recreated activity treats the dialog as still wanted.
     */
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; used to decide
     * whether to read the dialog's scroll offset when saving state.
     */
    boolean trackInfoShowing;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The refresh menu item exists only after onCreateOptionsMenu; refreshing records an animation
     * asked for before that, and refreshNeeded decides whether the item is kept in the menu at
     * all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean refreshNeeded;

	//Update current time and progress bar.
	private SeekBar progressBar;
	/**
	 * Looked up lazily by setCurrentTime and blinked by timeBlinker.
	 */
	private TextView currentTimeView;

    /**
     * Gates the two download entries in the row context menu; static, so the setting is shared by
     * every instance of this activity.
     */
    private static boolean downloadEnabled = true;

    //Audio Cache
    private boolean cacheBound;
    /**
     * Set when the cache bind is issued, so a pending bind is not repeated and is still unbound in
     * onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Null until cacheConnection connects and again after onStop; most menu and sync logic checks
     * it and falls back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Only the most recently started sync task is kept here, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null and onStop unregisters it and nulls the field, so each is registered at most
     * once.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource adapterSource;

    //Color support
    private int toolbarColor;
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;

    /**
     * Each of these three flags gates one context group (1 ringtone, 2 notification, 3 alarm);
     * while a flag is false, selecting that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates both adding the share entry (group 4) to row menus and acting on it.
     */
    private boolean shareEnabled = true;

    /**
     * Cached lookup of the title view; reset to null after playTrack and in onStop so the next
     * showStatusText finds the view again.
     */
    private TextView trackTitleView;
    /**
     * When true the share item is forced into the toolbar as an action; when false it is removed
     * from the menu.
     */
    private boolean showShareOption = true;

    /**
     * The visibility timeBlinker applies on its next tick; it flips after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever
     * of audioConnection or refreshList first has both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first track once playlist and service are both ready; cleared by
     * whichever path consumes it.
     */
    private boolean autoPlayFirst;
    /**
     * Last text put in the title view, saved so a recreated activity shows the same status.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcast;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Shared helper used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * even when the posting code is a background callback.
	 */
	private final Handler handler = new Handler();

    /**
     * Wraps createPlayIntent as a service PendingIntent for the cache service to fire when a
     * download finishes. PendingIntents that differ only in extras match each other, so callers
     * pass a fresh request code per download; with flags 0 an already existing matching
     * PendingIntent would be returned unchanged, extras included.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackName);

        int flags = 0;

        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, and the title only when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);

        int playerType = 2;
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast25640_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackName);
        }
        // Nested as a PendingIntent so the audio service can ask the playlist manager to reload
        // the saved playlist file; RequestCodes.next gives it a request code of its own.
        Intent loadIntent = Podcast25640_PlaylistManager.createLoadIntent(context, "Podcast25640_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text: title, then a parenthesised part listing whichever of artist, album
     * and date are present, then the uri, all wrapped by the listening_to string. For example
     * title "Ep 1", artist "Ann", no album and a date gives "Ep 1 (Ann, <short date>) <uri>". With
     * no title the text is just the uri, and a null item still yields the wrapper around an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String base = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                base = title;

                String artist = item.artist;
                String album = item.album;
                String yearOriginal = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = yearOriginal != null && yearOriginal.length() > 0;

                // The parentheses appear only when at least one of artist, album or date is
                // present; the branches below keep the separators right, so album without artist
                // gets no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    base += " (";

                    if (hasArtist) {
                        base += artist;
                        if (hasAlbum) {
                            base += ", " + album;
                        }
                        if (hasYear) {
                            // The raw date string goes through DateParser and is shown as an
                            // abbreviated date such as month and day, formatted for the device
                            // locale.
                            Date date = DateParser.parse(yearOriginal);
                            base += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        base += album;
                        if (hasYear) {
                            Date date = DateParser.parse(yearOriginal);
                            base += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearOriginal);
                        base += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    base += ")";
                }

                // The title is non-empty on this path, so a space always separates the text from
                // the uri.
                if (base.length() > 0) {
                    base += " ";
                }
                base += item.uri;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    base = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, base);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write access is available. The
     * request code and track are stored first because the grant result and the rationale dialog's
     * button arrive later and read them from the fields; on the immediate path they are cleared
     * once the sound is set.
     */
    private void requestStorageThenSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // True when the user has already declined once; the explanation dialog is shown first
            // and only its positive button asks again, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast25640.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // The grant result comes back to onRequestPermissionsResult with this same request
                // code (1, 2 or 3).
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file no older than
     * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.action.LOAD", null, this, Podcast25640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast25640_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. The work is posted to the main-thread handler so dialog
     * calls happen on the UI thread: the progress dialog 3 is removed so it is rebuilt next time,
     * the text fields are filled, the scroll offset resets to the top, and the info dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the UI playlist, stores its enum name under
     * REPEAT_MODE in a private preferences file with a synchronous commit, and shows the toast
     * only for a non-empty message, which the menu entries omit and the repeat button supplies.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
     * Fills the info fields. Without a download result, or with the empty one, they come from the
     * item alone. With a result the song title goes under the item title after a blank line, so
     * "Radio" and "Song X" give "Radio", an empty line and "Song X", and the stream section lists
     * online state, listeners, peak, maximum and bitrate on five lines.
     */
    private void setTrackInfo(AudioItem item, DownloadResult downloadResult) {
        if (downloadResult == null || downloadResult == DownloadResult.empty()) {
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoTitle = item.title;
            trackInfoDescription = item.description;
        } else {
            String lf = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lf + lf + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status is shown as online and zero as offline.
            String online = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, downloadResult.bitrate);
            trackInfoShoutcast =
                    online
                            + lf + currentListeners
                            + lf + peakListeners
                            + lf + maxListeners
                            + lf + bitRate;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Reports whether the cache service's path for the given name exists on disk; false when the
     * cache service is unbound or the name is null or empty. CacheSyncTask passes a cache entry's
     * file name here.
     */
    private boolean isFileCached(String uri) {
        final AudioCacheService cacheService = this.cacheService;
        if (cacheService == null ||
                uri == null || uri.length() == 0) {
            return false;
        }
        String filePath = cacheService.getFilePath(uri);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * True only for a non-null value that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * From Android M on, WRITE_SETTINGS cannot be granted through the runtime permission prompt;
     * the user toggles it in the system screen opened with ACTION_MANAGE_WRITE_SETTINGS. Request
     * code 50 brings control back to onActivityResult, which continues with requestStorageThenSet.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Hands a newly loaded list to the audio service while keeping the service's place in it. If
     * the service's list matches the current UI list, the index is left alone. Otherwise the new
     * list must match the service's list or nothing is handed over; the service's current index is
     * kept when the item there is the service's current item, else that item is looked up in the
     * new list by item and then by uri.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                boolean sameAsUiList = servicePlaylist.isSamePlaylist(playlist);
                if (!sameAsUiList) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    final int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    int newIndex = serviceCurrentIndex;
                    // For example, the service is on index 4 and its item 4 equals the playing
                    // item, so index 4 is kept; if the list was reordered and the item now sits at
                    // 2, the lookups below find index 2.
                    if (newIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        //Items in list are both valid and the same.
                        // Try to keep position the same.
                    } else {
                        //Items in list are invalid or different.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            //Try to find service item in the new list by index
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                //Try to find service item in the new list by uri
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, when neither lookup finds the item, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the service's playback state so rows and menus reflect what the service
                // is doing; a service without a list skips this and just receives the new one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays a row through the service: marks it current in the UI list, hands over the list, and
     * sends the play action with the index and, when the cache service has a saved position of 0
     * or more, a SEEK_TO extra to resume there. Nothing is sent when the adapter has no item at
     * that index or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int resumeTime = cacheService.getProgress(item.uri);
                if (resumeTime >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", resumeTime);
                }
            }
            startService(intent);
            // Cleared so the next showStatusText looks the title view up again.
            trackTitleView = null;

            // Binding with the same intent connects this activity if an earlier bind was dropped;
            // audioConnection then runs its hand-over logic.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, the service either receives the UI playlist, when it has none or an empty one,
     * or its own list is adopted when it holds the same items, so the UI and the service share one
     * Playlist object and state changes show in the rows.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null &&
                    audioService != null) {

                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //The service has no playlist yet, so hand it the UI playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    //Adopt the service's playlist if it holds the same items.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                startCacheSync();

                // The service counts as idle when stopped, or when paused on a different list. For
                // example AutoPlayTrack 3 with a stopped service plays track 3; if the service is
                // already playing another list nothing starts, yet the request is still cleared.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // The goto_current_track item depends on the service's list, so the options menu is
            // rebuilt once the service is known.
            supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file and loads this activity's
	 * cache file, becomes the adapter's source for per-row cache state, and starts a sync pass
	 * against the current list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast25640_cache.dat");

            // Marks the service active again, but only when it is playing this activity's list.
            if (audioService != null) {
                //Only when the service plays this playlist.
                if (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            startCacheSync();
		}

		// Detaches the adapter from the lost cache service so rows stop querying it; cacheService
		// itself is nulled only in onStop.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
		}
	};

    /**
     * True when the service holds the same list as the UI, whether or not audio is actually
     * playing; receivers and the previous/next buttons use it to decide whether to involve the
     * service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install time, so writing settings is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Toggles the current-time view between visible and invisible on each tick to make it blink;
     * with timeVisible starting false, the first tick hides the view.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

	/**
	 * Updates the seek bar and time label from the service position; -1 means no position, shown
	 * as "0:00". It reposts itself every second only while the service is playing, so updates stop
	 * by themselves on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {

					int currentMilliseconds = audioService.getPosition();

					if (currentMilliseconds != -1) {
						progressBar.setProgress(currentMilliseconds);
						setCurrentTime(TimeFormatter.formatMillis(currentMilliseconds));
					} else {
						progressBar.setProgress(currentMilliseconds);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * A new AsyncTask is created per call, since an AsyncTask can run only once.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Phones report a phone type other than NONE; a missing TelephonyManager is also treated as a
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, then a ringtone also needs a phone. When all pass, SetRingtoneService is started
	 * with the item, the playlist folder and the type; other sound types skip the phone check.
	 */
	private void setRingtone(int trackIndex, int setType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        //The item is a streaming item.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || setType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three handled types.
     */
    private String getSoundTypeName(int setType) {
        int typeName;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        
        return getString(typeName);
    }

    /**
     * External storage must be mounted for writable access; read-only or removed states give
     * false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty list
     * carrying the name, manual source, current shuffle mode, repeat OFF and detail activity is
     * placed in the shared slot for the manager to fill, the array resource ids travel as extras,
     * and the manager saves after expanding. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25640_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast25640/podcast_playlist_107";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast25640_Episode";
        Podcast25640_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25640_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25640_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25640_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25640_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast25640_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED both install the shared
     * playlist with repeat OFF and the current shuffle mode, sync it with the service and redraw;
     * LOADED also saves it again, while EXPANDED stops the refresh animation. NOT_LOADED starts an
     * expansion, and ERROR stops the animation for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list in use before replacing it; a service with no list
                // counts as playing this one, so it receives the new list below.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old list's shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromService = Podcast25640_PlaylistManager.getSharedPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromService = Podcast25640_PlaylistManager.getSharedPlaylist(); //Will be the expanded playlist.
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Nothing to do yet.
            } else if ("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a string that names no constant.
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Expanding the refresh action view shows the animation; when the menu item does not exist
     * yet, refreshing is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Creates the adapter on the first call with the current cache service, which may still be
     * null, and later just swaps in the new list and reattaches the cache source. Then it restores
     * the scroll position and consumes a pending autoplay request when the service is bound, on
     * the same idle rule as audioConnection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25640));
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

        if (playlist != null &&
                audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                // Falls through to clear autoPlayFirst as well, so one autoplay request is
                // consumed per list.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                playlistChanged)) {
                    playTrack(0);
                }
            } else {
                // Without an autoplay request there is nothing left to do.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL. Repeat mode is
     * forced to OFF wherever a playlist is built or loaded.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * The list goes through the manager's static shared slot rather than the intent, then the SAVE
     * action writes it to the playlist file; the PLAYLIST_SAVED broadcast is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.action.SAVE", null, this, Podcast25640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast25640_playlist.json");
        Podcast25640_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls back to the row index stored by saveListPosition in this activity's own preferences,
     * or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks the time view up once, then reuses it.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index, with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Builds the row menu. The group id is the action and the item id is the row index, which is
     * how onContextItemSelected dispatches. Download, stream, playback and delete entries appear
     * only while the cache service is bound; share depends on shareEnabled alone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null ||
                !playlist.isValidIndex(listIndex)) {
            return;
        }

		AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        //Menu group ids are handled in onContextItemSelected().
        if (cacheService != null) {
            boolean isPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingThis = isPlaylistPlaying && playlist.isCurrentIndex(listIndex);

            // Branch for remote, non-local items not yet downloaded. A remote item in state NONE
            // that is not current gets "download and play", "download" and "stream", plus "rewind"
            // when the cache holds a saved position above zero.
            if (item != null &&
                    item.isRemote() &&
                    !item.isLocalFile() &&
                    !cacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState cacheState = cacheService.getState(item.uri);
                    // No new download while the item is queued, downloading, downloaded or
                    // playing; a streaming item may still be downloaded but not offered "download
                    // and play".
                    boolean canDownload =
                            cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean isDownloading = cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = cacheService.getState(item.uri);
                boolean canStream =
                        streamState != CacheItem.CacheState.STREAMING &&
                                streamState != CacheItem.CacheState.DOWNLOADING &&
                                streamState != CacheItem.CacheState.DOWNLOADED &&
                                streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind use the live service state here, and only for the row the
                // service is playing from this list.
                if (isPlayingThis && audioService.isPlaying()) {
                    menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int rewindTime = cacheService.getProgress(item.uri);
                    if (rewindTime > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local, non-remote or already downloaded items use the list's stored playback
                // state rather than querying the service.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isPlayingThis || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlayingThis) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int rewindTime = cacheService.getProgress(item.uri);
                    if (rewindTime > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (item != null
                        && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * The item id carries the row index; -1 means the item came from another menu, so it goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Groups 1 to 3 set sounds. When settings cannot be written yet, the user is first sent to
        // the system settings screen, and the storage permission check follows on return.
        switch (groupId) {
            case 1:
                //Set as ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;
            case 2:
                //Set as notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;
            case 3:
                //Set as alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;
            case 4:
                //Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its text in the listening_to string, so
                            // this fallback to the app name applies only when that wrapper itself
                            // comes out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                //Show track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Stores the item first because preparing dialog 3 reads pendingItem to
                        // start the fetch.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                //Download and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each download's play PendingIntent distinct,
                        // so one finishing download cannot fire another track's play intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, listIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent with autoplay, which also starts the service.
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast25640");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                //Download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                //Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Streaming and playing share playTrack; whether audio streams or plays from cache is
            // up to the services.
            case 14:
            case 15:
                //Stream or play.
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast25640");
                break;
            case 16:
                //Pause.
                if (audioService != null && playlist != null) {
                    boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchesCurrentIndex = matchesCurrentList && playlist.isCurrentIndex(listIndex);
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service holds; other rows are ignored.
                    if (matchesCurrentIndex) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                //Stop.
                if (audioService != null && playlist != null) {
                    boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchesCurrentIndex = matchesCurrentList && playlist.isCurrentIndex(listIndex);
                    if (matchesCurrentIndex) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                //Rewind.
                if (audioService != null && playlist != null) {
                    boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchesCurrentIndex = matchesCurrentList && playlist.isCurrentIndex(listIndex);
                    boolean rewound = false;
                    // Rewinding the current track seeks the service to 0 and clears its saved
                    // position; for any other row only the saved position is cleared, which needs
                    // the cache service. The list is redrawn so the rows show the reset.
                    if (matchesCurrentIndex) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                        }
                        rewound = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                            rewound = true;
                        }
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
                //Delete the downloaded copy.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        // Removes the downloaded copy, through the bound service or with a DELETE
                        // intent when it is unbound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the recycler, track_title, time_current and contentAdLayout
		// views looked up elsewhere in this class.
		setContentView(R.layout.audio_main);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast25640_activity_title);
	}

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list view before any refreshList call, since refreshList returns early without
     * it, then restores dialog and menu state, reads the autoplay request only on a fresh start so
     * recreation does not replay it, and gets the playlist either through the manager or directly.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast25640_activity_title);

        //Bind View Controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending fetch counts as a visible dialog, which makes the playlist load
            // below use no age limit.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast       = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored status in the title view again.
                showStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null && savedInstanceState == null) {
            int intentAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

            autoPlayTrack = intentAutoPlayTrack;
            boolean fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        

        // When the manager is already loading, no new request is sent; its broadcast will arrive
        // once the receiver is registered in onStart.
        boolean hasPlaylistManagerOptions = Podcast25640_PlaylistManager.isLoading(this);
        if (!hasPlaylistManagerOptions) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25640_track_types, R.array.Podcast25640_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day (86,400,000 ms) normally and 0 while a track-info
                // dialog is being restored.
                long maxAgeMillis = 0;
                if (!trackInfoShowing && !showingTrackInfo) {
                	maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.name = "Podcast25640/podcast_playlist_107";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Podcast25640_track_files, R.array.Podcast25640_track_titles, R.array.Podcast25640_track_descriptions, R.array.Podcast25640_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast25640_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the values restored
                // from the instance state stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25640_track_types, R.array.Podcast25640_track_files);
            }
            if (Podcast25640_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info is
     * fetched. Each is created once per id and reused until removeDialog, which is why
     * showTrackInfo removes 3 so the next request prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                //Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                //Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops the pending item and
                // removes the dialog so it is rebuilt for the next request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * For dialog 2, each of the five sections (title aside) is shown with its text when non-empty
     * and hidden with GONE, heading and divider included, when empty. For dialog 3, preparing it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of hiding the row.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                        //Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Live streams fetch stream metadata with Downloader unless their uri equals lastHtml,
            // in which case the info shows at once with the empty result. Other items read file
            // metadata, from the APK assets when the item is an asset and from its uri otherwise.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (isNewHtml(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        Downloader.DownloadListener streamListener = new Podcast25640TrackInfoDownloadListener(this, requestedItem);
                        Downloader streamTask = new Downloader(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, DownloadResult.empty());
                    return;
                }
                pendingItem = requestedItem;
                TrackInfoTask.Listener fileListener = new Podcast25640TrackInfoLoadedCallback(this, requestedItem);
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = requestedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are folder-relative: folder "audio" and uri "ep1.mp3" give
                        // "audio/ep1.mp3", and a null or empty folder leaves the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        // A missing asset still ends the progress dialog: the info shows with a
                        // null result, which setTrackInfo treats as no metadata.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(requestedItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(fileListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch; removal is posted so it does not
            // happen while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" name.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is stored only while the info dialog
     * is showing, so otherwise restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Binds the audio service with a START action and player type 2, and both starts and binds the
     * cache service; a started service keeps running after unbind, so downloads continue in the
     * background. If the cache service is still bound, it is pointed at the cache files again.
     * Then the four local receivers are registered.
     */
    @Override
    public void onStart() {
    	super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
   		if (!audioBound && !audioBindRequested) {
   			audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
   			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
   		}

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // foreground client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null){
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast25640_cache.dat");
        }

        //Register the receiver to receive AudioCacheService Broadcast events.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcast.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor) {
        // -1 means no colour was found, so the last colour stays.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Teardown order matters. The adapter is detached from the cache status source before the
     * cache service is unbound and nulled. The audio and cache bind flags are reset when a bind
     * completed or is still pending.
     */
    @Override
    public void onStop() {
        super.onStop();

       // Saves expandable lists on the way out, unless the manager is already saving.
       if (playlistExpandable) {
	        if (!Podcast25640_PlaylistManager.isSaving(this)) {
	        	savePlaylist();
	        }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
   		// A bind that was requested but never connected is unbound too; both flags reset so
   		// onStart binds again.
   		if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
   			audioBindRequested = false;
   		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Called while cacheService is still set, before the unbind below nulls it.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

        if (cacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so later lookups find the views afresh.
        trackTitleView = null;

        progressBar = null;

        stopRefreshAnimation();
    }

	/**
	 * Expandable lists are refreshed when the activity comes back: an EXPANDED stored status
	 * re-expands the list and SAVED reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();   		
   		if (playlistExpandable) {
   			AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast25640_PlaylistManager.getStoredStatus(this);
   			if (status == PlaylistStatus.EXPANDED) {
   				expandPlaylist();
   			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
   		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by requestWriteSettings; if
        // writing is now allowed and a request is pending, the storage check and sound setting
        // continue, otherwise the pending request is dropped.
        if (requestCode == 50) {
            //Returning from the write settings screen.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound type matching the request code for the track stored before the prompt, only
     * when the first result is a grant. The pending pair is cleared afterwards in every case,
     * including a denial or an empty result array from an interrupted prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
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
	
	@Override
  	public void onDestroy() {

        // Stops a running info fetch and drops the service reference as the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        
        audioService = null;

		super.onDestroy();
  	}

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the row position is kept whenever the activity leaves the foreground,
        // for restoreListPosition to use.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * goto_current_track is visible only while the service holds this list and it has a current
     * index; playlistChanged is true when the lists are the same.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean show = false;
            if (playlist != null &&
                audioService != null) {

                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistChanged && currentIndex != -1) {
                    show = true;
                }
            }
            menuItem.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the toolbar, and the refresh item is kept only for expandable
     * lists; a refresh animation requested before the menu existed starts here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareOption) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items handled here return true without the superclass; the shuffle entries only set the mode
     * and leave handled false, so they also go to super.onOptionsItemSelected.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean playlistChanged = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null &&
                    audioService != null) {

                    playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playlistChanged && currentIndex != -1) {
                        // Shares the playlist through the manager's static slot and opens the
                        // episode screen at the current index; CLEAR_TOP reuses an existing
                        // instance of that screen.
                        Intent detailIntent = new Intent(this, Podcast25640_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25640_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(detailIntent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Refresh",
                        "Podcast25640");
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With an active service, the share text is its now-playing text in the
                // listening_to wrapper, skipped when empty or equal to the no_track string, plus
                // the current item's uri. Otherwise it comes from the list's current item, and
                // last of all from the app name.
                if (audioService != null &&
                        audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(current);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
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
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
        }
		
		boolean superHandled = false;
        if (!handled) {
    		superHandled = super.onOptionsItemSelected(item);
        }
		
        return handled || superHandled;
    }

    /**
     * Handle onClick() events for the Activity.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent = null;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                int playerType = 2;
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", playerType);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast25640");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else  if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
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
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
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
        } else if (id == R.id.indicator_shuffle) {
            //Cycle through the different shuffle mode states.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            String modeText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                modeText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeText = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(modeText);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode;
            // a missing list or mode starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative indexes are ignored. The list goes through the manager's static slot before the
     * episode screen starts, after an interstitial shown by AdLoader.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        Intent detailIntent = new Intent(this, Podcast25640_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", listIndex);
        Podcast25640_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, detailIntent));
    }


    /**
     * Receives the results of SetRingtoneService; both the success and error actions are accepted
     * and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)){

            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. State changes redraw the rows,
     * position changes update the seek bar and time label, and errors show their message in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
		}
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, a deletion
     * toasts only when the uri belongs to this list, a loaded cache file of either name starts a
     * new sync pass, and errors with a message toast it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                //Cache status changed for some item(s). Update the list as
                //appropriate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null &&
                        uri.length() > 0) {
                    if (playlist != null &&
                            playlist.indexOfUri(uri) != -1) {
                        //Some item was deleted.
                        Toast.makeText(Podcast25640.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast25640_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null &&
                        errorMessage.length() > 0) {
                    Toast.makeText(Podcast25640.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
		}
    }

    /**
     * Checks cache entries against files on disk and the service's current track, then redraws
     * once on the main thread if anything changed. The cache service is captured when the task is
     * created, so onStop nulling the field does not affect a running pass.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        private final AudioCacheService cacheService = Podcast25640.this.cacheService;

        public CacheSyncTask() {
        }

		@Override
		protected final Object doInBackground(Object... params) {
            boolean needUpdate = false;
            if (playlist != null && cacheService != null) {
                boolean cleanupAllowed = StorageUtils.isExternalStorageAvailable();
                boolean loadingAllowed = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    final boolean isPlaylistPlaying = playlist.isSamePlaylist(serviceList);
                    // The current item comes from the service only when it holds this list;
                    // otherwise rows are compared with AudioItem.empty().
                    final AudioItem currentItem = isPlaylistPlaying? audioService.getCurrentItem(): AudioItem.empty();

                    final int playlistSize = playlist.size();
                    // isCancelled is checked for every item, so onStop's cancel ends the pass
                    // early.
                    for (int listIndex=0; listIndex<playlistSize && !isCancelled(); ++listIndex) {

                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A pinned entry whose file is gone loses its pin. An unpinned
                                // DOWNLOADED entry is pinned when its file exists and reset to
                                // NONE when it does not; for example a deleted file turns
                                // DOWNLOADED into NONE and the row is redrawn.
                                if (cacheItem.pinned) {
                                    //Clear the flag if the file is gone.
                                    boolean fileExists = cleanupAllowed && isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //This item is "downloaded" so its file is expected to be available.
                                    boolean fileExists = cleanupAllowed && isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                //Resume queued downloads.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume when storage is available, except for
                                // live streams and non-remote items.
                                if (loadingAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    //Live streams are never downloaded.
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry left as PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!isPlaylistPlaying ||
                                            !isCurrentItem) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // to match the service; other states leave it unchanged.
                            if (isPlaylistPlaying &&
                                    isCurrentItem) {
                                //Mark the item as PLAYING|STREAMING|PAUSED as appropriate.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    //AudioService not available; only verify the downloaded files.

                    final int playlistSize = playlist.size();
                    // Without the audio service only the file checks run, and any tracked entry
                    // that is not skipped by continue counts as changed.
                    for (int listIndex=0; listIndex<playlistSize && !isCancelled(); ++listIndex) {

                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = cleanupAllowed && isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cleanupAllowed && isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    final AudioCacheService cacheService = Podcast25640.this.cacheService;
                }
            }
            return needUpdate;
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean produced by doInBackground says whether any entry changed; the adapter
			// is redrawn only then.
			boolean needUpdate = (Boolean) result;
            if (isCancelled()) {
				return;
			}
            if (needUpdate &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

}
