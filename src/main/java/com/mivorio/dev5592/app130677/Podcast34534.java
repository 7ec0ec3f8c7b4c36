/*
 * Runs the podcast episode list screen: it shows a Playlist in a RecyclerView, drives playback by
 * sending action intents to a bound AudioService, and shows each episode's download and progress
 * state from a bound AudioCacheService. The playlist is either built on the spot from resource
 * arrays or, when those arrays mark it expandable, loaded or expanded by the
 * Podcast34534_PlaylistManager service, whose result comes back as a local broadcast and is handed
 * over through that manager's static current playlist. onStart binds both services and registers
 * four local receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters in
 * a fixed order, so the service fields may be null between those calls. Context menu entries
 * encode the action as the group id and the playlist index as the item id. Track info is shown
 * through the managed-dialog calls, with its text kept in fields that survive recreation through
 * the saved instance state.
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
import android.graphics.Bitmap;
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
 * Acts as its own View click listener and as item-click and context-menu listener for
 * PlaylistListener and PlaylistAdapter; updateAdapter passes this activity three times into the
 * PlaylistAdapter constructor.
 */
public class Podcast34534 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Static, so it applies to every instance. While true the context menu offers the two download
     * entries for remote items that are not cached yet; while false only those entries are left
     * out, and cancel, stream, pause, stop and rewind still appear.
     */
    private static boolean downloadEnabled = true;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, onCreate restores it and onPrepareDialog scrolls back to it; it is reset to 0
     * whenever new info is put into the dialog.
     */
    int infoScrollY;
    /**
     * The info strings are the text of the track info dialog. applyStreamInfo and the asset
     * failure path in onPrepareDialog fill them, and all six go through the saved instance state
     * so a recreated dialog shows the same text. An empty artist, album, year, stream or
     * description value hides that section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor only while it still
     * holds -1, and the share fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Stream URI compared by isNewHtml: when a live stream's URI equals it, onPrepareDialog skips
     * the stream download and opens the dialog with an empty result. Kept across recreation under
     * the key "LastBad7Html"; volatile makes a write from one thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. showTrackInfo and the asset
     * failure path set it, the dialog's OK button and its cancel clear it, and onPrepareDialog
     * fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog and onPrepareDialog reads it there; it is saved as a Parcelable, and a restored value
     * marks an info fetch that was under way.
     */
    AudioItem trackInfoItem;

    /**
     * Builds a PendingIntent that starts AudioService on track index of the given playlist. Flags
     * are 0, so an existing PendingIntent with the same requestCode and an equal intent (extras
     * are not compared) is returned with its old extras. Callers pass a fresh RequestCodes.next()
     * code to keep each one separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, final String playElementName, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, playElementName);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent that buildPlayPendingIntent wraps. It carries the track index, the
     * player type, the playlist id when a playlist is given, the playlist manager's action prefix
     * and, for a non-empty element name, a title. It also nests a PendingIntent for the manager's
     * load intent on Podcast34534_playlist.json, so whoever receives this intent can start that
     * same load.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, final String playElementName) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        // Player type 2 is the same value this activity writes to audioService.playerType wherever
        // it hands the service a playlist.
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34534_PlaylistManager.getActionPrefix());
        // A null or empty name leaves the TITLE extra out instead of sending an empty title.
        if (playElementName != null && !playElementName.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", playElementName);
        }
        Intent loadIntent = Podcast34534_PlaylistManager.createLoadIntent(context, "Podcast34534_playlist.json");
        // The nested PendingIntent also uses flags 0 and draws its own code from
        // RequestCodes.next(), separate from the outer requestCode.
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Permission flow state for setting a sound: group 1, 2 or 3 picks ringtone, notification or
     * alarm and doubles as the permission request code, while item is the playlist index. -1 in
     * either means nothing is pending; the deny, cancel and completion paths below reset both to
     * -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Builds the share text for one item as "title (artist, album, date) uri" inside the
     * listening_to string. Null or empty parts are left out with their commas, and the brackets
     * appear only when at least one part is present. For example title "Ep 1", artist "Ann", no
     * album and no date gives "Ep 1 (Ann) " followed by the URI. An item without a title yields
     * only its URI, or an empty string when that is missing too.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // In every branch a date is parsed with DateParser and formatted through DateUtils
                // as an abbreviated date in the device locale.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // With neither artist nor album the date goes straight after the opening
                        // bracket, with no leading comma.
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The URI always follows the titled description after one space.
                title += item.uri;
                desc = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Sets a ringtone, notification or alarm sound from track which once WRITE_EXTERNAL_STORAGE is
     * granted. Without the grant it either shows the rationale dialog first or requests at once,
     * using type as the request code so onRequestPermissionsResult can finish with the stored
     * item. With the grant it maps type 1, 2 or 3 to the matching RingtoneManager constant and
     * calls setSound directly.
     */
    private void setSoundWithPermission(final int type, final int which) {
        // Backup the passed in parameters because we may need access to them later
        pendingPermissionGroup = type;
        pendingPermissionItem = which;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored group serves as the request code, matching
                                        // the type this dialog was opened for.
                                        ActivityCompat.requestPermissions(
                                                Podcast34534.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        // showPermissionDialog attaches this same listener to the
                                        // Cancel button, so any id other than BUTTON_POSITIVE is a
                                        // refusal.
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The request code is type, 1 to 3, which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission to write to files.
            switch (type) {
                // A type other than 1, 2 or 3 sets nothing but still clears the pending state
                // below.
                case 1: {
                    setSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(which, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Podcast34534_PlaylistManager to load the playlist from Podcast34534_playlist.json,
     * passing maxAge in the MAX_AGE_MILLISECS extra. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist. Callers pass 24 hours (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadIntent =
                new Intent("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast34534_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34534_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and looked up again
     * by onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
     */
    private View infoView;

    /**
     * Receives an item with its download result, and is also called from onPrepareDialog when a
     * stream download is skipped. It clears the task fields at once, then does all dialog work in
     * a Runnable on uiHandler, which was created with the activity on the main thread: remove the
     * progress dialog, copy the result into the info fields, reset the scroll and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for an item. With no result, or with the very DownloadResult.empty()
     * instance (compared by reference), only the item title is shown; otherwise the stream's song
     * title is added below two line separators and five lines of stream statistics go into the
     * shoutcast section. Artist, album and year are cleared in both cases, and the description
     * comes from the item.
     */
    private void applyStreamInfo(AudioItem item, DownloadResult result) {
        String info;
        if (result == null || result == DownloadResult.empty()) {
            infoTitle = item.title;
            info = "";
        } else {
            final String NL = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.title + NL + NL + result.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // A nonzero status reads as online and 0 as offline; the following lines format
            // listener counts and bitrate from the same result.
            info  = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;
            info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL;
            info += getString(R.string.metadata_peak_listeners, result.peakListeners) + NL;
            info += getString(R.string.metadata_max_listeners, result.maxListeners) + NL;
            info += getString(R.string.metadata_bitrate, result.bitrate);
        }
        infoShoutcast = info;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription  = item.description;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service if bound, the local playlist, and
     * the REPEAT_MODE key in the shared preferences file opened here. A null or empty message
     * skips the toast, which is how the options menu calls it; the repeat indicator in onClick
     * passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused with its text swapped on each call; the
            // shuffle indicator in onClick shares the same object.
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
     * Shows an OK/Cancel dialog that routes both buttons to one listener, which tells them apart
     * by the button id; the cancel listener covers the back key or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when a cache service is present, the name is non-empty and a file exists at the
     * path that service maps the name to. The overload below takes the service as a parameter so
     * CacheSyncTask can use its own copy instead of the field.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used on API 23 and later while writing system settings is not allowed. It explains why, and
     * on OK opens the system's manage-write-settings screen for this package with
     * REQ_CODE_WRITE_SETTINGS; onActivityResult then re-checks and, if allowed, carries on with
     * the stored type and index.
     */
    private void requestWriteSettings(final int type, final int which) {
        pendingPermissionGroup = type;
        pendingPermissionItem = which;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Carries the service's current track and playback state over to the given playlist.
    private void syncPlaylistWithService(Playlist targetPlaylist) {
        // When the service's playlist already matches the activity's playlist, only the playback
        // state is copied. When it is the same playlist but not a match, the service's current
        // item is looked up in the target, first as an item and then by URI, and that index
        // becomes current. An unrelated service playlist makes the method return without handing
        // the target to the service.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // For example, if the service's playlist says track 3 is current but its item
                    // 3 is not the service's current item, the index is recomputed from the target
                    // instead of being trusted.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // no current track or current track is not the service's current track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = targetPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = targetPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the target's current index as it
                    // was.
                    if (targetPlaylist.isValidIndex(currentTrack)) {
                        targetPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so a fresh service receives
            // the target too.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text in statusText, which onSaveInstanceState keeps and onCreate reapplies, and
     * finds the title view lazily; playTrackAt and onStop clear trackTitleView so the next call
     * looks it up again.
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

    /**
     * Makes index current, then asks the service to play it with a PLAY intent carrying the index
     * and, when the cache service reports a saved position of 0 or more, a SEEK_TO extra so
     * playback starts there. The item comes from the adapter, so nothing plays before
     * updateAdapter has set one up, and nothing plays without a service. If the service is not
     * bound, binding follows the start request.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAction.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Only a value of 0 or more becomes SEEK_TO; a negative value sends no seek extra.
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playAction);
            trackTitleView = null;
            // serviceBindRequested is set first so onStart does not bind a second time; onStop
            // unbinds when either flag is set.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playAction, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that which is a
     * valid index, that the item is not a live stream and, for ringtones only, that the device has
     * telephony; each failure shows its own toast and stops. When all pass, SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and its broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setSound(final int which, final int type) {
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(which)) {
                    item = currentPlaylist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only ringtones are refused.
                    if (! isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setSound, and throws
     * IllegalArgumentException for any other value. The callers in this class pass only the three
     * types listed.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Yields "podcast_event" by lowercasing the literal prefix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so the ringtone check refuses only devices
     * that report PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; a read-only mount or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ids for the managed dialog calls: DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen; onActivityResult acts only on this code.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected and each item's
     * id carries the playlist index. The values 1, 2 and 3 equal the type codes
     * setSoundWithPermission uses for ringtone, notification and alarm.
     */
    private static final int GROUPID_SET_RINGTONE = 1;
    private static final int GROUPID_SET_NOTIFICATION = 2;
    private static final int GROUPID_SET_ALARM = 3;
    private static final int GROUPID_SHARE_TRACK = 4;
    private static final int GROUPID_INFO_ITEM = 6;
    private static final int GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUPID_DOWNLOAD_ONLY = 12;
    private static final int GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int GROUPID_STREAM = 14;
    private static final int GROUPID_PLAY_TRACK = 15;
    private static final int GROUPID_PAUSE_TRACK = 16;
    private static final int GROUPID_STOP_TRACK = 17;
    private static final int GROUPID_SEEK_TRACK_TO_START = 18;
    private static final int GROUPID_DELETE_FILE = 19;

    /**
     * Preference key under which setRepeatMode writes the repeat mode's enum name.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * selects loading over a local build in onCreate, makes onStop save the list and lets
     * onRestart reload or re-expand it; it survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available, in
     * updateAdapter or on service connection, and the flag is then cleared; onCreate sets it to
     * false.
     */
    private boolean autoStartPending;

    /**
     * Set when the activity hands over a non-configuration instance and cleared on every pause.
     */
    private boolean retainingInstance;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the string
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private TextView trackTitleView;

    private String statusText;

    /**
     * The list and its layout manager; saveListPosition and restoreListPosition read and set the
     * scroll position through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current playlist. It is replaced when the manager broadcasts a loaded or expanded list, and
     * on service connection by the service's own instance when both describe the same playlist, so
     * the two then share one object.
     */
    private Playlist playlist;

    private CacheStatusSource adapterSource;

    /**
     * progressRunnable and the POSITION_CHANGED handler touch these only while seekBar is
     * non-null; onStop sets seekBar to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int toolbarSwatch;

    /**
     * Set from the ServiceBinder's reference in the connection callbacks. audioService is nulled
     * in onDestroy and cacheService in onStop, so callers check them for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The requested flag is set when bindService is called and the bound flag when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still under way is released too. The serviceBound and serviceBindRequested pair below
     * works the same way for the audio service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The latest CacheSyncTask started by startCacheSync; onStop cancels it before clearing
     * cacheService.
     */
    private CacheSyncTask cacheTask;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the set-sound groups in onContextItemSelected; while false, selecting those
     * groups does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share entry to each context menu and allows the share group;
     * showShareAction decides whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by blinkRunnable on each run to alternate the time view's visibility.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to change dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast manager used to register and unregister the four receivers in onStart
     * and onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. Whichever of updateAdapter or the audio service connection first sees both
     * playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Empty body, so the superclass version is not called when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Title and type below are what this screen reports to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles only the return from the write-settings screen. If writing is now allowed and both
     * pending values are set, it resumes with setSoundWithPermission, which may still ask for
     * storage permission; if not allowed, the pending request is dropped. Every result still goes
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores the info dialog and refresh state from a saved bundle, reads an
     * autoplay index on a fresh start, and then picks one of three ways to get the playlist: load
     * it through the manager, build it locally from resource arrays, or wait for a manager
     * operation already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34534_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Marks that an info dialog or an info fetch is being brought back, which makes the
        // playlist load below pass a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshInProgress records a refresh progress requested before the menu existed;
            // onCreateOptionsMenu shows it once the refresh item is there.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only when there is no saved state, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved file and
        // the refresh action is enabled, while a non-expandable one is built here from the track
        // arrays and shown at once. When the manager is busy, its later broadcast delivers the
        // playlist instead.
        if (! Podcast34534_PlaylistManager.isLoading(this)) {
            boolean canExpand = Playlist.isExpandable(this, R.array.Podcast34534_track_types, R.array.Podcast34534_track_files);
            playlistExpandable = canExpand;
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start allows a saved copy up to 24 hours old (1000 * 60 * 60 * 24 =
                // 86,400,000 ms); restoring track info passes 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? (1000L * 60L * 60L * 24L) : (0L);
                loadPlaylist(maxAge);
            } else {
                // Uses the same name, source, repeat mode and detail activity as expandPlaylist,
                // with shuffle taken from currentShuffleMode().
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast34534/podcast_playlist_118";
                builder = builder.addTracks(this, R.array.Podcast34534_track_files,
                    R.array.Podcast34534_track_titles, R.array.Podcast34534_track_descriptions, R.array.Podcast34534_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34534_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // After recreation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34534_track_types, R.array.Podcast34534_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress now; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it later.
            if (Podcast34534_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running fetch,
     * forgets the item and removes the dialog. The info dialog wraps infoView, and both its OK
     * button and its cancel clear showingTrackInfo so saved state no longer records it as open.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            case DIALOG_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts fetching info for trackInfoItem: live streams go to a
     * Downloader unless their URI equals lastBadHtml, in which case the info dialog opens at once
     * with an empty result; asset items go to AssetInfoTask through a file descriptor; other items
     * go to RemoteInfoTask by URI, and each started task is stored in infoTask. For the info
     * dialog, copies the info fields into infoView. The framework calls this on each showDialog,
     * so each request starts a fresh fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Downloader downloader = new Downloader(new Podcast34534TrackInfoDownloadListener(this, audioItem));
                            infoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new Podcast34534TrackInfoLoadedCallback(this, audioItem);
                        // Assets are opened through an AssetFileDescriptor. Other items go to
                        // RemoteInfoTask by URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when there is
                                // one: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3",
                                // while a null or empty folder opens the URI as given.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog still opens,
                                // posted through uiHandler, with the item's title and description
                                // and the other sections empty.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            infoTitle = audioItem.title;
                                            infoAlbum = "";
                                            infoArtist = "";
                                            infoYear = "";
                                            infoDescription = audioItem.description;
                                            infoShoutcast = "";
                                            infoScrollY = 0;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask fileInfoTask = new RemoteInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch; the progress dialog is removed in a posted Runnable
                    // instead of while it is being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Fills infoView only while showingTrackInfo is true. Each of the artist, album,
                // year, stream and description sections shows its heading, divider and text when
                // the value is non-empty and is set to GONE otherwise, so values from an earlier
                // track do not stay visible in the reused view.
                if (showingTrackInfo && infoView != null) {

                    TextView textView;

                    textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The shoutcast section shows the stream statistics that applyStreamInfo
                    // builds.
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView can move; infoScrollY is 0 for fresh info and the
                                // saved offset after recreation.
                                scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, infoScrollY); } });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Inflates the options menu, pins the share item as an action with its icon or removes it, and
     * keeps the refresh item only while needRefreshAction is set. refreshMenuItem is kept for the
     * refresh progress methods, and a refresh marked in progress before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows goto_current_track only when the service holds this same playlist and that playlist
     * has a current index other than -1; the same test guards that item in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canGotoTrack = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playing && currentTrack != -1) {
                    canGotoTrack = true;
                }
            }
            item.setVisible(canGotoTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu for one track, using the group id for the action and the track index as item
     * id. Remote items that are not downloaded get download, cancel, stream, pause, stop and
     * rewind entries chosen from the cache state; any other item gets play, pause, stop, rewind
     * and delete chosen from the playlist's playback state. Without a cache service only share can
     * be added.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                String uri = item.uri;
                if (downloadEnabled) {
                    CacheItem.CacheState state = cacheService.getState(uri);
                    // Download is offered only when the cache state is not QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. For example state NONE gives both download entries,
                    // while STREAMING gives plain download only, because download-and-play is left
                    // out while streaming.
                    boolean downloadable = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (downloadable) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUPID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUPID_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean downloading = cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(GROUPID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = cacheService.getState(uri);
                // Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING; a QUEUED
                // item can still be streamed.
                boolean streamable = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (streamable) {
                    menu.add(GROUPID_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // current means the service holds this playlist and index is its current track;
                // pause needs the service playing, stop needs it playing or paused, and rewind
                // also needs a position above 0.
                boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = playing && playlist.isCurrentIndex(index);
                if (current && audioService.isPlaying()) {
                    menu.add(GROUPID_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUPID_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUPID_SEEK_TRACK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // A track that is not current but has a saved position above 0 can still be
                    // rewound, which only resets that stored position.
                    menu.add(GROUPID_SEEK_TRACK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean current = playing && playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.playbackState;
                // This branch reads the playlist's own playbackState instead of asking the
                // service: play is offered unless this track is current and Playing, pause while
                // Playing or Preparing, and stop while not Stopped.
                if (!current || state != AudioService.PlaybackState.Playing) {
                    menu.add(GROUPID_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
                }
                if (current) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUPID_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUPID_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUPID_SEEK_TRACK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUPID_SEEK_TRACK_TO_START, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items the cache reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(GROUPID_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(GROUPID_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the action chosen in the track context menu. An item id of -1 is not a track entry and
     * goes to super, as does an unknown group; handled groups return true even when a precondition
     * fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUPID_INFO_ITEM: {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog of
                        // the progress dialog reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            case GROUPID_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // The write-settings grant is sought first; storage permission follows inside
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
            }
            break;
            case GROUPID_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
            }
            break;
            case GROUPID_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
            }
            break;
            case GROUPID_PLAY_TRACK:
            case GROUPID_STREAM: {
                // Play and stream both go through playTrackAt; the menu adds only one of them for
                // any item.
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34534");
            }
            break;
            case GROUPID_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when index is the current track of the playlist the
                    // service holds; for any other index the selection is ignored.
                    if (playing && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case GROUPID_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            case GROUPID_SEEK_TRACK_TO_START: {
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // reset; for any other track only the stored progress is reset. Either way the
                    // list is redrawn so the row shows the change.
                    if (playing && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case GROUPID_DELETE_FILE: {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts AudioCacheService with the URI. The DELETED
                        // broadcast then shows a toast when the URI belongs to this playlist.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            case GROUPID_SHARE_TRACK: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String desc = describeItem(audioItem);
                            // If the described text is empty, sharing falls back to the
                            // listening_to text with the app name.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case GROUPID_DOWNLOAD_AND_PLAY: {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    // Only remote items that are not live streams are downloaded; selecting this
                    // for any other item does nothing.
                    if (audioItem != null && audioItem.isRemote() && (! audioItem.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        // The PendingIntent starts AudioService with a PLAY intent for this index,
                        // and a fresh request code keeps it apart from an earlier download's
                        // intent.
                        PendingIntent autoPlayIntent = Podcast34534.buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                // attached.
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34534");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case GROUPID_DOWNLOAD_ONLY: {
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && (! audioItem.type.isLiveStream())) {
                        // Same bound-or-intent pattern as download-and-play, with AUTOPLAY false
                        // and no PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case GROUPID_CANCEL_DOWNLOAD: {
                Playlist currentPlaylist = playlist;
                // Cancel needs the bound cache service; without it the selection does nothing.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Handles toolbar actions. The shuffle cases change the local playlist but leave handled
     * false, so those items also reach super; the repeat cases count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                // Opens the episode screen on the current track when the service holds this
                // playlist, sharing the playlist through the manager's static setter; otherwise it
                // shows no_current_track.
                boolean canGotoTrack = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    if (playing && currentTrack != -1) {
                        canGotoTrack = true;
                    }
                }
                if (canGotoTrack) {
                    Intent intent = new Intent(this, Podcast34534_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast34534_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;

            case R.id.share: {
                // Share text comes from the service's now-playing line plus its current item's URI
                // while the service is active, otherwise from the playlist's current item; if both
                // give nothing, it falls back to the app name. A now-playing line equal to the
                // no_track string is ignored.
                String desc = "";
                if (audioService != null && audioService.isActive()) {
                    String statusLine = audioService.getNowPlayingText();
                    if (statusLine != null && statusLine.length() > 0 && (!statusLine.equals(getString(R.string.no_track)))) {
                        desc = getString(R.string.listening_to, statusLine);
                    }

                    final AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first so updateAdapter can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34534");
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a storage permission request from setSoundWithPermission, whose request codes 1, 2
     * and 3 mean ringtone, notification and alarm. On a grant it calls setSound with the stored
     * index; for example code 2 granted with pendingPermissionItem 5 sets track 5 as the
     * notification sound. The pending values are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Loads the banner into the same container onCreate uses when the base class reports the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels an info fetch still running and drops the item and service references before the
     * activity goes away.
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
     * Reads the default play mode, binds AudioService with a START intent, starts and binds
     * AudioCacheService, and registers the four local receivers. Each step runs only if not
     * already done, and onStop undoes them, so a start after a stop redoes each one.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its importance while bound. If it is already bound, only the
        // cache file setup from cacheConnection is repeated.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_INFO_FILENAME);
        }

        // Receivers are created and registered only while null; onStop unregisters them and sets
        // them back to null.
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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * its static setCurrentPlaylist, set just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast34534_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34534_playlist.json");
        Podcast34534_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Tears down in an order that matters: the playlist is saved, the cache sync task is cancelled
     * while cacheService is still set, the audio service is unbound, the adapter drops its cache
     * source, the cache is asked to save using the still-set service, and only then is the cache
     * service unbound and its field cleared. Receivers are then unregistered, cached views dropped
     * and the refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saved only for expandable playlists and only when the manager is not already saving.
        if (playlistExpandable && (! Podcast34534_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Must come before cacheService is cleared below, since the service is passed in.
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
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and refresh flags under the keys onCreate reads back. The scroll
     * offset is read from the live ScrollView and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cache info file loaded on connection; a LOADED broadcast for either it or "audio_cache.dat"
     * restarts the cache sync.
     */
    private static final String AUDIO_CACHE_INFO_FILENAME = "Podcast34534_cache.dat";
    /**
     * Each run flips the current time view between visible and invisible, so successive runs make
     * it blink; it does nothing while that view has not been found.
     */
    private BlinkTimer blinkRunnable =  new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (timeBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkOn = ! timeBlinkOn;
        }
    }});

    /**
     * Moves the seek bar and time text to the service's position, showing "0:00" when the position
     * is -1, and reposts itself every 1000 ms while the service is playing. It stops once playback
     * stops or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view lazily and keeps it for later calls.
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
     * Playing here means only that the service holds the same playlist as this activity, not that
     * audio is sounding; the AudioServiceReceiver and the previous and next buttons use it.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
             playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Handles the transport and indicator views by id. Play hands the playlist to the service and
     * plays its current index, pause and stop send actions to the service, and previous and next
     * go to the service when it holds this playlist and otherwise only move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // With no playlist the index sent is 0; otherwise it is the playlist's current
                // index.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34534");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle on the local playlist only; the shared toast
            // shows the new mode.
            String message;
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing mode
            // treated as OFF; setRepeatMode applies, stores and announces each step.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message = "";
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
            }
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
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
     * Opens the episode screen for a tapped row by handing AdLoader.showInterstitial an
     * ActivityLaunchAction that wraps the intent, passing the index as TRACK_INDEX and the
     * playlist through the manager's static setter. A negative position is ignored, and CLEAR_TOP
     * clears activities above an existing episode screen instead of stacking another.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast34534_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast34534_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * For expandable playlists, checks the manager's stored status on return: EXPANDED triggers
     * another expansion and SAVED a load that allows a copy up to 24 hours old; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status;
            status = Podcast34534_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (1000L * 60L * 60L * 24L);
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Scrolls to the row index that saveListPosition wrote to this activity's private preferences,
     * or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index. Nothing is written before layoutManager
     * exists.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor  editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Gives the manager a playlist built without adding tracks, carrying this screen's name,
     * source, modes and detail class, through its static setter, then sends the ids of the four
     * track resource arrays and the file name with SAVE_AFTER_EXPANDING set. The result arrives as
     * PLAYLIST_EXPANDED, and the progress shown here is hidden there, on an ERROR_EXPANDING
     * status, or in onStop.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast34534_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast34534/podcast_playlist_118";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34534_Episode";
        Podcast34534_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34534_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34534_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34534_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34534_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34534_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Starts a new CacheSyncTask and keeps it in cacheTask; it is called when either service
     * connects and when a cache file finishes loading.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Connection to AudioService. On connect it reconciles playlists, starts a cache sync and
     * handles a pending autoplay; on disconnect it only clears serviceBound and leaves
     * audioService set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // If the service has no tracks it takes this playlist. If it holds the same playlist,
            // the activity adopts the service's instance and points the adapter at it, so both
            // share the current index and state. A different playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean hasServicePlaylist = (servicePlaylist != null && servicePlaylist.size() != 0);
                if (! hasServicePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                startCacheSync();
                // The service counts as idle when stopped, or when paused on some other playlist;
                // only then does an autoplay request start a track, and the request is consumed
                // either way.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects the connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it sets the current cache file, loads this
     * screen's cache info file, re-activates the audio service if it holds this playlist, gives
     * the adapter the service as cache status source and starts a sync. On disconnect the adapter
     * loses its source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_INFO_FILENAME);

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * On first use creates the adapter with the playlist and the cache service, which may still be
     * null; later calls swap in the playlist and, when available, the cache source. It then
     * restores the scroll position and, with both playlist and service present, consumes a pending
     * autoplay the same way the audio connection does.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast34534);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay index and no pending auto start there is nothing to start.
                if (!autoStartPending) {
                    return;
                }
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * refreshMenuItem is the menu's refresh item, or null when the menu is not built or has no
     * refresh entry. refreshInProgress records progress requested while that item was missing, and
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view now when the menu has it; otherwise sets
     * refreshInProgress so onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshProgress() {
        final MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.expandActionView(menuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears the pending flag in both cases.
     */
    private void hideRefreshProgress() {
        final MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Keeps the last toolbar swatch and ignores -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int statusBarSwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with what
     * AudioService is playing. It runs on a background thread, reads playlist and audioService from
     * the activity directly and takes cacheService once at the start. onStop still cancels it before cacheService
     * is cleared. Returns true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is read once; the rest of the run uses this copy even if onStop clears the
            // field meanwhile.
            final AudioCacheService cacheService = Podcast34534.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = ((playing) ? (audioService.getCurrentItem()) : (AudioItem.empty()));
                    int itemCount = playlist.size();
                    // Copy the service's current track status to our cache
                    for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A pinned record whose file is gone, or whose storage is unavailable,
                            // is unpinned. An unpinned DOWNLOADED record is pinned when its file
                            // is present and reset to NONE when it is not; for example a
                            // DOWNLOADED item whose file was removed becomes NONE and the list is
                            // redrawn.
                            if (cacheItem.pinned) {
                                if (!(cacheAllowed && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // While downloads are allowed a QUEUED record starts downloading
                            // again, for remote non-stream items only. A PLAYING or STREAMING
                            // record on a track the service is not on becomes STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && (! item.type.isLiveStream())) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && ((! playing) || (! sameTrack))) {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the service's current track in this playlist, the record mirrors the
                        // service: STREAMING or PLAYING while it plays, PAUSED while paused, and
                        // unchanged otherwise.
                        if (!playing || !sameTrack) {
                            continue;
                        }
                        CacheItem.CacheState status;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        cacheService.setState(uri, status);
                        changed = true;
                    }
                } else {
                    // Service not available.
                    int itemCount = playlist.size();
                    // Without the service only pinned and downloaded records are reconciled with
                    // the disk; playing states are left as they are.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheAllowed && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the run was not cancelled and changed a record.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if ((! isCancelled()) && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both install the manager's current playlist
     * with repeat OFF and the present shuffle mode, sync it with the service, rebuild the adapter
     * and, if the service was on the old list, hand it the new one; LOADED also saves it and
     * EXPANDED also hides the refresh progress. NOT_LOADED falls back to expanding, and an ERROR
     * whose status is ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false when there is no
                // service or it holds a different playlist, true when it holds none or the same
                // one.
                boolean playing = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Podcast34534_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // Writes the list back right after loading, now carrying the repeat and
                    // shuffle modes set above.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Podcast34534_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts that
     * follow a setSound request.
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
     * Reacts to cache service broadcasts: a status change redraws the list, a deletion shows a
     * toast when the URI belongs to this playlist, a finished load of either cache file starts a
     * sync and redraws, and an error with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Intent receivedIntent = intent;
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = receivedIntent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = receivedIntent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast34534.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = receivedIntent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(AUDIO_CACHE_INFO_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast34534.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. A state change redraws the
     * list, a position change moves the seek bar and time text while seekBar is set, and a
     * non-null error message replaces the track title, which also goes into statusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlaylistPlaying()) {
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
                    int seekTo = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
