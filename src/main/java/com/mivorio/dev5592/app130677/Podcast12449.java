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

/**
 * Acts as its own listener in several roles: View clicks for the transport buttons and indicators,
 * and the item click and context menu callbacks of PlaylistAdapter, which setupAdapter constructs
 * with this activity passed three times. Context menu group ids are action codes and item ids are
 * track indexes, a pairing that onCreateItemContextMenu and onContextItemSelected both rely on.
 */
public class Podcast12449 extends MivorioActivity implements View.OnClickListener,
                PlaylistListener.ItemClickListener,
                PlaylistListener.ContextMenuListener,
                PlaylistAdapter.AdapterClickListener,
                PlaylistAdapter.AdapterContextListener
{
        /** Whether the download options are offered in the track context menu. */
        private static boolean downloadOptionsEnabled = true;

        /**
         * Set from the binder in audioConnection.onServiceConnected and cleared only in onDestroy;
         * it stays null until the first bind completes, so callers test it before use.
         * onServiceDisconnected only lowers serviceBound and keeps this reference.
         */
        private AudioService audioService;
        /**
         * True from onServiceConnected until onServiceDisconnected or onStop; playTrack and
         * onStart skip bindService while it is set.
         */
        private boolean serviceBound = false;
        /**
         * Raised whenever bindService is called for the audio service, so onStart does not issue a
         * second bind while the first is still connecting, and onStop knows the connection is
         * registered and must be unbound even if onServiceConnected never ran.
         */
        private boolean serviceBindRequested = false;
        /**
         * Cache service reference obtained in cacheConnection and set to null in onStop after
         * unbinding; context menu building and playback either fall back to explicit service
         * intents or skip cache-dependent steps while it is null.
         */
        private AudioCacheService cacheService;
        /**
         * True once cacheConnection has connected; when onStart finds it set with a live service
         * it only reselects the cache files instead of binding again.
         */
        private boolean cacheBound;
        /**
         * Marks that onStart has already started and bound the cache service; together with
         * cacheBound it prevents a second start and bind, and tells onStop to unbind.
         */
        private boolean cacheStarted;

        /**
         * Each receiver below is created and registered in onStart only when null, then
         * unregistered and reset to null in onStop, so at most one instance of each is registered
         * during one start-stop cycle.
         */
        private AudioServiceReceiver audioReceiver;
        private AudioCacheServiceReceiver cacheReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private SetRingtoneReceiver ringtoneReceiver;

        /**
         * In-process broadcast manager obtained in onCreate, before onStart registers receivers on
         * it; registering and unregistering must go through this same instance.
         */
        private LocalBroadcastManager broadcastManager;

        /**
         * Most recently started cache reconciliation; a new task is created on each service
         * connection and on each relevant LOADED broadcast, overwriting this field, and onStop
         * cancels only the one referenced here.
         */
        private CacheSyncTask cacheSyncTask;

        /**
         * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next
         * update finds the view again.
         */
        private TextView trackTitleView;

        /** Reference to dialog view. */
        private View trackInfoView;

        /** Scroll position for track info dialog. */
        int trackInfoScrollY;

        /** Title for track info dialog. */
        String trackInfoTitle;

        /** Album for track info dialog. */
        String trackInfoAlbum;

        /** Artist for track info dialog. */
        String trackInfoArtist;

        /** Year for track info dialog. */
        String trackInfoYear;

        /** Shoutcast metadata for track info dialog. */
        String trackInfoShoutcast;

        /** Description for track info dialog. */
        String trackInfoDescription;

        /** Reference to item while its info is being retrieved. */
        AudioItem pendingItem;

        /** Reference to background task when getting track info. */
        TrackInfoTask infoTask;

        /** Last URI flagged as bad, to skip repeated queries.
         *  Volatile in case background threads want to access.
         */
        volatile String lastBadHtml;

        /**
         * Stays -1 until onCreate fills it from AppUtils.getAccentColor; the value is later passed
         * to AppUtils.getAppName when share text falls back to the app name.
         */
        int themeIndex = -1;
        /**
         * Whether the track types and files resources describe a playlist that needs expanding, as
         * computed by Playlist.isExpandable; it decides whether onStop saves the playlist and
         * whether onRestart reloads or re-expands it, and it is saved across recreation.
         */
        private boolean playlistExpandable;
        /**
         * Request to start track 0 once both the playlist and the audio service are available;
         * onCreate resets it to false and both auto-play sites clear it after one attempt.
         */
        private boolean autoPlayPending;
        /**
         * True from onRetainCustomNonConfigurationInstance until the next onPause.
         */
        private boolean retainingInstance;

        /**
         * Track list found in onCreate; several handlers call getAdapter on it without a null
         * test, so they assume onCreate has already run.
         */
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;

        /**
         * Options-menu refresh item whose action view is expanded to show loading; null before the
         * menu is created and whenever needRefresh caused the item to be removed.
         */
        private MenuItem refreshItem;

        /**
         * Records a spinner request made while refreshItem was null; onCreateOptionsMenu honours
         * it once the item exists, and it is saved so a recreated activity resumes the spinner.
         */
        private boolean startProgressPending;
        /**
         * Whether the options menu keeps the refresh item; set when the playlist is expandable and
         * persisted with the instance state.
         */
        private boolean needRefresh;
        /**
         * True while the track info dialog should be visible; the dialog's OK and cancel handlers
         * lower it, and onCreate and onPrepareDialog read it to decide whether to fill the dialog
         * after recreation.
         */
        boolean trackInfoShowing;
        /**
         * Playlist shown by the adapter; it may be swapped for the audio service's instance on
         * connection or for the playlist manager's instance when a load or expansion finishes, so
         * other code should read this field each time rather than keep a copy.
         */
        private Playlist playlist;

        private CacheStatusSource cacheLoadTask;
        /**
         * Seek bar updated by progressTask and by POSITION_CHANGED broadcasts; both skip their
         * work while it is null, and onStop resets it.
         */
        private SeekBar seekBar;
        /**
         * Elapsed-time label looked up lazily by the progress updates and toggled by blinkTask.
         */
        private TextView currentTimeView;

        /**
         * Latest toolbar swatch colour; a -1 from onToolbarSwatchReady is ignored so the previous
         * colour is kept.
         */
        private int toolbarColor;

        /**
         * Ringtone type of a pending set-sound request, 1 for ringtone, 2 for notification and 3
         * for alarm, or -1 when none is pending; the same number doubles as the runtime permission
         * request code so onRequestPermissionsResult can tell the types apart.
         */
        private int permissionRequestCode = -1;
        /**
         * Track index waiting for the permission chain to finish, or -1; it is set together with
         * permissionRequestCode and reset with it on every denial, cancel or completion.
         */
        private int permissionPendingTrack = -1;
        /**
         * Default play mode read from PodcastPreferences in each onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * Single Toast shared by shuffle and repeat feedback, so a new message replaces the text
         * of the toast on screen instead of queueing another one.
         */
        private Toast toast = null;
        private int unsetPosition = -536870913;
        private int unsetDuration = -536870913;

        /**
         * Each of these three flags gates its own set-sound group in onContextItemSelected; while
         * a flag is false the selection is accepted but nothing happens.
         */
        private boolean ringtoneAllowed = false;
        private boolean notificationSoundAllowed = false;
        private boolean alarmSoundAllowed = false;
        /**
         * Controls both adding the Share entry to the track context menu and acting on it.
         */
        private boolean shareEnabled = true;

        /**
         * When true the toolbar share item is forced to always show as an action; when false it is
         * removed from the menu.
         */
        private boolean shareMenuVisible = true;

        // Blink mode.
        private boolean blinkVisible = false;
        /**
         * Created on the UI thread together with the activity, so Runnables posted to it from task
         * callbacks run on the main thread, where dialogs may be shown and removed.
         */
        private final Handler handler = new Handler();

        // View rotation tracking.
        private int lastRotation = -1;

        // Currently displayed status message.
        private String statusText;

        // Track pending auto-play.
        private int autoPlayTrack = -1;

        /**
         * Wraps createPlayIntent in a PendingIntent for the AudioService. Android treats
         * PendingIntents with the same request code and an equal intent (extras are not compared)
         * as one, so callers pass a fresh code from RequestCodes.next to keep one track's pending
         * play from replacing another's. With flags 0 an existing match would be returned with its
         * original extras.
         */
        static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int idx, String title, int requestCode)
        {
                PendingIntent result;

                Intent intent = createPlayIntent(context, playlist, idx, title);
                result = PendingIntent.getService(context, requestCode, intent, 0);
                return result;
        }

        /**
         * Builds the explicit PLAY request handed to the cache service for download-and-play:
         * track index, player type 2, the playlist id when there is a playlist, the manager's
         * package prefix, an optional title, and a nested PendingIntent asking the playlist
         * manager to load the saved playlist file. Example: a null playlist, index 4 and an empty
         * title give an intent with index 4 and neither a playlist id nor a TITLE extra.
         */
        private static Intent createPlayIntent(Context context, Playlist playlist, int idx, String title)
        {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", idx);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                // A null playlist leaves out the id extra instead of failing.
                if(playlist != null)
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);

                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast12449_PlaylistManager.getPackagePrefix());

                // Empty and null titles are both omitted, so the service sees no TITLE extra
                // rather than a blank one.
                if((title != null) && (title.isEmpty() == false))
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);

                // The nested load request names the same playlist file that loadPlaylist and
                // savePlaylist use, and gets its own fresh request code so it is not merged with
                // other pending service intents.
                Intent managerIntent = Podcast12449_PlaylistManager.createLoadIntent(context, "Podcast12449_playlist.json");
                PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), managerIntent, 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                return(intent);
        }

        /**
         * Builds the share text for one track: the title, an optional parenthesised group of
         * artist, album and a locale-formatted date, then the URI, all inside the listening_to
         * string. Example: title Episode 5, artist Host, album Show, no date and URI u give
         * Episode 5 (Host, Show) u. With no title only the URI is used, and with neither an empty
         * string is formatted, so a string is returned on every path.
         */
        private String buildTrackLabel(AudioItem item)
        {
                String result = "";

                if(item != null)
                {
                        String title = item.title;

                        if((title != null) && (title.length() > 0))
                        {
                                String artist = item.artist;
                                String album = item.album;
                                String year = item.date;

                                // An empty string counts as missing, the same as null, for each of
                                // the three parts.
                                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                                boolean hasAlbum = ((album != null) && (album.length() > 0));
                                boolean hasYear = ((year != null) && (year.length() > 0));

                                // Album information available?
                                if(hasArtist || hasAlbum || hasYear)
                                {
                                        // Format as "<title> (artist, album, year)".
                                        title += " (";

                                        // When an artist is present, album and date follow it
                                        // after commas; otherwise the first present part opens the
                                        // group without a leading comma.
                                        if(hasArtist)
                                        {
                                                title += artist;

                                                if(hasAlbum)
                                                        title += ", " + album;

                                                if(hasYear)
                                                {
                                                        // The stored date text is parsed by DateParser and
                                                        // rendered as an abbreviated date in the device
                                                        // locale, without the time of day.
                                                        Date dateTime = DateParser.parse(year);
                                                        title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                                }
                                        }
                                        else if(hasAlbum)
                                        {
                                                title += album;

                                                if(hasYear)
                                                {
                                                        Date dateTime = DateParser.parse(year);
                                                        title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                                }
                                        }
                                        else
                                        {
                                                // Reached only when the date is the sole extra part,
                                                // so hasYear is true here and the group holds just
                                                // the formatted date.
                                                Date dateTime = DateParser.parse(year);
                                                title += DateUtils.formatDateTime(this, dateTime.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        }

                                        title += ")";
                                }

                                // Title is non-empty at this point, so a single space separates
                                // the label from the URI.
                                if(title.length() > 0)
                                        title += " ";

                                title += item.uri;

                                result = title;
                        }
                        else
                        {
                                // Without a title the label falls back to the URI alone, and to
                                // the empty string when the URI is also missing or empty.
                                String uri = item.uri;

                                if((uri != null) && (uri.length() > 0))
                                        result = item.uri;
                        }
                }

                // Every path, including an empty label, is wrapped in the listening_to format
                // string.
                return(getString(R.string.listening_to, result));
        }

        /**
         * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted before
         * calling setAsRingtone. The type (1, 2 or 3) and track are stored first because the grant
         * may arrive later in onRequestPermissionsResult, which receives the type back as the
         * request code. When the system says a rationale should be shown, a dialog explains the
         * need first and only its OK button issues the request; declining or cancelling clears the
         * pending fields.
         */
        private void requestRingtoneChange(
                final int ringtoneType,
                final int trackIdx)
        {
                final String RING_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                this.permissionRequestCode = ringtoneType;
                this.permissionPendingTrack = trackIdx;

                // A permission that is already granted skips to the else branch and applies the
                // sound at once.
                if(ContextCompat.checkSelfPermission(this, RING_PERMISSION) != PackageManager.PERMISSION_GRANTED)
                {
                        // No rationale needed: the request goes out directly, and the answer
                        // arrives in onRequestPermissionsResult with requestCode equal to the
                        // ringtone type.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this, RING_PERMISSION) == false)
                                ActivityCompat.requestPermissions(this, new String[] { RING_PERMISSION }, this.permissionRequestCode);
                        else
                        {
                                showPermissionDialog(
                                        getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener()
                                        {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                        // The same listener is installed on OK and Cancel,
                                                        // so the button id in which decides; any button
                                                        // other than OK abandons the request.
                                                        switch(which)
                                                        {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                        // The stored type is used as the request code so the
                                                                        // result maps back to the right sound type.
                                                                        ActivityCompat.requestPermissions(Podcast12449.this, new String[] { RING_PERMISSION }, Podcast12449.this.permissionRequestCode);
                                                                        break;
                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                        Podcast12449.this.permissionRequestCode = -1;
                                                                        Podcast12449.this.permissionPendingTrack = -1;
                                                                        break;
                                                                default:
                                                                        Podcast12449.this.permissionRequestCode = -1;
                                                                        Podcast12449.this.permissionPendingTrack = -1;
                                                                        break;
                                                        }
                                                }
                                        },
                                        new DialogInterface.OnCancelListener()
                                        {
                                                // A back press or a touch outside the dialog also
                                                // abandons the request.
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                        Podcast12449.this.permissionRequestCode = -1;
                                                        Podcast12449.this.permissionPendingTrack = -1;
                                                }
                                        });
                        }
                }
                else
                {
                        // Permission granted - change ringtone.
                        switch(ringtoneType)
                        {
                                // Maps the 1 to 3 codes to RingtoneManager types; any other code
                                // sets nothing but still clears the pending state below.
                                case 1:
                                        setAsRingtone(trackIdx, RingtoneManager.TYPE_RINGTONE);
                                        break;
                                case 2:
                                        setAsRingtone(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
                                        break;
                                case 3:
                                        setAsRingtone(trackIdx, RingtoneManager.TYPE_ALARM);
                                        break;
                        }

                        // Clearing here ends the chain, so a later permission or settings result
                        // does not replay this request.
                        this.permissionRequestCode = -1;
                        this.permissionPendingTrack = -1;
                }
        }

        /**
         * Asks the playlist manager service to load the saved playlist file, passing an age limit
         * in milliseconds: onCreate passes 86,400,000 (one day) normally and 0 while the info
         * dialog is being restored, and onRestart passes one day. The outcome comes back as a
         * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver,
         * where not-loaded triggers expandPlaylist.
         */
        private void loadPlaylist(long maxAge)
        {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.LOAD", null, this, Podcast12449_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12449_playlist.json");
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
        }

        /**
         * Final step of a track info lookup, given the item and either the retrieved stream data
         * or DownloadResult.empty(). The task and pending item are cleared at once so a later
         * cancel of the progress dialog no longer touches them, and the dialog work is posted to
         * the handler so it runs on the main thread after the current callback returns.
         */
        void showTrackInfo(final AudioItem item, final DownloadResult result)
        {
                infoTask = null;
                pendingItem = null;

                if(handler != null)
                {
                        handler.post(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        // Force dialog to be removed in case we jump the gun.
                                        removeDialog(DIALOG_PROGRESS);

                                        // Format proper information.
                                        String shoutcast = "";

                                        // The empty result is compared by identity, so only a real
                                        // lookup result adds stream details; artist, album and
                                        // year are blanked on this path, which hides those rows in
                                        // onPrepareDialog.
                                        if((result != null) && (result != DownloadResult.empty()))
                                        {
                                                // The platform line separator is used for every line
                                                // break in the title and statistics text.
                                                String eol = System.getProperty("line.separator");
                                                String title = result.getSongTitle();

                                                // A non-empty song title is placed under the track
                                                // title after a blank line; for example track Radio
                                                // and song Tune give Radio, two line breaks, then
                                                // Tune.
                                                if(title.length() > 0)
                                                        Podcast12449.this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                                                else
                                                        Podcast12449.this.trackInfoTitle = item.title;

                                                // Five lines of stream statistics: online when
                                                // status is non-zero and offline when it is zero,
                                                // then current and unique listeners, peak listeners,
                                                // maximum listeners and bitrate, each from its own
                                                // format string.
                                                shoutcast = getString(((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol +
                                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                                        getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                                        getString(R.string.metadata_bitrate, result.bitrate);
                                        }
                                        else
                                                trackInfoTitle = item.title;

                                        Podcast12449.this.trackInfoShoutcast = shoutcast;
                                        Podcast12449.this.trackInfoArtist = "";
                                        Podcast12449.this.trackInfoAlbum = "";
                                        Podcast12449.this.trackInfoYear = "";
                                        Podcast12449.this.trackInfoDescription = item.description;
                                        // A fresh lookup starts the dialog at the top; only
                                        // recreation restores a saved scroll offset.
                                        Podcast12449.this.trackInfoScrollY = 0;
                                        Podcast12449.this.trackInfoShowing = true;

                                        // showDialog creates the managed dialog once and calls
                                        // onPrepareDialog on every show, which copies these fields
                                        // into the view.
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNewHtml(item.uri);
                                }
                        });
                }
        }

        /**
         * Builds a two-button prompt for the permission steps. One click listener serves both
         * buttons and must switch on the button id, while the cancel listener covers back presses
         * and taps outside, so every way of closing the prompt reaches one of the two callbacks.
         */
        private void showPermissionDialog(
                String prompt,
                DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener)
        {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alert = builder.setMessage(prompt)
                                 .setPositiveButton(android.R.string.ok, listener)
                                 .setNegativeButton(android.R.string.cancel, listener)
                                 .setOnCancelListener(cancelListener)
                                 .create();
                alert.show();
        }

        /**
         * Returns false for a null URI or one equal to lastBadHtml, so callers skip a network
         * lookup for a stream already flagged; any other URI counts as new.
         */
        private boolean isNewHtml(String uri)
        {
                boolean result = (uri != null);

                if(result)
                        result = !uri.equals(this.lastBadHtml);

                return(result);
        }

        /**
         * First step of setting a sound when the app cannot yet modify system settings, which
         * applies from API 23 on. The type and track are stored, then a prompt offers to open the
         * system screen for this package's write-settings access with request code 50;
         * onActivityResult checks the access again and, if it is now granted, continues with
         * requestRingtoneChange. Declining or cancelling clears the stored request.
         */
        private void requestWriteSettingsPermission(
                final int ringtoneType,
                final int trackIdx)
        {
                this.permissionRequestCode = ringtoneType;
                this.permissionPendingTrack = trackIdx;

                showPermissionDialog(
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        switch(which)
                                        {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI
                                                        // opens the toggle for this one app rather than the
                                                        // general settings list.
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                                        startActivityForResult(intent, 50);
                                                        break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                        Podcast12449.this.permissionRequestCode = -1;
                                                        Podcast12449.this.permissionPendingTrack = -1;
                                                        break;
                                                default:
                                                        Podcast12449.this.permissionRequestCode = -1;
                                                        Podcast12449.this.permissionPendingTrack = -1;
                                                        break;
                                        }
                                }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                        Podcast12449.this.permissionRequestCode = -1;
                                        Podcast12449.this.permissionPendingTrack = -1;
                                }
                        });
        }

        /**
         * Applies a repeat mode everywhere it is kept: the bound audio service, the current
         * playlist and the REPEAT_MODE entry of a private preferences file, stored as the enum
         * name. A toast confirms the change only when a non-empty message is given; the options
         * menu passes null, while the repeat button passes text.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String message)
        {
                if(this.audioService != null)
                        this.audioService.setRepeatMode(mode);

                if(this.playlist != null)
                        this.playlist.repeatMode = mode;

                SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);

                if (prefs != null)
                {
                        SharedPreferences.Editor editor = prefs.edit();

                        if (editor != null) {
                                editor.putString("REPEAT_MODE", mode.name());
                                // commit writes synchronously on the calling thread, and its
                                // result is not checked.
                                editor.commit();
                        }
                }

                // Show confirmation.
                if((message != null) && (message.length() > 0))
                {
                        if((message != null) && (message.length() > 0))
                        {
                                // The shared Toast is created on first use and afterwards only has
                                // its text replaced.
                                if(this.toast == null)
                                        this.toast = Toast.makeText(Podcast12449.this, "", Toast.LENGTH_SHORT);

                                if(this.toast != null)
                                {
                                        toast.setText(message);
                                        toast.show();
                                }
                        }
                }
        }

        /** Hands the given playlist to the audio service, keeping the service's current track and state. */
        private void syncServicePlaylist(Playlist newPlaylist)
        {
                // Acts only when a service is bound and a new playlist is given. If the service
                // holds the same playlist as the new one but not the activity's instance, the
                // current position is carried over: the service index is kept while it still
                // points at the service's current item, otherwise that item is searched in the new
                // list by identity and then by URI. Example: service index 3 now holds a different
                // item after a refresh, and the current item sits at 5 in the new list, so index 5
                // is set.
                if((this.audioService != null) && (newPlaylist != null))
                {
                        Playlist servicePlaylist = this.audioService.getPlaylist();

                        if(servicePlaylist != null)
                        {
                                Playlist.ensureInitialized();

                                // A service playlist that matches the activity's instance needs no
                                // index transfer, and one that is a different playlist aborts the
                                // whole hand-over, leaving the service untouched.
                                if(!servicePlaylist.matches(this.playlist))
                                {
                                        if(!servicePlaylist.isSamePlaylist(newPlaylist))
                                                return;

                                        int idx = servicePlaylist.getCurrentIndex();

                                        if((idx == -1) || !AudioItem.areSame(servicePlaylist.getItem(idx), this.audioService.getCurrentItem()))
                                        {
                                                AudioItem current = this.audioService.getCurrentItem();

                                                if(current != null)
                                                {
                                                        idx = newPlaylist.indexOf(current);

                                                        if(idx == -1)
                                                                idx = newPlaylist.indexOfUri(current.uri);
                                                }
                                                else
                                                        idx = -1;
                                        }

                                        // An index of -1 or out of range leaves the new playlist's
                                        // own current index unchanged.
                                        if(newPlaylist.isValidIndex(idx))
                                                newPlaylist.setCurrentIndex(idx);
                                }

                                // Playback state is copied whenever the service has a playlist, so
                                // row rendering reflects what the service is doing.
                                newPlaylist.playbackState = this.audioService.getPlaybackState();
                        }

                        // Also reached when the service had no playlist at all, in which case the
                        // new one is handed over without index or state transfer.
                        this.audioService.setPlaylist(newPlaylist);
                        this.audioService.playerType = 2;
                }
        }

        /**
         * True only when both references exist and the service's playlist is the same playlist as
         * the activity's; the transport buttons and AudioServiceReceiver use it to decide whether
         * service commands and broadcasts concern this screen.
         */
        private boolean isPlayingCurrentPlaylist()
        {
                boolean result = false;

                if((this.audioService != null) && (this.playlist != null))
                        result = playlist.isSamePlaylist(this.audioService.getPlaylist());

                return(result);
        }

        /**
         * Status text is stored before the view lookup so onSaveInstanceState keeps it even when
         * the title view is not in the layout.
         */
        private void setTrackTitle(String title)
        {
                // Remember current text.
                this.statusText = title;

                if(this.trackTitleView == null)
                        this.trackTitleView = (TextView) findViewById(R.id.track_title);

                if(this.trackTitleView != null)
                        this.trackTitleView.setText(statusText);
        }

        /**
         * Starts playback of one track through the audio service. The playlist's current index is
         * updated first, even if nothing plays. The item comes from the adapter, so recyclerView
         * must be set; nothing is sent when the adapter has no item at that index or no service is
         * bound. Otherwise the playlist is handed over, a PLAY intent with the track index and,
         * when the cache service knows a saved offset, a SEEK_TO extra is started, and the service
         * is bound if it is not yet.
         */
        private void playTrack(int index)
        {
                // Remember current track.
                if(this.playlist != null)
                        playlist.setCurrentIndex(index);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                AudioItem item  = (adapter != null)
                        ? adapter.getItem(index)
                        : null;

                if((item != null) && (this.audioService != null))
                {
                        // Hand the current playlist to the Audio Service.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);

                        // The action string and class come from the bound service instance, so the
                        // intent targets whichever service class is bound.
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

                        if(this.cacheService != null)
                        {
                                // Resume from the saved offset if there is one.
                                int ofs = this.cacheService.getProgress(item.uri);

                                // Any offset of zero or more is forwarded, including 0; negative
                                // values send no SEEK_TO extra.
                                if(ofs >= 0)
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", ofs);
                        }

                        // startService delivers the play command as a started request, and a
                        // started service keeps running after its bindings are released in onStop.
                        startService(intent);

                        this.trackTitleView = null;

                        // Ensure service is bound to this activity so we can interact with it.
                        if(this.serviceBound != true)
                        {
                                // The flag is set before binding so a following onStart does not
                                // bind a second time.
                                this.serviceBindRequested = true;
                                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                        }
                }
        }

        /**
         * Third step of setting a sound, run once both permissions are in place. It needs mounted
         * external storage, a playlist, a valid track index and a non-live item; ringtones
         * additionally need hasTelephony, while notification and alarm sounds do not. The work is
         * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
         * type, and each failure case shows its own long toast instead.
         */
        private void setAsRingtone(int trackIndex, final int ringtoneType)
        {
                if(isExternalStorageMounted() == true)
                {
                        Playlist listPlaylist = this.playlist;

                        if(listPlaylist != null)
                        {
                                AudioItem item = null;

                                if(listPlaylist.isValidIndex(trackIndex))
                                        item = listPlaylist.getItem(trackIndex);

                                if(item != null)
                                {
                                        // Live streams can't be saved.
                                        if(item.type.isLiveStream())
                                        {
                                                Toast.makeText(
                                                        Podcast12449.this,
                                                        getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                                        Toast.LENGTH_LONG).show();
                                        }
                                        else if((hasTelephony() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                                        {
                                                // Ring tone won't work for devices without telephony.
                                                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                                                setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                                                setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", listPlaylist.folder);
                                                setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                                                startService(setRingtoneIntent);
                                        }
                                        else
                                                Toast.makeText(Podcast12449.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                        Toast.makeText(Podcast12449.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                        }
                        else
                        {
                                Toast.makeText(Podcast12449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                }
                else
                        Toast.makeText(Podcast12449.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

        /**
         * Maps a RingtoneManager type to its display label; any other value throws
         * IllegalArgumentException, so callers must pass one of the three RingtoneManager
         * constants.
         */
        private String getRingtoneLabel(int ringtoneType)
        {
                int ringtoneId = 0;

                switch(ringtoneType)
                {
                        case RingtoneManager.TYPE_ALARM:
                                ringtoneId = R.string.alarm_sound;
                                break;
                        case RingtoneManager.TYPE_NOTIFICATION:
                                ringtoneId = R.string.notification_sound;
                                break;
                        case RingtoneManager.TYPE_RINGTONE:
                                ringtoneId = R.string.ringtone;
                                break;
                        default:
                                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }

                return(getString(ringtoneId));
        }

        /**
         * Returns podcast_event, the lower-cased category joined with _event.
         */
        private static String getEventPrefix()
        {
                return("Podcast".toLowerCase() + "_event");
        }

        /**
         * Asks the playlist manager service to rebuild the playlist from the track resource arrays
         * and save it afterwards. A Playlist shell is built with the playlist name, a manual
         * source, the current shuffle order, repeat OFF and the episode activity class, and is
         * registered as the manager's current playlist before the EXPAND intent is sent. The
         * spinner starts now and is hidden by the PLAYLIST_EXPANDED broadcast or an
         * ERROR_EXPANDING error.
         */
        private void expandPlaylist()
        {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12449_PlaylistManager.class);
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Podcast12449/podcast_playlist_2";
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12449_Episode";

                // Repeat is reset to OFF for an expanded playlist, while the shuffle order is kept
                // from getPlaybackOrder.
                Playlist playlist = expander.build();

                Podcast12449_PlaylistManager.setCurrentPlaylist(playlist);
                // Resource ids for files, titles, descriptions and types are passed, the same four
                // arrays onCreate uses to build a static playlist.
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12449_track_files);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12449_track_titles);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12449_track_descriptions);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12449_track_types);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12449_playlist.json");
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                startRefreshSpinner();
        }

        /**
         * Installs or refreshes the adapter for the current playlist, then restores the saved
         * scroll position and runs any pending auto-play. The first call constructs
         * PlaylistAdapter with this activity as its three listeners, the playlist, the cache
         * service (possibly still null) and the row layout; later calls push the current playlist
         * and, if bound, the cache service into the existing adapter. Auto-play runs here only
         * when the audio service is already bound; otherwise audioConnection applies the same rule
         * on connection.
         */
        private void setupAdapter()
        {
                if(this.recyclerView == null)
                        return;

                // A missing adapter means this is the first install for this RecyclerView.
                if(this.recyclerView.getAdapter() == null)
                {
                        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                        this.playlist, this.cacheService, R.layout.podcast_list_row_podcast12449));
                }
                else // Set existing one.
                {
                        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                                // Make sure is current in case playlist replaced.
                                adapter.setPlaylist(this.playlist);

                                // If we have access to the cache service, make sure adapter knows about this.
                                if(this.cacheService != null)
                                        adapter.setCacheStatusSource(this.cacheService);
                        }
                }

                // Restoring after every install keeps the list at the saved row when a new
                // playlist replaces the old one.
                restoreListPosition();

                // Check if a track is pending auto-play.
                if((this.playlist != null) && (this.audioService != null))
                {
                        // An explicit track from the launch intent takes priority over
                        // autoPlayPending, which only plays track 0.
                        if(this.autoPlayTrack >= 0)
                        {
                                boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                boolean stopped = this.audioService.isStopped();

                                // Playback starts only when the service is stopped, or paused on
                                // another playlist; a service playing anything, or paused on this
                                // playlist, is left alone. The request is dropped afterwards
                                // either way, so it is tried once.
                                if((stopped == true) || ((this.audioService.isPaused() == true) && (playingThisList == false)))
                                        playTrack(this.autoPlayTrack);

                                this.autoPlayTrack = -1;
                                this.autoPlayPending = false;
                        }
                        else if(this.autoPlayPending == true)
                        {
                                boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                boolean stopped = this.audioService.isStopped();

                                if((stopped == true) || ((this.audioService.isPaused() == true) && (playingThisList == false)))
                                        playTrack(0);

                                this.autoPlayPending = false;
                        }
                }
        }

        /**
         * Picks the shuffle order from the playlist, then the audio service, then SEQUENTIAL.
         * order starts null, so the fallback chain runs on every call.
         */
        private Playlist.ShuffleMode getPlaybackOrder()
        {
                Playlist.ShuffleMode order = null;

                if(order == null)
                {
                        if(this.playlist != null)
                                order = this.playlist.shuffleMode;
                        else if(this.audioService != null)
                                order = this.audioService.getShuffleMode();
                        else
                                order = Playlist.ShuffleMode.SEQUENTIAL;
                }

                return(order);
        }

        /**
         * Scrolls to the row saved under listIndex in this activity's own preferences file,
         * defaulting to the top (0) when nothing was saved.
         */
        private void restoreListPosition()
        {
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                if(prefs != null)
                {
                        int idx = prefs.getInt("listIndex", 0);

                        if(this.layoutManager != null)
                                this.layoutManager.scrollToPosition(idx);
                }
        }

        /**
         * Saves the first fully visible row under listIndex, with -1 (no fully visible row, for
         * example an empty list) stored as 0, plus the playlist's playback state name and current
         * index; onPause and the refresh action call it before the list can change.
         */
        private void saveListState()
        {
                if(this.layoutManager != null)
                {
                        int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();

                        if(idx == -1)
                                idx = 0;

                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                        if(prefs != null)
                        {
                                SharedPreferences.Editor editor = prefs.edit();

                                if(editor != null)
                                {
                                        editor.putInt("listIndex", idx);

                                        if(this.playlist != null)
                                        {
                                                editor.putString("playerState", this.playlist.playbackState.name());
                                                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                                        }

                                        // commit writes synchronously, so the values are stored
                                        // before the pause or refresh continues.
                                        editor.commit();
                                }
                        }
                }
        }

        /**
         * Refreshes the seek bar and elapsed time from the audio service and reschedules itself
         * every 1000 ms through the seek bar's message queue, but only while the service reports
         * playing; once playback stops the chain ends and must be posted again to restart. A
         * position of -1 is written to the bar as is and the label shows 0:00.
         */
        private Runnable progressTask = new Runnable()
        {
                @Override
                public void run()
                {
                        if((audioService != null) && (seekBar != null))
                        {
                                int seekPosition = audioService.getPosition();

                                if (seekPosition != -1)
                                {
                                        seekBar.setProgress(seekPosition);

                                        if (currentTimeView == null)
                                                currentTimeView = (TextView) findViewById(R.id.time_current);

                                        if (currentTimeView != null)
                                        {
                                                // TimeFormatter turns the millisecond position into
                                                // the label text.
                                                String progressText = TimeFormatter.formatMillis(seekPosition);
                                                currentTimeView.setText(progressText);
                                        }
                                }
                                else
                                {
                                        seekBar.setProgress(seekPosition);

                                        if (currentTimeView == null)
                                                currentTimeView = (TextView) findViewById(R.id.time_current);

                                        if (currentTimeView != null)
                                                currentTimeView.setText("0:00");
                                }

                                // Posting on the seek bar keeps each run on the UI thread; when
                                // onStop clears seekBar, the next run does nothing and the chain
                                // ends.
                                if (audioService.isPlaying() == true)
                                        seekBar.postDelayed(progressTask, 1000);
                        }
                }
        };

        /**
         * Before API 23 (M) write-settings access comes with installation, so the answer is true;
         * from M on Settings.System.canWrite reports the user's per-app choice.
         */
        private boolean canWriteSettings()
        {
                boolean result = true;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        result = Settings.System.canWrite(this);

                return(result);
        }

        /**
         * Decides whether a ringtone can be used. A null TelephonyManager gives true; otherwise
         * the result is false only for PHONE_TYPE_NONE, the value reported by a device without a
         * phone radio.
         */
        private boolean hasTelephony()
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean hasTelephony = (manager == null);

            if(hasTelephony == false)
            {
                int phoneType = manager.getPhoneType();
                hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
            }

            return(hasTelephony);
        }

        /**
         * Only MEDIA_MOUNTED counts; a read-only mount, a missing card or storage shared over USB
         * all return false.
         */
        private static boolean isExternalStorageMounted()
        {
                boolean result;

                String state = Environment.getExternalStorageState();
                result = Environment.MEDIA_MOUNTED.equals(state);

                return(result);
        }

        /**
         * Shows loading by expanding the refresh item's action view; before the options menu
         * exists it only records the request, which onCreateOptionsMenu picks up.
         */
        private void startRefreshSpinner()
        {
                if(refreshItem != null)
                {
                        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                        this.startProgressPending = false;
                }
                else
                        this.startProgressPending = true;
        }

        /**
         * Collapses the action view when present and always drops any pending start, so a later
         * menu creation does not show a stale spinner.
         */
        private void hideRefreshSpinner()
        {
                // Hide spinner.
                if(refreshItem != null)
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

                this.startProgressPending = false;
        }

        /**
         * Registers the current playlist with the manager, then asks it to save to the shared
         * playlist file; completion arrives as PLAYLIST_SAVED, which PlaylistManagerReceiver
         * accepts without further action.
         */
        private void savePlaylist()
        {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.SAVE", null, this, Podcast12449_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12449_playlist.json");
                Podcast12449_PlaylistManager.setCurrentPlaylist(this.playlist);
                startService(intent);
        }

        /** {@inheritDoc}. */
        @Override
        protected void setContentView()
        {
                setContentView(R.layout.audio_main);
        }

        /** {@inheritDoc}. */
        @Override
        protected boolean getHandleCustomWindowColor()
        {
                return(false);
        }

        /** {@inheritDoc}. */
        @Override
        protected boolean isDetailActivity()
        {
                return(false);
        }

        /** {@inheritDoc}. */
        @Override
        protected boolean isToolbarEnabled()
        {
                return(true);
        }

        /** Listener for background color change. */
        @Override
        protected void onToolbarSwatchReady(int color, int hue)
        {
                if(color != -1)
                        this.toolbarColor = color;
        }

        /** {@inheritDoc}. */
        @Override
        protected void onUserLeaveHint()
        {
        }

        @Override
        protected boolean isParentReachable()
        {
                boolean result = activityHelper.isReachable(this, "material");

                return(result);
        }

        /**
         * Static, so one checker instance is shared by every instance of this activity.
         */
        private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

        @Override
        public String[] getParentClassNamesArray()
        {
                return(getResources().getStringArray(R.array.activity_000_classes));
        }

        /** {@inheritDoc}. */
        @Override
        protected String getActivityTypeForAnalytics()
        {
                // Category label reported for analytics; the direct Analytics.trackEvent calls in
                // this class pass the same literal.
                return("Podcast");
        }

        /** {@inheritDoc}. */
        @Override
        protected String getActivityTitleForAnalytics()
        {
                return(getString(R.string.Podcast12449_activity_title));
        }

        /** {@inheritDoc}. */
        @Override
        public void onItemClick(int index)
        {
                // Negative indexes are ignored. The episode screen is launched with TRACK_INDEX
                // and FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing episode
                // activity in the task instead of stacking another copy on top. The playlist is
                // registered with the manager first, and the launch is handed to
                // AdLoader.showInterstitial as an ActivityLaunchAction instead of calling
                // startActivity directly.
                if(index >= 0)
                {
                        Intent intent = new Intent(this, Podcast12449_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // Make sure the Playlist Manager knows the current playlist.
                        Podcast12449_PlaylistManager.setCurrentPlaylist(this.playlist);
                        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
                }
        }

        /** {@inheritDoc}. */
        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int idx)
        {
                // Builds the long-press menu for one row, with group ids as actions and the row
                // index as item id. Remote items that are neither local files nor downloaded get
                // cache actions chosen by their cache state plus playback controls; all other
                // items get play, pause, stop, rewind and delete based on the playlist's own
                // playback state. Without a bound cache service neither set is offered, and Share
                // is added whenever sharing is enabled. Example: a remote QUEUED item offers
                // Stream and, if it has saved progress, Rewind, but no download entries.
                if(this.playlist != null)
                {
                        if(this.playlist.isValidIndex(idx))
                        {
                                AudioItem item = this.playlist.getItem(idx);

                                // Falls back to a generic header title when the slot holds no
                                // item.
                                if(item != null)
                                        menu.setHeaderTitle(item.title);
                                else
                                        menu.setHeaderTitle(R.string.audio_context_menu_title);

                                if(this.cacheService != null)
                                {
                                        // Remote, not a local file and not yet downloaded selects
                                        // the download and stream branch; a downloaded remote item
                                        // is treated like a local one.
                                        if((item != null) && item.isRemote() && !item.isLocalFile() && !this.cacheService.isDownloaded(item.uri))
                                        {
                                                // Add "Download and play" option if enabled.
                                                if (downloadOptionsEnabled)
                                                {
                                                        // Download entries appear only when the cache has
                                                        // not already queued, started, finished or begun
                                                        // playing this URI; any other state, including none,
                                                        // enables them.
                                                        boolean enable = true;
                                                        String uri = item.uri;

                                                        if (this.cacheService != null)
                                                        {
                                                                CacheItem.CacheState currentState = this.cacheService.getState(uri);

                                                                // Cannot queue, already queued or downloading.
                                                                if ((currentState == CacheItem.CacheState.QUEUED) ||
                                                                        (currentState == CacheItem.CacheState.DOWNLOADING) ||
                                                                        (currentState == CacheItem.CacheState.DOWNLOADED) ||
                                                                        (currentState == CacheItem.CacheState.PLAYING))
                                                                        enable = false;
                                                        }

                                                        if (enable == true)
                                                        {
                                                                // Cannot stream while downloading.
                                                                CacheItem.CacheState state = this.cacheService.getState(item.uri);

                                                                // While the URI is streaming, Download and play is
                                                                // withheld but plain Download is still offered.
                                                                if (state != CacheItem.CacheState.STREAMING)
                                                                        menu.add(MENU_DOWNLOAD_AND_PLAY, idx, 0, R.string.audio_context_menu_download_and_play);

                                                                menu.add(MENU_DOWNLOAD, idx, 0, R.string.audio_context_menu_download);
                                                        }
                                                }

                                                String cancelUri = item.uri;
                                                // Cancel is offered only during an active download.
                                                boolean downloading = false;

                                                if (this.cacheService != null)
                                                {
                                                        CacheItem.CacheState currentState = this.cacheService.getState(cancelUri);
                                                        downloading = currentState == CacheItem.CacheState.DOWNLOADING;
                                                }

                                                if (downloading == true)
                                                        menu.add(MENU_CANCEL_DOWNLOAD, idx, 0, R.string.audio_context_menu_cancel_download);

                                                // Stream and let the cache service handle it.
                                                boolean canStream = true;
                                                String uri = item.uri;

                                                if (this.cacheService != null)
                                                {
                                                        CacheItem.CacheState currentState = this.cacheService.getState(uri);

                                                        // Cannot stream if already streaming, downloading, downloaded, or being played.
                                                        if ((currentState == CacheItem.CacheState.STREAMING) ||
                                                                (currentState == CacheItem.CacheState.DOWNLOADING) ||
                                                                (currentState == CacheItem.CacheState.DOWNLOADED) ||
                                                                (currentState == CacheItem.CacheState.PLAYING))
                                                                canStream = false;
                                                }

                                                // Stream is withheld when the URI is streaming,
                                                // downloading, downloaded or playing, mirroring the
                                                // download check above but without the QUEUED state.
                                                if (canStream == true)
                                                        menu.add(MENU_STREAM, idx, 0, R.string.audio_context_menu_stream);

                                                // activeTrack is true only when a service is bound,
                                                // this list is the service's list and this row is
                                                // its current index, so the audioService calls
                                                // guarded by it below run only with a bound service.
                                                boolean thisTrackActive = (this.audioService != null) ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
                                                boolean activeTrack = thisTrackActive && this.playlist.isCurrentIndex(idx);

                                                if ((activeTrack == true) && audioService.isPlaying())
                                                        menu.add(MENU_PAUSE, idx, 0, R.string.audio_context_menu_pause);

                                                // Stop is offered for the active track while it is
                                                // playing or paused; Rewind additionally needs a
                                                // position greater than 0.
                                                if ((activeTrack == true) && ((audioService.isPlaying() == true) || (audioService.isPaused() == true)))
                                                {
                                                        menu.add(MENU_STOP, idx, 0, R.string.audio_context_menu_stop);

                                                        if((this.audioService != null) && (this.audioService.getPosition() > 0))
                                                                menu.add(MENU_REWIND, idx, 0, R.string.audio_context_menu_rewind);
                                                }
                                                else if(this.cacheService.getProgress(item.uri) > 0)
                                                        menu.add(MENU_REWIND, idx, 0, R.string.audio_context_menu_rewind);
                                        }
                                        else
                                        {
                                                boolean thisTrackActive = (this.audioService != null) ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
                                                boolean activeTrack = thisTrackActive && this.playlist.isCurrentIndex(idx);
                                                // This branch reads the playlist's stored playback
                                                // state rather than querying the service, so it
                                                // reflects the last state copied into the playlist.
                                                AudioService.PlaybackState state = this.playlist.playbackState;

                                                // Play is offered unless this is the active track
                                                // and it is already playing. Example: the active
                                                // track in Paused state shows Play and Stop but not
                                                // Pause.
                                                if((activeTrack == false) || (state != AudioService.PlaybackState.Playing))
                                                        menu.add(MENU_PLAY, idx, 0, R.string.audio_context_menu_play);

                                                if(activeTrack == true)
                                                {
                                                        if((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                                                                menu.add(MENU_PAUSE, idx, 0, R.string.audio_context_menu_pause);

                                                        // Stop is hidden only when the active track is
                                                        // already Stopped.
                                                        if(state != AudioService.PlaybackState.Stopped)
                                                                menu.add(MENU_STOP, idx, 0, R.string.audio_context_menu_stop);

                                                        if((this.audioService != null) && (this.audioService.getPosition() > 0))
                                                                menu.add(MENU_REWIND, idx, 0, R.string.audio_context_menu_rewind);
                                                }
                                                else if(this.cacheService.getProgress(item.uri) > 0)
                                                        menu.add(MENU_REWIND, idx, 0, R.string.audio_context_menu_rewind);

                                                // Delete applies only to a file the cache reports as
                                                // downloaded.
                                                if((item != null) && (this.cacheService.isDownloaded(item.uri) == true))
                                                        menu.add(MENU_DELETE, idx, 0, R.string.audio_context_menu_delete);
                                        }
                                }

                                // Share does not depend on the cache service and is added for
                                // every valid row.
                                if(this.shareEnabled)
                                        menu.add(MENU_SHARE, idx, 0, R.string.audio_context_menu_share);
                        }
                }
        }

        /** {@inheritDoc}. */
        @Override
        public boolean onContextItemSelected(MenuItem menuItem)
        {
                // Handles a context menu choice: the item id is the track index set by
                // onCreateItemContextMenu and the group id selects the action; id -1 and unknown
                // groups go to the base class. Every handled group returns true, even when a
                // missing playlist or service meant nothing happened.
                int itemId = menuItem.getItemId();

                if(itemId == -1)
                        return super.onContextItemSelected(menuItem);

                int groupId = menuItem.getGroupId();

                // Show track information.
                if(groupId == MENU_TRACK_INFO)
                {
                        if(this.playlist != null)
                        {
                                AudioItem item = this.playlist.getItem(itemId);

                                if(item != null)
                                {
                                        this.pendingItem = item;
                                        showDialog(DIALOG_PROGRESS);
                                }
                        }

                        return true;
                }

                // Set only by the actions that start playback, so at most one analytics Play event
                // is sent after the switch.
                boolean reportPlay = false;

                switch(groupId)
                {
                        // Each sound type runs the same chain: without write-settings access it
                        // first goes through the system settings step, otherwise it moves on to
                        // the storage permission step. The numbers 1, 2 and 3 identify ringtone,
                        // notification and alarm through the whole chain.
                        case MENU_RINGTONE:
                                if(this.ringtoneAllowed)
                                {
                                        if(canWriteSettings())
                                                requestRingtoneChange(1, itemId);
                                        else
                                                requestWriteSettingsPermission(1, itemId);
                                }

                                break;

                        case MENU_NOTIFICATION:
                                if(this.notificationSoundAllowed)
                                {
                                        if(canWriteSettings())
                                                requestRingtoneChange(2, itemId);
                                        else
                                                requestWriteSettingsPermission(2, itemId);
                                }

                                break;

                        case MENU_ALARM:
                                if(this.alarmSoundAllowed)
                                {
                                        if(canWriteSettings())
                                                requestRingtoneChange(3, itemId);
                                        else
                                                requestWriteSettingsPermission(3, itemId);
                                }

                                break;

                        case MENU_SHARE:
                                // Sharing sends plain text built by buildTrackLabel in an
                                // ACTION_SEND intent; a missing playlist or item shows a toast
                                // instead.
                                if(this.shareEnabled)
                                {
                                        Intent shareIntent = null;

                                        if(this.playlist != null)
                                        {
                                                AudioItem item = this.playlist.getItem(itemId);

                                                if(item != null)
                                                {
                                                        String label = buildTrackLabel(item);

                                                        // Falls back to a label naming the app when the
                                                        // built label is empty.
                                                        if(label.length() == 0)
                                                                label = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));

                                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                                        shareIntent.setType("text/plain");
                                                        shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                                                }
                                                else
                                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                                        if(shareIntent != null)
                                                startActivity(shareIntent);
                                }

                                break;

                        // Download and play applies to remote, non-live items only; other items
                        // are skipped without a message. A fresh request code keeps this track's
                        // pending play intent distinct, and it goes either to the bound cache
                        // service or, when not bound, inside an explicit DOWNLOAD intent together
                        // with AUTOPLAY true.
                        case MENU_DOWNLOAD_AND_PLAY:
                                if(this.playlist != null)
                                {
                                        AudioItem item = this.playlist.getItem(itemId);

                                        if((item != null) && item.isRemote() && !item.type.isLiveStream())
                                        {
                                                int requestCode = RequestCodes.next();
                                                PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);

                                                if(playIntent != null)
                                                {
                                                        if(this.cacheService != null)
                                                                this.cacheService.startDownload(item.uri, false, true, playIntent);
                                                        else
                                                        {
                                                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                                        null, getApplicationContext(), AudioCacheService.class);
                                                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                                                startService(downloadIntent);
                                                        }

                                                        reportPlay = true;
                                                }
                                                else
                                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                }

                                break;

                        // Plain download: same eligibility as above, with AUTOPLAY false and no
                        // play intent.
                        case MENU_DOWNLOAD:
                                if(this.playlist != null)
                                {
                                        AudioItem item = this.playlist.getItem(itemId);

                                        if((item != null) && item.isRemote() && !item.type.isLiveStream())
                                        {
                                                if(this.cacheService == null)
                                                {
                                                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                                        startService(downloadIntent);
                                                }
                                                else
                                                        this.cacheService.download(item.uri, false);
                                        }
                                }

                                break;

                        case MENU_CANCEL_DOWNLOAD:
                                // Cancelling needs the bound cache service; no fallback intent is
                                // sent when it is missing.
                                if((this.playlist != null) && (this.cacheService != null))
                                {
                                        AudioItem item = this.playlist.getItem(itemId);

                                        if(item != null)
                                                this.cacheService.cancelDownload(item.uri);
                                }

                                break;

                        // Stream and Play share one path: playTrack starts the service with this
                        // index and any saved offset.
                        case MENU_STREAM:
                        case MENU_PLAY:
                                playTrack(itemId);
                                reportPlay = true;
                                break;

                        // Pause and Stop act only on the row that is the service's current track
                        // of this same playlist, so choosing them on another row does nothing; the
                        // service is marked active with player type 2 before the command is sent.
                        case MENU_PAUSE:
                                if((this.audioService != null) && (this.playlist != null) &&
                                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                {
                                        this.audioService.playerType = 2;
                                        this.audioService.setActive(true);
                                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }

                                break;

                        case MENU_STOP:
                                if((this.audioService != null) && (this.playlist != null) &&
                                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                {
                                        this.audioService.playerType = 2;
                                        this.audioService.setActive(true);
                                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }

                                break;

                        // Rewind on the active track seeks the service to 0 and clears the saved
                        // cache progress; on any other track only the saved progress is reset,
                        // which needs the cache service. The adapter is redrawn only when
                        // something changed.
                        case MENU_REWIND:
                                if((this.audioService != null) && (this.playlist != null))
                                {
                                        boolean changed = false;

                                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                        {
                                                this.audioService.playerType = 2;
                                                this.audioService.setActive(true);
                                                this.audioService.seekTo(0);

                                                if(this.cacheService != null)
                                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);

                                                changed = true;
                                        }
                                        else if(this.cacheService != null)
                                        {
                                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                                changed = true;
                                        }

                                        if(changed)
                                        {
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                                                if(adapter != null)
                                                        adapter.notifyDataSetChanged();
                                        }
                                }

                                break;

                        // Delete goes straight to the bound cache service or, when not bound,
                        // through an explicit DELETE intent; a DELETED broadcast for a URI in this
                        // playlist later shows a toast in AudioCacheServiceReceiver.
                        case MENU_DELETE:
                                if(this.playlist != null)
                                {
                                        AudioItem item = this.playlist.getItem(itemId);

                                        if(item != null)
                                        {
                                                if(this.cacheService == null)
                                                {
                                                        Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                                        startService(deleteIntent);
                                                }
                                                else
                                                        this.cacheService.deleteCachedFile(item.uri);
                                        }
                                }

                                break;

                        default:
                                return super.onContextItemSelected(menuItem);
                }

                // Report play usage.
                if(reportPlay)
                {
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast12449");
                }

                return true;
        }

        /**
         * Called when an activity you launched exits, giving you the requestCode
         * you started it with, the resultCode it returned, and any additional data
         * from it.
         *
         * @param requestCode The integer request code originally supplied to
         *                    startActivityForResult().
         * @param resultCode  The integer result code returned by the child activity
         *                    through its setResult().
         * @param data        An Intent, which can return result data to the caller.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // Request code 50 is the write-settings screen opened by
                // requestWriteSettingsPermission. Its result code is not used; access is checked
                // again, and if now granted and a request is still pending, the storage permission
                // step follows, while missing access drops the pending request. Every result is
                // also passed on to the base class.
                switch(requestCode)
                {
                        case 50:    if(canWriteSettings())
                                    {
                                        if(this.permissionRequestCode != -1 && this.permissionPendingTrack != -1)
                                                requestRingtoneChange(this.permissionRequestCode, this.permissionPendingTrack);
                                    }
                                    else
                                    {
                                        this.permissionRequestCode = -1;
                                        this.permissionPendingTrack = -1;
                                    }

                                    break;
                }

                super.onActivityResult(requestCode, resultCode, data);
        }

        /** {@inheritDoc}. */
        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /** Dialog ID for track information. */
        private static final int DIALOG_TRACK_INFO = 2;

        /** Dialog ID for progress spinner. */
        private static final int DIALOG_PROGRESS = 3;

        /** Code for context menu to show track information. */
        private static final int MENU_TRACK_INFO = 6;

        /** Code for context menu to download and play. */
        private static final int MENU_DOWNLOAD_AND_PLAY = 11;

        /** Code for context menu to download. */
        private static final int MENU_DOWNLOAD = 12;

        /** Code for context menu to cancel download. */
        private static final int MENU_CANCEL_DOWNLOAD = 13;

        /** Code for context menu to stream. */
        private static final int MENU_STREAM = 14;

        /** Code for context menu to play. */
        private static final int MENU_PLAY = 15;

        /** Code for context menu to pause. */
        private static final int MENU_PAUSE = 16;

        /** Code for context menu to stop. */
        private static final int MENU_STOP = 17;

        /** Code for context menu to rewind. */
        private static final int MENU_REWIND = 18;

        /** Code for context menu to delete downloaded file. */
        private static final int MENU_DELETE = 19;

        /** Code for context menu to share. */
        private static final int MENU_SHARE = 4;

        /** Code for context menu to save as ringtone. */
        private static final int MENU_RINGTONE = 1;

        /** Code for context menu to save as notification sound. */
        private static final int MENU_NOTIFICATION = 2;

        /** Code for context menu to save as alarm sound. */
        private static final int MENU_ALARM = 3;

        @Override
        public void onClick(View v)
        {
                // Handles the transport buttons and the shuffle and repeat indicators by view id;
                // a null view is ignored.
                if(v != null)
                {
                        int id = v.getId();

                        switch(id)
                        {
                                case R.id.play:
                                        // Play hands the activity's playlist to the service and
                                        // starts its current index, or 0 without a playlist, then
                                        // sends a Play analytics event.
                                        if (this.audioService != null)
                                        {
                                                // Hand the current playlist to the Audio Service.
                                                this.audioService.setPlaylist(this.playlist);
                                                this.audioService.playerType = 2;

                                                // Play specified track. Default to first track in list if needed.
                                                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", ((this.playlist != null) ? (this.playlist.getCurrentIndex()) : 0));
                                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                                                startService(intent);

                                                // Report button usage.
                                                getEventPrefix();
                                                getActivityTitleForAnalytics();
                                                Analytics.trackEvent("Podcast", "Play", "Podcast12449");
                                        }

                                        break;
                                // Pause and Stop send the service's own action strings; unlike the
                                // context menu they do not check which playlist the service is
                                // playing.
                                case R.id.pause:
                                        if (this.audioService != null)
                                        {
                                                // Toggle pause state.
                                                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                                startService(intent);
                                        }

                                        break;
                                case R.id.stop:
                                        if (this.audioService != null)
                                        {
                                                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                                startService(intent);
                                        }

                                        break;

                                // When the service is playing this list the previous command goes
                                // to it; otherwise only the playlist's own index moves and the
                                // rows redraw, with nothing played.
                                case R.id.prev:
                                        if (isPlayingCurrentPlaylist() == true)
                                        {
                                                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                                                startService(intent);
                                        }
                                        else if (this.playlist != null)
                                        {
                                                this.playlist.previous();
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                                                if (adapter != null)
                                                        adapter.notifyDataSetChanged();
                                        }
                                        else
                                                Toast.makeText(Podcast12449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        break;

                                // Same split as previous, advancing the playlist with
                                // AdvanceReason.MANUAL when the service is not playing it.
                                case R.id.next:
                                        if (isPlayingCurrentPlaylist() == true)
                                        {
                                                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                                startService(intent);
                                        }
                                        else if (this.playlist != null)
                                        {
                                                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                                                if (adapter != null)
                                                        adapter.notifyDataSetChanged();
                                        }
                                        else
                                                Toast.makeText(Podcast12449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        break;

                                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any order other
                                // than SEQUENTIAL counts as on and becomes SEQUENTIAL. The new
                                // order is stored on the playlist only, not in preferences or the
                                // service.
                                case R.id.indicator_shuffle:
                                        Playlist.ShuffleMode order = getPlaybackOrder();
                                        String shuffleMessage;

                                        if(order == Playlist.ShuffleMode.SEQUENTIAL)
                                        {
                                                order = Playlist.ShuffleMode.SHUFFLE;
                                                shuffleMessage = getString(R.string.audio_shuffle_is_on);
                                        }
                                        else
                                        {
                                                order = Playlist.ShuffleMode.SEQUENTIAL;
                                                shuffleMessage = getString(R.string.audio_shuffle_is_off);
                                        }

                                        if(this.playlist != null)
                                                this.playlist.shuffleMode = order;

                                        if(this.toast == null)
                                                this.toast = Toast.makeText(Podcast12449.this, "", Toast.LENGTH_SHORT);

                                        this.toast.setText(shuffleMessage);
                                        this.toast.show();
                                        break;

                                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                // treating a missing playlist or mode as OFF; setRepeatMode
                                // persists and announces each step.
                                case R.id.indicator_repeat:
                                        Playlist.RepeatMode mode = ((this.playlist != null) && (this.playlist.repeatMode != null))
                                                ? this.playlist.repeatMode
                                                : Playlist.RepeatMode.OFF;

                                        switch(mode)
                                        {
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

                                        break;
                        }
                }
        }

        /** {@inheritDoc}. */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                // Inflates the options menu, then shows or removes Share and keeps Refresh only
                // when needRefresh is set. Keeping the refresh item also captures it in
                // refreshItem and starts a spinner requested before the menu existed; removing it
                // clears the reference so spinner calls fall back to the pending flag.
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.podcast_list_options_menu, menu);

                // Either keep share for action bar or remove it.
                if(this.shareMenuVisible == true)
                {
                        // Include share in action bar if present.
                        MenuItem share = menu.findItem(R.id.share);

                        if(share != null)
                        {
                                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                                if(share != null)
                                {
                                        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                        share.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                }
                else
                        menu.removeItem(R.id.share);

                if(this.needRefresh == true)
                {
                        // Grab reference to action bar item.
                        this.refreshItem = menu.findItem(R.id.refresh);

                        // Start refresh icon if it was pending.
                        if (this.startProgressPending == true)
                                startRefreshSpinner();
                }
                else
                {
                        this.refreshItem = null;
                        menu.removeItem(R.id.refresh);
                }

                // The base class's three-argument variant finishes the menu with the inflater
                // already used here.
                boolean result = super.onCreateOptionsMenu(inflater, menu, true);

                return (result);
        }

        /** {@inheritDoc}. */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                // Fills the managed dialogs each time they are shown. For track info, each detail
                // (artist, album, year, stream statistics, description) shows its heading, divider
                // and text only when the stored string is non-empty and hides all three with GONE
                // otherwise, so empty sections take no space. For the progress dialog, preparing
                // it is what starts the info lookup for pendingItem.
                super.onPrepareDialog(id, dialog);

                switch(id)
                {
                        case DIALOG_TRACK_INFO:
                                // Filling is skipped when the dialog is not meant to be showing or
                                // its view was never inflated.
                                if((this.trackInfoShowing == true) && (this.trackInfoView != null))
                                {
                                        TextView textView = null;
                                        View header = null;
                                        View headerLine = null;

                                        // Set title.
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                                        if(textView != null)
                                        {
                                                // A null or empty title falls back to
                                                // track_has_no_title.
                                                String info = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                                                        ? this.trackInfoTitle
                                                        : getString(R.string.track_has_no_title);
                                                textView.setText(info);
                                        }

                                        // Artist.
                                        header = this.trackInfoView.findViewById(R.id.artist_heading);
                                        headerLine = this.trackInfoView.findViewById(R.id.artist_line);
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                                        if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.VISIBLE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.VISIBLE);

                                                if(textView != null)
                                                {
                                                        textView.setText(this.trackInfoArtist);
                                                        textView.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.GONE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.GONE);

                                                if(textView != null)
                                                        textView.setVisibility(View.GONE);
                                        }

                                        // Album.
                                        header = this.trackInfoView.findViewById(R.id.album_heading);
                                        headerLine = this.trackInfoView.findViewById(R.id.album_line);
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                                        if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.VISIBLE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.VISIBLE);

                                                if(textView != null)
                                                {
                                                        textView.setText(this.trackInfoAlbum);
                                                        textView.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.GONE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.GONE);

                                                if(textView != null)
                                                        textView.setVisibility(View.GONE);
                                        }

                                        // Year.
                                        header = this.trackInfoView.findViewById(R.id.year_heading);
                                        headerLine = this.trackInfoView.findViewById(R.id.year_line);
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                                        if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.VISIBLE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.VISIBLE);

                                                if(textView != null)
                                                {
                                                        textView.setText(this.trackInfoYear);
                                                        textView.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.GONE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.GONE);

                                                if(textView != null)
                                                        textView.setVisibility(View.GONE);
                                        }

                                        // Set shoutcast.
                                        header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                                        headerLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                                        if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.VISIBLE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.VISIBLE);

                                                if(textView != null)
                                                {
                                                        textView.setText(this.trackInfoShoutcast);
                                                        textView.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.GONE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.GONE);

                                                if(textView != null)
                                                        textView.setVisibility(View.GONE);
                                        }

                                        header = this.trackInfoView.findViewById(R.id.description_heading);
                                        headerLine = this.trackInfoView.findViewById(R.id.description_line);
                                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                                        // Set description if present.
                                        if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.VISIBLE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.VISIBLE);

                                                if(textView != null)
                                                {
                                                        textView.setText(this.trackInfoDescription);
                                                        textView.setVisibility(View.VISIBLE);

                                                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                                                        if(scrollView != null)
                                                        {
                                                            // The saved scroll offset is applied in a posted
                                                            // runnable, after the text has been laid out;
                                                            // ScrollView.scrollTo clamps to the child's current
                                                            // size, so scrolling before layout would not reach
                                                            // the offset.
                                                            scrollView.post(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    scrollView.scrollTo(0, Podcast12449.this.trackInfoScrollY);
                                                                }
                                                            });
                                                        }
                                                }
                                        }
                                        else
                                        {
                                                if(header != null)
                                                        header.setVisibility(View.GONE);

                                                if(headerLine != null)
                                                        headerLine.setVisibility(View.GONE);

                                                if(textView != null)
                                                        textView.setVisibility(View.GONE);
                                        }
                                }

                                break;

                        // Reads pendingItem, set by the track info menu action or restored from
                        // saved state. Live streams use Downloader unless the URI is the one
                        // flagged bad, in which case the info is shown at once with an empty
                        // result; assets are read from the package's assets; other items go
                        // through RemoteInfoTask. Each path keeps its task in infoTask so
                        // cancelling the dialog can stop it.
                        case DIALOG_PROGRESS:
                                // Do we need to start processing info retrieval?
                                final AudioItem item = this.pendingItem;

                                if(item != null)
                                {
                                        if(item.type.isLiveStream() == true)
                                        {
                                                // Ignore streams already flagged as bad.
                                                if(isNewHtml(item.uri))
                                                {
                                                        this.pendingItem = item;

                                                        Downloader.DownloadListener listener = new Podcast12449TrackInfoDownloadListener(this, item);

                                                        Downloader task = new Downloader(listener);
                                                        this.infoTask = task;

                                                        task.execute(new String[] { item.uri });
                                                }
                                                else
                                                        showTrackInfo(item, DownloadResult.empty());
                                        }
                                        else
                                        {
                                                this.pendingItem = item;

                                                // Display info from remote or asset.
                                                TrackInfoTask.Listener listener = new Podcast12449TrackInfoLoadedCallback(this, item);

                                                if(item.isAsset() == true)
                                                {
                                                        AssetInfoTask task = new AssetInfoTask(listener);
                                                        this.infoTask = task;

                                                        try
                                                        {
                                                                AssetManager manager = getAssets();

                                                                String filename = item.uri;
                                                                String folder = (this.playlist != null) ? this.playlist.folder : null;

                                                                // A non-empty playlist folder becomes a path prefix;
                                                                // for folder podcast and URI ep1.mp3 the asset
                                                                // opened is podcast/ep1.mp3.
                                                                if((folder != null) && (!"".equals(folder)))
                                                                        filename = folder + "/" + filename;

                                                                // openFd works only for assets stored uncompressed
                                                                // in the package; a compressed or missing asset
                                                                // throws an IOException and lands in the fallback
                                                                // below.
                                                                AssetFileDescriptor descriptor = manager.openFd(filename);

                                                                task.execute(new AssetFileDescriptor[] { descriptor });
                                                        }
                                                        catch(IOException ex)
                                                        {
                                                                // On failure the lookup state is cleared and a
                                                                // minimal dialog with only the title is posted, so
                                                                // the progress dialog is replaced by a result rather
                                                                // than left spinning.
                                                                ex.printStackTrace();

                                                                this.infoTask = null;
                                                                this.pendingItem = null;

                                                                if(handler != null)
                                                                {
                                                                        final AudioItem audioItem = item;

                                                                        handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                        removeDialog(DIALOG_PROGRESS);

                                                                                        trackInfoTitle = audioItem.title;
                                                                                        trackInfoShoutcast = "";
                                                                                        trackInfoArtist = "";
                                                                                        trackInfoAlbum = "";
                                                                                        trackInfoYear = "";
                                                                                        trackInfoShowing = true;

                                                                                        showDialog(DIALOG_TRACK_INFO);

                                                                                        isNewHtml(audioItem.uri);
                                                                                }
                                                                        });
                                                                }
                                                        }
                                                }
                                                else
                                                {
                                                        RemoteInfoTask task = new RemoteInfoTask(listener);
                                                        this.infoTask = task;

                                                        task.execute(new String[] { item.uri });
                                                }
                                        }
                                }
                                else
                                        if (handler != null)
                                        {
                                                // With no pending item, for example when the
                                                // progress dialog is restored after the lookup state
                                                // was lost, the dialog is removed and the info state
                                                // reset in a posted runnable rather than during
                                                // preparation.
                                                handler.post(new Runnable()
                                                {
                                                        @Override
                                                        public void run()
                                                        {
                                                                // Force dialog to be removed in case we jump the gun.
                                                                removeDialog(DIALOG_PROGRESS);

                                                                trackInfoShowing = false;
                                                                trackInfoView = null;
                                                        }
                                                });
                                        }

                                break;
                }
        }

    /** {@inheritDoc}. */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                // Creates the managed dialogs on their first show. Track info inflates
                // audio_track_info and keeps the root in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children; OK and cancel both lower
                // trackInfoShowing. The progress dialog is indeterminate, and its cancel handler
                // stops the lookup task and removes the dialog, so the next showDialog builds a
                // fresh one.
                Dialog dialog = null;

                switch(id)
                {
                        case DIALOG_TRACK_INFO:
                                LayoutInflater inflater = LayoutInflater.from(Podcast12449.this);
                                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                                android.support.v7.app.AlertDialog.Builder builderTrackInfo = new android.support.v7.app.AlertDialog.Builder(Podcast12449.this);
                                android.support.v7.app.AlertDialog trackInfoDialog =
                                        builderTrackInfo
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                                Podcast12449.this.trackInfoShowing = false;
                                                        }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog)
                                                        {
                                                                Podcast12449.this.trackInfoShowing = false;
                                                        }
                                                })
                                                .create();
                                dialog = trackInfoDialog;

                                break;

                        case DIALOG_PROGRESS:
                                ProgressDialog progressDialog = new ProgressDialog(this);
                                dialog = progressDialog;

                                // Set message and indeterminate style.
                                progressDialog.setMessage(getString(R.string.getting_track_info));
                                progressDialog.setIndeterminate(true);

                                // Create cancel listener.
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                                // Cancelling acts only while a task is running;
                                                // cancel(true) also interrupts a task thread that is
                                                // already working.
                                                if(infoTask != null)
                                                {
                                                        infoTask.cancel(true);
                                                        infoTask = null;

                                                        pendingItem = null;
                                                        removeDialog(DIALOG_PROGRESS);
                                                }
                                        }
                                });

                                break;

                        default:
                                // Unknown ids are left to the base class.
                                dialog = super.onCreateDialog(id);
                                break;
                }

                return(dialog);
        }

        /** {@inheritDoc}. */
        @Override
        public void onDelayedAdLoad()
        {
                super.onDelayedAdLoad();

                // Load any call-to-action ads.
                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        /** {@inheritDoc}. */
        @Override
        public void onCreate(Bundle bundle)
        {
                // Sets up the list, then restores saved state and decides how to obtain a
                // playlist. Saved state brings back the info dialog flags and fields, the bad URI,
                // the status text and the spinner and refresh flags; without saved state an
                // AutoPlayTrack extra is read from the launch intent. The playlist then comes from
                // a manager job already running, a manager load for expandable playlists, or is
                // built at once from the resource arrays.
                super.onCreate(bundle);

                // Create the broadcast manager.
                this.broadcastManager = LocalBroadcastManager.getInstance(this);

                setToolbarTitle(R.string.Podcast12449_activity_title);

                // Set up the track list.
                this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

                // Rows have a fixed size, so changes to the adapter contents do not make the
                // RecyclerView re-measure itself.
                this.recyclerView.setHasFixedSize(true);
                this.layoutManager = new LinearLayoutManager(this);
                this.recyclerView.setLayoutManager(this.layoutManager);

                if (this.themeIndex == -1)
                        this.themeIndex = AppUtils.getAccentColor(this);

                boolean showingInfo = false;

                // Restore info dialog if present.
                if(bundle != null)
                {
                        showingInfo = bundle.getBoolean("ShowingTrackInfo");
                        this.trackInfoShowing = showingInfo;
                        // Keys read here mirror those written in onSaveInstanceState.
                        this.lastBadHtml = bundle.getString("LastBad7Html");

                        // Do we need to wait for getting track info?
                        this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

                        // A lookup in progress during recreation also counts as showing info,
                        // which changes the age limit passed to loadPlaylist below.
                        if(this.pendingItem != null)
                                showingInfo = true;

                        // Restore currently showing track info.
                        this.trackInfoTitle = bundle.getString("TrackInfoTitle");
                        this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
                        this.trackInfoArtist = bundle.getString("TrackInfoArtist");
                        this.trackInfoYear = bundle.getString("TrackInfoYear");
                        this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
                        this.trackInfoDescription = bundle.getString("TrackInfoDescription");
                        this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

                        // Restore status text.
                        String description = bundle.getString("StatusText");

                        this.statusText = description;

                        // Saved status text is pushed back into the title view when there was any.
                        if(description != null)
                                setTrackTitle(description);

                        this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");

                        this.needRefresh = bundle.getBoolean("NeedRefreshAction");
                        this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
                }

                // Restore any arguments present.
                Intent intent = getIntent();

                // Intent extras are read only on a fresh start, so recreation after rotation does
                // not request auto-play again.
                if((intent != null) && (bundle == null))
                {
                        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                        intent.getBooleanExtra("fromNotification", false);
                }

                this.autoPlayPending = false;

                // While the manager is still loading or expanding, the activity waits for its
                // broadcast instead of starting another job; on a fresh start it still computes
                // whether the playlist is expandable and needs the refresh item.
                if(Podcast12449_PlaylistManager.isLoadingOrExpanding(this))
                {
                        if(bundle == null)
                        {
                                this.playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Podcast12449_track_types,
                                    R.array.Podcast12449_track_files);

                                this.needRefresh = this.playlistExpandable;
                        }

                        // Show progress spinner if still expanding.
                        if(Podcast12449_PlaylistManager.isExpanding(this))
                                startRefreshSpinner();
                }
                else
                {
                        // With no manager job running, an expandable playlist is loaded from the
                        // saved file and the refresh item is enabled.
                        this.playlistExpandable = Playlist.isExpandable(this,
                                R.array.Podcast12449_track_types,
                                R.array.Podcast12449_track_files);

                        if(this.playlistExpandable)
                        {
                                // Start loading ASAP.
                                boolean showingInfoWindow = this.trackInfoShowing || showingInfo;
                                // The limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day)
                                // normally and 0 when info is showing or pending.
                                long maxAgeMillis = (!showingInfoWindow)
                                        ? 86400000L
                                        : 0L;

                                this.needRefresh = true;
                                loadPlaylist(maxAgeMillis);
                        }
                        else
                        {
                                // Force expansion of static items.
                                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                                // A playlist that is not expandable is built synchronously from
                                // the four resource arrays with the same settings as
                                // expandPlaylist and installed before onStart binds the services.
                                expander.name = "Podcast12449/podcast_playlist_2";

                                expander = expander
                                        .addTracks
                                        (
                                                this,
                                                R.array.Podcast12449_track_files,
                                                R.array.Podcast12449_track_titles,
                                                R.array.Podcast12449_track_descriptions,
                                                R.array.Podcast12449_track_types
                                        );

                                expander.source = Playlist.PlaylistSource.MANUAL;
                                expander.shuffleMode = getPlaybackOrder();
                                expander.repeatMode = Playlist.RepeatMode.OFF;
                                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12449_Episode";

                                Playlist loadedPlaylist = expander.build();
                                this.playlist = loadedPlaylist;

                                // Install the playlist into the list view.
                                setupAdapter();
                        }
                }

                // Hardware volume keys adjust the music stream while this activity is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Load any call-to-action ads.
                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
                // The current display rotation is recorded in lastRotation.
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if (display != null)
                        this.lastRotation = display.getRotation();
        }

        /** {@inheritDoc}. */
        @Override
        public void onDestroy()
        {
                // Stops any running info lookup and drops the pending item and service reference;
                // unbinding already happened in onStop.
                if (this.infoTask != null)
                {
                        this.infoTask.cancel(true);
                        this.infoTask = null;
                }

                this.pendingItem = null;

                // Clear references.
                this.audioService = null;

                super.onDestroy();
        }

        /** {@inheritDoc}. */
        @Override
        public void onPause()
        {
                // List position and playback state are saved on every pause so they survive the
                // activity being killed in the background.
                super.onPause();

                // Save list position.
                saveListState();

                this.retainingInstance = false;
        }

        /** {@inheritDoc}. */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
             // Request codes 1, 2 and 3 are the ringtone types issued by requestRingtoneChange. A
             // grant sets the stored track as that kind of sound; a denial, or the empty result
             // arrays Android reports when the request is interrupted, does nothing. The pending
             // fields are cleared for every request code, including those passed to the base
             // class.
             switch (requestCode)
             {
                    case 1: if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                                setAsRingtone(this.permissionPendingTrack, RingtoneManager.TYPE_RINGTONE);

                            break;

                    case 2: if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                                setAsRingtone(this.permissionPendingTrack, RingtoneManager.TYPE_NOTIFICATION);

                            break;

                    case 3: if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                                setAsRingtone(this.permissionPendingTrack, RingtoneManager.TYPE_ALARM);

                            break;

                    default:
                         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                         break;
                }

                this.permissionRequestCode = -1;
                this.permissionPendingTrack = -1;
        }

        @Override
        protected void onRestart()
        {
                super.onRestart();

                // Only expandable playlists are refreshed on restart: an EXPANDED manager status
                // re-expands from resources and SAVED reloads the file with a one-day limit; other
                // statuses leave the playlist as it is.
                if(this.playlistExpandable)
                {
                        AdLoader.onActivityRestart();

                        PlaylistStatus status = Podcast12449_PlaylistManager.getStatus(this);

                        if(status == PlaylistStatus.EXPANDED)
                                expandPlaylist();
                        else if(status == PlaylistStatus.SAVED)
                                loadPlaylist(86400000L);
                }
        }

        /** {@inheritDoc}. */
        @Override
        protected void onRestoreInstanceState(Bundle bundle)
        {
                super.onRestoreInstanceState(bundle);
        }

        /** {@inheritDoc}. */
        @Override
        public void onResume()
        {
                super.onResume();
        }

        /** {@inheritDoc}. */
        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
                // Marks that the activity is being recreated with a retained instance; onPause
                // resets the flag.
                this.retainingInstance = true;

                Object retainObject = super.onRetainCustomNonConfigurationInstance();

                return(retainObject);
        }

        /** {@inheritDoc}. */
        @Override
        public void onSaveInstanceState(Bundle bundle)
        {
                // Writes the state onCreate reads back. The info dialog's scroll offset is
                // captured from the live view only while the dialog is showing; otherwise no
                // TrackInfoScrollY entry is written and onCreate defaults it to 0.
                super.onSaveInstanceState(bundle);

                // Track pending track info retrieval across orientation changes.
                if (this.pendingItem != null)
                        bundle.putParcelable("GettingTrackInfo", this.pendingItem);

                bundle.putString("LastBad7Html", this.lastBadHtml);

                bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);

                if ((this.trackInfoShowing == true) && (this.trackInfoView != null))
                {
                        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                                this.trackInfoScrollY = scrollView.getScrollY();
                                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                        }
                }

                bundle.putString("TrackInfoTitle", this.trackInfoTitle);
                bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
                bundle.putString("TrackInfoArtist", this.trackInfoArtist);
                bundle.putString("TrackInfoYear", this.trackInfoYear);
                bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
                bundle.putString("TrackInfoDescription", this.trackInfoDescription);

                bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
                bundle.putBoolean("NeedRefreshAction", this.needRefresh);
                bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

                bundle.putString("StatusText", this.statusText);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            // Go to current track is visible only when the service plays this same playlist and it
            // has a current index; the same test guards the action in onOptionsItemSelected.
            MenuItem item = menu.findItem(R.id.goto_current_track);

            if(item != null)
            {
                boolean enable = false;

                if((this.playlist != null) && (this.audioService != null))
                {
                    boolean thisPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIdx = this.playlist.getCurrentIndex();

                    if(thisPlayer && (currentIdx != -1))
                        enable = true;
                }

                item.setVisible(enable);
            }

            boolean result = super.onPrepareOptionsMenu(menu);

            return(result);
        }

        /** {@inheritDoc}. */
        @Override
        public void onStart()
        {
                // Binds and registers everything this screen talks to while visible. The audio
                // service is bound with a START intent unless a bind is already in place or
                // pending. The cache service is both started and bound the first time, so it keeps
                // running after onStop unbinds; if it is already bound, only its cache files are
                // reselected. Four receivers are registered for cache, playback, ringtone and
                // playlist manager broadcasts.
                super.onStart();

                this.playerType = PodcastPreferences.getDefaultPlayMode(this);

                // Bind to the Audio Service.
                if((this.serviceBound != true) && (this.serviceBindRequested == false))
                {
                        this.serviceBindRequested = true;
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }

                // Start and bind to the cache service.
                if((this.cacheBound != true) && (this.cacheStarted != true))
                {
                    this.cacheStarted = true;
                    Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                    startService(startIntent);

                    // BIND_IMPORTANT asks the system to raise the cache service to the client's
                    // foreground importance while this activity is bound.
                    bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                }
                else if ((this.cacheBound == true) && (this.cacheService != null)) // Update files if needed.
                {
                    // Same file selection as cacheConnection performs: audio_cache.dat becomes
                    // current and Podcast12449_cache.dat is passed to loadCacheFileIfNotMarked; a
                    // LOADED broadcast for either name triggers a resync.
                    this.cacheService.setCurrentFile("audio_cache.dat");
                    this.cacheService.loadCacheFileIfNotMarked("Podcast12449_cache.dat");
                }

                // Get intent filter for download completion.
                if (this.cacheReceiver == null)
                {
                        // Seven cache actions go to AudioCacheServiceReceiver, which acts on
                        // status changes, deletions, loads and errors.
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        this.cacheReceiver = new AudioCacheServiceReceiver();

                        if (this.cacheReceiver != null)
                                this.broadcastManager.registerReceiver(cacheReceiver, intentFilter);
                }

                // Get intent filter for service state changes.
                if (this.audioReceiver == null)
                {
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        this.audioReceiver = new AudioServiceReceiver();

                        if (this.audioReceiver != null)
                                this.broadcastManager.registerReceiver(audioReceiver, intentFilter);
                }

                // Track set ringtone actions.
                if (this.ringtoneReceiver == null)
                {
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
                        intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        this.ringtoneReceiver = new SetRingtoneReceiver();

                        if (this.ringtoneReceiver != null)
                                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
                }

                // Track playlist manager broadcasts.
                if(this.playlistReceiver == null)
                {
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.playlistReceiver = new PlaylistManagerReceiver();

                    if (this.playlistReceiver != null)
                        this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
                }
        }

        /** {@inheritDoc}. */
        @Override
        public void onStop()
        {
                // Tears down what onStart set up: the expandable playlist is saved unless the
                // manager is already saving or expanding it, the sync task is cancelled, both
                // services are unbound, the adapter is detached from the cache before the
                // reference is dropped, receivers are unregistered and view references cleared.
                // The audio connection is unbound whenever a bind was requested, since it is
                // registered from the bindService call onward.
                super.onStop();

                // Save playlist unless the manager is already saving or expanding it.
                if((this.playlistExpandable == true) && (Podcast12449_PlaylistManager.isSavingOrExpanding(this) == false))
                        savePlaylist();

                if (this.cacheSyncTask != null)
                {
                        this.cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }

                // Unbind from audio service.
                if ((this.serviceBound == true) || (this.serviceBindRequested == true))
                {
                        unbindService(audioConnection);
                        this.serviceBound = false;
                        this.serviceBindRequested = false;
                }

                // The adapter stops reading cache status here, before cacheService is set to null
                // below.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setCacheStatusSource(null);

                // A cache save is requested through AudioCacheService with the current reference,
                // which is null when the cache service never connected.
                AudioCacheService.requestSaveCache(this, this.cacheService);

                if ((this.cacheBound == true) || (this.cacheStarted == true))
                {
                        unbindService(cacheConnection);
                        this.cacheBound = false;
                        this.cacheStarted = false;
                        this.cacheService = null;
                }

                // Unregister from download notifications.
                if(this.cacheReceiver != null)
                {
                        this.broadcastManager.unregisterReceiver(cacheReceiver);
                        this.cacheReceiver = null;
                }

                // Unregister from audio service notifications.
                if(this.audioReceiver != null)
                {
                        this.broadcastManager.unregisterReceiver(audioReceiver);
                        this.audioReceiver = null;
                }

                if(this.ringtoneReceiver != null)
                {
                        this.broadcastManager.unregisterReceiver(ringtoneReceiver);
                        this.ringtoneReceiver = null;
                }

                if(this.playlistReceiver != null)
                {
                        this.broadcastManager.unregisterReceiver(playlistReceiver);
                        this.playlistReceiver = null;
                }

                // Clear view references.
                this.trackTitleView = null;
                // Dropping seekBar also ends the progressTask chain at its next run.
                this.seekBar = null;

                // Clear progress spinner.
                hideRefreshSpinner();
        }

        /** {@inheritDoc}. */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                // Handles options menu items; result stays false for unhandled ids and for the
                // shuffle items, which then also reach the base class.
                boolean result = false;

                switch(item.getItemId())
                {

                        case R.id.preferences:
                                Intent intent = new Intent(this, PodcastPreferences.class);
                                startActivity(intent);
                                result = true;
                                break;

                        // Opens the episode screen for the service's current track when it belongs
                        // to this playlist; otherwise a no_current_track toast is shown, and the
                        // item counts as handled either way.
                        case R.id.goto_current_track:
                            result = false;
                            if((this.playlist != null) && (this.audioService != null))
                            {
                                boolean thisPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                int currentIdx = this.playlist.getCurrentIndex();

                                if((thisPlayer && (currentIdx != -1)))
                                {
                                    // Start episode activity.
                                    final Intent episodeIntent = new Intent(this, Podcast12449_Episode.class);
                                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    episodeIntent.putExtra("TRACK_INDEX", currentIdx);

                                    Podcast12449_PlaylistManager.setCurrentPlaylist(this.playlist);
                                    startActivity(episodeIntent);

                                    result = true;
                                }
                            }

                            if(result == false)
                            {
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                result = true;
                            }

                            break;

                        case R.id.shuffle_mode_off:
                                if(this.playlist != null)
                                        this.playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                                break;

                        case R.id.shuffle_mode_on:
                                if(this.playlist != null)
                                        this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                                break;

                        // Menu repeat choices call setRepeatMode without a message, so they
                        // persist the mode without a toast.
                        case R.id.repeat_mode_off:
                                if(this.playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                                        result = true;
                                }

                                break;

                        case R.id.repeat_mode_all:
                                if(this.playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        result = true;
                                }

                                break;

                        case R.id.repeat_mode_single:
                                if(this.playlist != null)
                                {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                        result = true;
                                }

                                break;

                        // Share prefers what the active service reports: its now-playing text
                        // unless it equals the no_track placeholder, followed by the current
                        // item's URI. Without an active service the playlist's current track is
                        // labelled by buildTrackLabel, and an empty result falls back to naming
                        // the app.
                        case R.id.share:
                                String trackTitle = "";

                                if((this.audioService != null) && this.audioService.isActive())
                                {
                                        String title = this.audioService.getNowPlayingText();

                                        if((title != null) && (title.length() > 0))
                                        {
                                                if (!title.equals(this.getString(R.string.no_track)))
                                                        trackTitle = getString(R.string.listening_to, title);
                                        }

                                        AudioItem currentItem = this.audioService.getCurrentItem();

                                        if (currentItem != null)
                                        {
                                                if (trackTitle.length() > 0)
                                                        trackTitle += " ";

                                                trackTitle += currentItem.uri;
                                        }
                                }
                                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                                        trackTitle = buildTrackLabel(this.playlist.getCurrentItem());

                                if (trackTitle.length() == 0)
                                        trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                                startActivity(shareIntent);

                                result = true;
                                break;

                        // Stop is reported as handled even without a bound service.
                        case R.id.stop:
                                if (this.audioService != null)
                                {
                                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                        startService(stopIntent);
                                }

                                result = true;
                                break;

                        // Refresh saves the scroll position first so setupAdapter can restore it
                        // after the expanded playlist arrives, then re-expands from resources and
                        // sends a Refresh event.
                        case R.id.refresh:
                                saveListState();

                                expandPlaylist();

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Refresh", "Podcast12449");

                                result = true;
                                break;
                }

                return (result || super.onOptionsItemSelected(item));
        }

        /**
         * Receives playback broadcasts from the audio service through the local broadcast manager,
         * on the main thread. All of them are ignored unless the service is playing this screen's
         * playlist. State changes redraw every row, position changes move the seek bar and time
         * label, and errors replace the status title; now-playing and track-changed broadcasts
         * take no action here.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
                // Handle Activity broadcasts.
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        // Ignore broadcasts if not actively playing from our list.
                        if(isPlayingCurrentPlaylist() != true)
                        {
                            // Do nothing.
                        }
                        else if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
                        {
                                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                        }
                        else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
                        {
                                if(Podcast12449.this.seekBar != null)
                                {
                                    // The position defaults to 0 when the extra is missing.
                                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                                    Podcast12449.this.seekBar.setProgress(seekPosition);

                                    if (Podcast12449.this.currentTimeView == null)
                                    {
                                        Podcast12449.this.currentTimeView = (TextView) findViewById(R.id.time_current);
                                    }

                                    if (Podcast12449.this.currentTimeView != null)
                                    {
                                        String progressText = TimeFormatter.formatMillis(seekPosition);
                                        Podcast12449.this.currentTimeView.setText(progressText);
                                    }
                                }
                        }
                        else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                        }
                        else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
                        {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                                if(errorMessage != null)
                                        setTrackTitle(errorMessage);
                        }
                }
        }

        /**
         * Receives the outcome of SetRingtoneService requests; the success and error actions are
         * both accepted and take no further action here.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver
        {
                // Handle Activity broadcasts.
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        if("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
                        {
                        }
                        else if("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action))
                        {
                        }
                }
        }

        /**
         * Receives playlist manager results. Loaded and expanded both adopt the manager's current
         * playlist, reset repeat to OFF while keeping the shuffle order read from the old
         * playlist, sync it into the audio service, reinstall the adapter and refresh the options
         * menu; loaded also saves it and expanded hides the spinner. Not-loaded falls back to
         * expanding from resources, and of the error statuses only ERROR_EXPANDING hides the
         * spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
                // Handle Activity broadcasts.
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        if("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) // Playlist Loaded
                        {
                                // playMatch is computed before the swap: true when the bound
                                // service has no playlist or the same playlist as the activity's
                                // old one, and only then is the new playlist pushed to the
                                // service.
                                boolean playMatch = false;

                                if((Podcast12449.this.audioService != null) && ((Podcast12449.this.audioService.getPlaylist() == null) ||
                                                (Podcast12449.this.audioService.getPlaylist().isSamePlaylist(Podcast12449.this.playlist) == true)))
                                        playMatch = true;

                                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                                // Read before this.playlist is replaced, so the shuffle order
                                // carries over from the previous playlist.
                                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                                // A null manager playlist leaves the screen unchanged.
                                Playlist serviceManagerPlaylist = Podcast12449_PlaylistManager.getCurrentPlaylist();

                                // Update activity list view and repeat/shuffle display state.
                                if(serviceManagerPlaylist != null)
                                {
                                        // Connect to new playlist.
                                        Podcast12449.this.playlist = serviceManagerPlaylist;

                                        // Apply repeat and shuffle modes.
                                        Podcast12449.this.playlist.repeatMode = repeatMode;
                                        Podcast12449.this.playlist.shuffleMode = playbackOrder;

                                        syncServicePlaylist(Podcast12449.this.playlist);

                                        setupAdapter();

                                        // The loaded playlist is saved straight back to the shared
                                        // file; the expanded branch below does not save, since
                                        // EXPAND was sent with SAVE_AFTER_EXPANDING.
                                        savePlaylist();

                                        // Send playlist to the audio service.
                                        if(playMatch == true)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 2;
                                        }

                                        // The options menu is rebuilt so Go to current track
                                        // reflects the new playlist.
                                        supportInvalidateOptionsMenu();
                                }
                        }
                        else if("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                        {
                                expandPlaylist();
                        }
                        else if("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                                boolean playMatch = false;

                                if((Podcast12449.this.audioService != null) && ((Podcast12449.this.audioService.getPlaylist() == null) ||
                                                (Podcast12449.this.audioService.getPlaylist().isSamePlaylist(Podcast12449.this.playlist) == true)))
                                        playMatch = true;

                                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                                Playlist serviceManagerPlaylist = Podcast12449_PlaylistManager.getCurrentPlaylist();

                                // Update activity list view and repeat/shuffle display state.
                                if(serviceManagerPlaylist != null)
                                {
                                        // Connect to new playlist.
                                        Podcast12449.this.playlist = serviceManagerPlaylist;

                                        // Apply repeat and shuffle modes.
                                        Podcast12449.this.playlist.repeatMode = repeatMode;
                                        Podcast12449.this.playlist.shuffleMode = playbackOrder;

                                        syncServicePlaylist(Podcast12449.this.playlist);

                                        setupAdapter();

                                        // Send playlist to the audio service.
                                        if(playMatch == true)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 2;
                                        }

                                        supportInvalidateOptionsMenu();
                                }

                                // Hide refresh menu item.
                                hideRefreshSpinner();
                        }
                        else if("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else if("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                                // The status is parsed with PlaylistStatus.valueOf, which throws
                                // IllegalArgumentException for a name that is not a constant; only
                                // ERROR_EXPANDING is acted on.
                                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                                if(status != null)
                                {
                                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                                    switch(result)
                                    {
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
         * Connection for the audio service. On connect the service is taken from the binder's
         * reference and the playlists are reconciled: when the service holds a non-empty playlist
         * that is the same as this one, its instance replaces the activity's so both share index
         * and state; when it holds none or an empty one, the activity's playlist is given to it; a
         * different non-empty playlist is left alone. A cache sync is then started, pending
         * auto-play applied and the options menu refreshed.
         */
        private ServiceConnection audioConnection = new ServiceConnection()
        {
                /** {@inheritDoc}. */
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder)
                {
                        ServiceBinder mediaBinder = (ServiceBinder) binder;
                        Podcast12449.this.audioService = (AudioService) mediaBinder.serviceReference.get();
                        Podcast12449.this.serviceBound = true;

                        // Reconciliation and auto-play need both a playlist and a resolved
                        // service; otherwise only the bound flag and menu are updated.
                        if((Podcast12449.this.playlist != null) && (Podcast12449.this.audioService != null))
                        {
                                Playlist servicePlaylist = Podcast12449.this.audioService.getPlaylist();

                                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                                {
                                        if(Podcast12449.this.playlist.isSamePlaylist(servicePlaylist) == true)
                                        {
                                                // Audio Service has matching playlist; use its instance.
                                                Podcast12449.this.playlist = servicePlaylist;
                                                Podcast12449.this.audioService.playerType = 2;
                                                Podcast12449.this.audioService.setActive(true);

                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                                                // Pass new playlist to adapter.
                                                if(adapter != null)
                                                        adapter.setPlaylist(servicePlaylist);
                                        }
                                }
                                else
                                {
                                        // Hand our playlist to the Audio Service.
                                        Podcast12449.this.audioService.setPlaylist(Podcast12449.this.playlist);
                                        Podcast12449.this.audioService.playerType = 2;
                                        Podcast12449.this.audioService.setActive(true);
                                }

                                Podcast12449.this.cacheSyncTask = new CacheSyncTask();

                                if(Podcast12449.this.cacheSyncTask != null)
                                        Podcast12449.this.cacheSyncTask.execute();

                                // Idle means stopped, or paused on some other playlist; only then
                                // may auto-play take over the service.
                                boolean serviceIdle = Podcast12449.this.audioService.isStopped() || (Podcast12449.this.audioService.isPaused()
                                        && !Podcast12449.this.playlist.isSamePlaylist(Podcast12449.this.audioService.getPlaylist()));
                                // If just received an auto play request, use it for the next track.
                                if(Podcast12449.this.autoPlayTrack >= 0)
                                {
                                        // The explicit track wins over autoPlayPending; both are
                                        // cleared after one try, whether or not playback started.
                                        if(serviceIdle)
                                                playTrack(Podcast12449.this.autoPlayTrack);

                                        Podcast12449.this.autoPlayTrack = -1;
                                        Podcast12449.this.autoPlayPending = false;
                                }
                                // Start playing?
                                else if(Podcast12449.this.autoPlayPending == true)
                                {
                                        if(serviceIdle)
                                                playTrack(0);
                                        Podcast12449.this.autoPlayPending = false;
                                }
                        }

                        // Force options menu update.
                        supportInvalidateOptionsMenu();
                }

                /** {@inheritDoc}. */
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                        // Only the bound flag is cleared; audioService keeps pointing at the old
                        // instance until onDestroy.
                        Podcast12449.this.serviceBound = false;
                }
        };

        /**
         * Connection for the cache service. On connect it selects the cache files, marks the audio
         * service active when it plays this playlist, gives the adapter the cache as its status
         * source and starts a sync of cache states; on disconnect the adapter is told to forget
         * the source.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
                /** {@inheritDoc}. */
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder)
                {
                        ServiceBinder downloadBinder = (ServiceBinder) binder;
                        Podcast12449.this.cacheService = (AudioCacheService) downloadBinder.serviceReference.get();
                        Podcast12449.this.cacheBound = true;

                        // Same file selection as the already-bound path in onStart.
                        Podcast12449.this.cacheService.setCurrentFile("audio_cache.dat");
                        Podcast12449.this.cacheService.loadCacheFileIfNotMarked("Podcast12449_cache.dat");

                        if((audioService != null) && (playlist != null))
                        {
                                if(playlist.isSamePlaylist(audioService.getPlaylist()))
                                        audioService.setActive(true);
                        }

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // Pass cache service to adapter.
                        if(adapter != null)
                                adapter.setCacheStatusSource(Podcast12449.this.cacheService);

                        Podcast12449.this.cacheSyncTask = new CacheSyncTask();

                        if(Podcast12449.this.cacheSyncTask != null)
                                Podcast12449.this.cacheSyncTask.execute();
                }

                /** {@inheritDoc}. */
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                        Podcast12449.this.cacheBound = false;
                        Podcast12449.this.cacheLoadTask = null;

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // Tell adapter to forget it.
                        if (adapter != null)
                                adapter.setCacheStatusSource(null);
                }
        };

        /**
         * Each run flips currentTimeView between VISIBLE and INVISIBLE, so the label blinks while
         * keeping its layout space; when the view is null nothing changes and blinkVisible is not
         * flipped. How often it runs is decided by BlinkTimer.
         */
        private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
                {
                @Override
                public void run()
                {
                    if(currentTimeView != null)
                    {
                        if(blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkVisible = (blinkVisible ? false : true);
                    }
                }
            }
        );

        /**
         * Receives cache service broadcasts. STATUS_CHANGE redraws all rows, DELETED shows a toast
         * only when the URI belongs to this playlist, LOADED for either of this screen's cache
         * files starts a new CacheSyncTask and a redraw, and a non-empty ERROR message is shown as
         * a long toast; loads of other files and cancellations change nothing on screen.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
                // Handle Activity broadcasts.
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
                        {
                                // Keep PlaylistAdapter in sync.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                        adapter.notifyDataSetChanged();
                        }
                        else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                        {
                                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                                if(uri != null)
                                {
                                        if ((uri.length() > 0) && (Podcast12449.this.playlist != null))
                                                Podcast12449.this.playlist.indexOfUri(uri);
                                }
                        }
                        else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
                        {
                                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                                boolean found = false;

                                if(uri != null)
                                {
                                        // A URI absent from this playlist gives -1 from
                                        // indexOfUri, so found stays false and no toast appears.
                                        if((uri.length() > 0) && (Podcast12449.this.playlist != null))
                                                found = (Podcast12449.this.playlist.indexOfUri(uri) != -1);

                                        if(found == true)
                                                Toast.makeText(Podcast12449.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                                }
                        }
                        else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
                        {
                                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

                                if(filename != null)
                                {
                                        // Only the shared cache file and this screen's own cache
                                        // file count; loads of any other file name are ignored.
                                        if(filename.equals("audio_cache.dat") ||
                                                filename.equals("Podcast12449_cache.dat"))
                                        {
                                                Podcast12449.this.cacheSyncTask = new CacheSyncTask();

                                                if(Podcast12449.this.cacheSyncTask != null)
                                                        Podcast12449.this.cacheSyncTask.execute();

                                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                                if (adapter != null)
                                                    adapter.notifyDataSetChanged();
                                        }
                                }
                        }
                        else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
                        {
                                // Nothing useful to do.
                        }
                        else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
                        {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                                if((errorMessage != null) && (errorMessage.length() > 0))
                                        Toast.makeText(Podcast12449.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                }
        }

        /**
         * Background pass that brings each playlist track's cache entry in line with storage and
         * the player. Pinned entries whose file is gone, or whose storage is unavailable, are
         * unpinned; downloaded entries are pinned when the file exists and reset to NONE when it
         * does not. With an audio service it also starts queued downloads when downloads are
         * allowed, marks playing or streaming entries that are not the current track as STOPPED,
         * and sets the current track's state from the service. The result says whether rows need
         * redrawing, which onPostExecute does on the main thread.
         */
        final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
        {
                /** {@inheritDoc}. */
                @Override
                protected Boolean doInBackground(Void... args)
                {
                    // Local flag for this pass, separate from the activity field of the same name
                    // that controls the refresh menu item.
                    boolean needRefresh = false;
                    // Both service references are copied once, so onStop setting cacheService to
                    // null does not change them mid-pass; the playlist field is still read
                    // directly.
                    final AudioCacheService cacheService = Podcast12449.this.cacheService;
                    final AudioService audioService = Podcast12449.this.audioService;

                    if((playlist != null) && (cacheService != null))
                    {
                        // Storage availability and download permission are checked once per pass,
                        // not per track.
                        boolean havePermission = StorageUtils.isExternalStorageAvailable();
                        boolean haveConnection = StorageUtils.isDownloadAllowed();

                        // Bring the cache state of every track in line with the files and the player.
                        if(audioService != null)
                        {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // When the service plays another playlist, items are compared with an
                            // empty item instead of the service's current one.
                            AudioItem currentItem = ((samePlaylist == true) ? audioService.getCurrentItem() : AudioItem.empty());

                            for(int count = 0, size = Podcast12449.this.playlist.size(); count < size; count++)
                            {
                                // Checking isCancelled on each track lets the cancel in onStop end
                                // the pass early.
                                if(isCancelled())
                                    break;

                                AudioItem item = playlist.getItem(count);

                                if(item != null)
                                {
                                    String uri = item.uri;
                                    boolean isCurrentTrack = item.isSameAs(currentItem);

                                    // Only URIs the cache already tracks are checked and updated
                                    // here; the current track can still get a state below even if
                                    // untracked.
                                    if(cacheService.isTracked(uri))
                                    {
                                        CacheItem cacheItem = cacheService.getItem(uri);

                                        if (cacheItem.pinned)
                                        {
                                            boolean hasIt = true;

                                            // Unavailable storage is treated the same as a missing
                                            // file, so every pinned entry is unpinned in that
                                            // case.
                                            if (havePermission == false)
                                                hasIt = false;
                                            else if ((cacheService == null) ||
                                                    (cacheItem.fileName == null) ||
                                                    (cacheItem.fileName.length() == 0))
                                                hasIt = false;
                                            else
                                            {
                                                // The cache service maps the stored file name to a
                                                // full path, and File.exists decides.
                                                String filePath = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);

                                                hasIt = file.exists();
                                            }

                                            if (hasIt == false)
                                            {
                                                cacheService.setPinned(uri, false);
                                                needRefresh = true;
                                            }
                                        }
                                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean hasIt = true;

                                            if (havePermission == false)
                                                hasIt = false;
                                            else if ((cacheService == null) ||
                                                    (cacheItem.fileName == null) ||
                                                    (cacheItem.fileName.length() == 0))
                                                hasIt = false;
                                            else
                                            {
                                                String filePath = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);

                                                hasIt = file.exists();
                                            }

                                            // Example: a DOWNLOADED entry whose file still exists
                                            // is pinned, while one whose file was deleted becomes
                                            // NONE; both outcomes request a redraw.
                                            if (hasIt == true)
                                                cacheService.setPinned(uri, true);
                                            else
                                                cacheService.setState(uri, CacheItem.CacheState.NONE);

                                            needRefresh = true;
                                        }

                                        // The state comes from the CacheItem fetched before the
                                        // updates above.
                                        CacheItem.CacheState currentState = cacheItem.state;

                                        // Queued entries start downloading only when downloads are
                                        // allowed and the item is remote and not live.
                                        if (haveConnection && (currentState == CacheItem.CacheState.QUEUED))
                                        {
                                            if ((item.isRemote() == true) && (item.type.isLiveStream() == false))
                                                cacheService.download(item.uri, false);
                                        }
                                        else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                                (currentState == CacheItem.CacheState.STREAMING))
                                        {
                                            // A PLAYING or STREAMING mark on anything but the
                                            // service's current track of this playlist is set to
                                            // STOPPED.
                                            if((samePlaylist == false) || (isCurrentTrack == false))
                                            {
                                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                                needRefresh = true;
                                            }
                                        }
                                    }

                                    if((samePlaylist == true) && (isCurrentTrack == true))
                                    {
                                        CacheItem.CacheState newState;

                                        // The service decides the current track's state: STREAMING
                                        // or PLAYING while playing, PAUSED when paused; when
                                        // stopped, continue skips the update for that track.
                                        if(audioService.isPlaying() == true)
                                        {
                                            if(audioService.isStreaming() == true)
                                                newState = CacheItem.CacheState.STREAMING;
                                            else
                                                newState = CacheItem.CacheState.PLAYING;
                                        }
                                        else if(audioService.isPaused() == true)
                                            newState = CacheItem.CacheState.PAUSED;
                                        else
                                            continue;

                                        cacheService.setState(uri, newState);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                        else // No audio service.
                        {
                            // Without an audio service only the pin and file checks run; queued,
                            // playing and current-track states are left untouched.
                            for(int count = 0, size = Podcast12449.this.playlist.size(); count < size; count++)
                            {
                                if(isCancelled())
                                    break;

                                AudioItem item = playlist.getItem(count);

                                if(item != null)
                                {
                                    String uri = item.uri;

                                    if(cacheService.isTracked(uri))
                                    {
                                        CacheItem cacheItem = cacheService.getItem(uri);

                                        if (cacheItem.pinned)
                                        {
                                            boolean hasIt = true;

                                            if (havePermission == false)
                                                hasIt = false;
                                            else if ((cacheService == null) ||
                                                    (cacheItem.fileName == null) ||
                                                    (cacheItem.fileName.length() == 0))
                                                hasIt = false;
                                            else
                                            {
                                                String filePath = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);

                                                hasIt = file.exists();
                                            }

                                            if (hasIt == false)
                                            {
                                                cacheService.setPinned(uri, false);
                                                needRefresh = true;
                                            }
                                        }
                                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean hasIt = true;

                                            if (havePermission == false)
                                                hasIt = false;
                                            else if ((cacheService == null) ||
                                                    (cacheItem.fileName == null) ||
                                                    (cacheItem.fileName.length() == 0))
                                                hasIt = false;
                                            else
                                            {
                                                String filePath = cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);

                                                hasIt = file.exists();
                                            }

                                            if (hasIt == true)
                                                cacheService.setPinned(uri, true);
                                            else
                                                cacheService.setState(uri, CacheItem.CacheState.NONE);

                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if(playlist != null)
                    {
                        AudioCacheService downloadServiceBinder = cacheService;
                    }

                    return(needRefresh);
                }

                /** {@inheritDoc}. */
                @Override
                protected void onCancelled()
                {

                }

                /** {@inheritDoc}. */
                @Override
                protected void onPostExecute(Boolean needRefresh)
                {
                    // Runs on the main thread; the adapter is redrawn only for a finished,
                    // uncancelled pass that changed something, and only while the list still
                    // exists.
                    if((isCancelled() == false) && (needRefresh == true) && (Podcast12449.this.recyclerView != null))
                    {
                        RecyclerView.Adapter adapter = Podcast12449.this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
        }
}
