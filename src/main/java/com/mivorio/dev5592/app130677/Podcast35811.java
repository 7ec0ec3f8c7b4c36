/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services, an AudioService player and an AudioCacheService. onStart binds both services and
 * registers local receivers for cache, player, ringtone and playlist-manager broadcasts. onStop
 * saves, cancels the cache sync, unbinds and unregisters. The playlist is built from resource
 * arrays, or loaded and expanded by Podcast35811_PlaylistManager, whose broadcasts replace the
 * shared playlist field and hand it to a player already on the same list. A CacheSyncTask
 * reconciles cache entries with files and with the player, and each row's context menu offers
 * actions chosen from cache and playback state.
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.AdvanceReason;
import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistSource;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity implements the list's click and context-menu callbacks itself, which is why
 * refreshAdapter passes this activity as the adapter's listeners.
 */
public class Podcast35811 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups.
    private static final int GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 share their values with the sound-type codes 1, 2 and 3 that
     * setAsSoundWithPermission and onRequestPermissionsResult switch on.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Every context entry uses the row's playlist position as its item id, so the group id selects
     * the action and the item id selects the track in onContextItemSelected.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so it gates the download entries for every instance. Inside onCreateItemContextMenu,
     * a local of the same name shadows it for each item.
     */
    private static boolean showDownloadAndPlay = true;
    /**
     * Shared helper that isParentReachable asks, with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Background pass over the current playlist that reconciles each tracked cache entry with the
     * files on disk and with the player's current track, then redraws the list if anything
     * changed. A new instance is started when either service connects and when one of this
     * screen's cache files finishes loading. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Local copy, so onStop clearing the field does not affect a running sync.
            final AudioCacheService audioCacheService = Podcast35811.this.audioCacheService;
            // Becomes true on any pin or state change, so onPostExecute redraws the list only when
            // needed.
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, foundFile stays false below, so every
                // pinned or downloaded entry is treated as having no file.
                boolean checkFilesExists = StorageUtils.isExternalStorageAvailable();
                // Decides whether entries left QUEUED are handed back to the cache service for
                // download.
                boolean restartPending = StorageUtils.isDownloadAllowed();

                // With a player bound, the loop also reconciles playing and streaming states
                // against the player's current item. Without one, the else branch runs only the
                // file checks.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds a different playlist, rows are compared against
                    // AudioItem.empty(), so no row of this list is matched as the current track.
                    AudioItem info = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    // isCancelled is checked on every iteration so that onStop's cancel ends a
                    // long pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String audioUrl = item.uri;
                            boolean sameItem = item.isSameAs(info);
                            // Untracked URLs skip the cache checks but can still be given the
                            // playing state further down.
                            if (audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                                // A pinned entry keeps its pin only if its file is found.
                                // Otherwise the pin is cleared and counted as a change.
                                if (cacheItem.pinned) {
                                    boolean foundFile = false;
                                    if (checkFilesExists) {
                                        if (audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            // The entry stores only a file name. getFilePath turns
                                            // it into the path that File.exists checks.
                                            String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                            foundFile = new File(filePath).exists();
                                        }
                                    }
                                    if (!foundFile) {
                                        audioCacheService.setPinned(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundFile = false;
                                    if (checkFilesExists) {
                                        if (audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                            foundFile = new File(filePath).exists();
                                        }
                                    }
                                    if (foundFile) {
                                        audioCacheService.setPinned(audioUrl, true);
                                    } else {
                                        audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // A QUEUED entry restarts only for remote, non-live items while
                                // downloads are allowed. A PLAYING or STREAMING entry that is not
                                // the player's current track in this list is reset to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (restartPending && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The player's current track is then marked STREAMING, PLAYING or
                            // PAUSED from the live service state, whatever the cache had recorded.
                            // A stopped player changes nothing here.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setState(audioUrl, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player the same file checks run. A pinned entry whose file is
                    // present, and an entry in any other state, are skipped by continue, so only
                    // real changes set result.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String audioUrl = item.uri;
                            if (audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                                if (cacheItem.pinned) {
                                    boolean foundFile = false;
                                    if (checkFilesExists) {
                                        if (audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                            foundFile = new File(filePath).exists();
                                        }
                                    }
                                    if (!foundFile) {
                                        audioCacheService.setPinned(audioUrl, false);
                                    } else {
                                        continue;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundFile = false;
                                    if (checkFilesExists) {
                                        if (audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                            foundFile = new File(filePath).exists();
                                        }
                                    }
                                    if (foundFile) {
                                        audioCacheService.setPinned(audioUrl, true);
                                    } else {
                                        audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }  else {
                                    continue;
                                }
                                // Reached only after an unpin, a re-pin or a reset to NONE.
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw is skipped if the task was cancelled, nothing changed, or the list view
            // is gone.
            if (!isCancelled() && result && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Filled in onCreate from AppUtils.getAccentColor while it is still -1, then passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultIconId = -1;

    // Builds a PendingIntent that starts playback of the given track.
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist,
                                                int trackNumber, String title,
                                                int requestCode) {
        // With flags 0, Android returns an existing PendingIntent if one already matches the
        // request code and an equal intent, with its old extras kept. Callers therefore pass a
        // fresh code from RequestCodes.next().
        Intent intent = buildPlayIntent(context, playlist, trackNumber, title);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a list is given, the playlist manager's action prefix and an optional
     * title. It also carries a PendingIntent the service can fire to have the playlist manager
     * load the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackNumber, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                   context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackNumber);

        // Player type 2 is the same value this activity writes to audioService.playerType
        // everywhere else.
        int playerType = 2;
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", playerType);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast35811_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // PendingIntent the service can use to load the playlist.
        Intent loadIntent = Podcast35811_PlaylistManager.createLoadIntent(
                    context, "Podcast35811_playlist.json");
        int flags = 0;
        // A fresh request code on each call keeps this load PendingIntent from matching one made
        // earlier.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, flags);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * True while the track-info dialog is up. It is saved and restored across recreation, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text that onPrepareDialog puts into DIALOG_TRACK_INFO. Keeping
     * them in fields lets onSaveInstanceState carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text shown in the track title view, saved so that onCreate can show it again.
     */
    private String statusText;

    /**
     * Sound-type code 1, 2 or 3 and the playlist position, remembered while a permission prompt or
     * the settings screen is open. A value of -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's list, a failed load starts an expansion from the resource arrays, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It records whether the player
                // held the old list or no list at all, which decides whether the player is
                // switched to the new one.
                boolean samePlaylist = audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService
                                        .getPlaylist()
                                        .isSamePlaylist(playlist));

                // Repeat is reset to OFF. Shuffle carries over from the old list or the player
                // through getShuffleMode, which must run before the field is replaced.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field, so the assignments below go through
                // Podcast35811.this to update the activity's playlist.
                Playlist playlist = Podcast35811_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast35811.this.playlist = playlist;
                    Podcast35811.this.playlist.repeatMode = repeatMode;
                    Podcast35811.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylistState copies the player's current index and playback state onto
                    // the new list before the adapter draws it.
                    syncPlaylistState(Podcast35811.this.playlist);
                    refreshAdapter();

                    // Only the loaded branch saves the list back. The expand request that
                    // expandPlaylist sends already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(Podcast35811.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so that the goto-current-track item's visibility
                    // reflects the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a new one is built from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService
                                                .getPlaylist()
                                                .isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast35811_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast35811.this.playlist = playlist;
                    Podcast35811.this.playlist.repeatMode = repeatMode;
                    Podcast35811.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(Podcast35811.this.playlist);
                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(Podcast35811.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not a playlist came back, so the spinner does not stay on after
                // an expansion finishes.
                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only ERROR_EXPANDING ends the refresh spinner. Every other status is
                        // ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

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
     * The running track-info task, if any. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. It is set before DIALOG_TRACK_PROGRESS is shown, saved
     * across recreation so the fetch can resume, and cleared when showTrackInfo runs.
     */
    AudioItem pendingAudioItem;

    /**
     * Written to and restored from the saved instance state. isNewHtml treats a URL equal to it as
     * already seen.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String fileUrl) {
        boolean result = (fileUrl != null) &&
                         (!fileUrl.equals(lastBadHtml));
        return result;
    }

    /**
     * Builds the "listening to" share text: the title, then any of artist, album and date in
     * parentheses, then the item URI. For example, title "Ep 1", artist "Ann", no album and a date
     * give "Ep 1 (Ann, <formatted date>) <uri>". Without a title only the URI is used. For a null
     * item the format receives an empty string.
     */
    private String describeItem(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String yearStr = item.date;

                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (yearStr != null) && yearStr.length() > 0;
                // Only fields that have text are joined, separated by ", ", so the parentheses
                // never open with an empty part.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            // DateParser.parse turns the stored string into a Date. DateUtils
                            // formats it as a date with abbreviated names and no time.
                            Date yearDate = DateParser.parse(yearStr);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                Date yearDate = DateParser.parse(yearStr);
                                nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (hasYear) {
                            Date yearDate = DateParser.parse(yearStr);
                            nowPlaying += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    nowPlaying += ")";
                }
                // nowPlaying holds at least the title here, so a space always separates it from
                // the URI.
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // With a null item, or one with neither title nor URI, the format argument is an empty
        // string.
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by whichever of onServiceConnected or refreshAdapter first has both a playlist
     * and a player.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Requests that track 0 be played once the playlist and player are both ready. Both consumers
     * clear it after checking.
     */
    private boolean autoPlayPending;

    /**
     * Binding callbacks for AudioService. On connect the service is taken from the binder's
     * reference, the playlist is shared with it or adopted from it, a cache sync is started, and
     * any pending auto-play is handled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A player with no list, or an empty one, gets this activity's list. A player
                // already on the same list wins instead, and its copy becomes the activity's
                // playlist so index and state stay in step.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter is switched to the service's copy too. Otherwise it would keep
                    // drawing the replaced object.
                    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The player counts as idle when stopped, or when paused on another list.
                // Auto-play therefore never interrupts something playing, or something paused on
                // this list.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both auto-play requests are cleared whether or not a track started, so each
                // fires at most once.
                if (pendingAutoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Marks the index as current, hands this list to the player and starts the PLAY action with
     * the track index. When the cache has a saved position for the URI, a SEEK_TO offset is added.
     * The item is read through the adapter, so with no adapter, an empty slot or no bound player
     * nothing starts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                // A saved progress of 0 or more is passed as the resume point. A negative value
                // adds no seek extra.
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }

            // Starting the service as well keeps it running after this activity unbinds. A bind is
            // requested only when no connection exists yet.
            startService(playIntent);
            // Cleared so that setStatusText looks the view up again on next use.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binding callbacks for AudioCacheService. On connect it selects the cache files, wires the
     * adapter to the service and starts a sync. On disconnect the adapter stops reading cache
     * state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and loads this screen's own file unless it is already
            // marked. A LOADED broadcast naming either file then starts another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast35811_cache.dat");
            if (audioService != null) {
                // The player is marked active only when it already holds this list.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                // Lets the adapter read each row's download state straight from the service.
                adapter.setCacheStatusSource(audioCacheService);
            }

            // Check the current state of the cache.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself stays set here. onStop clears it when unbinding.
            cacheBound = false;
            audioCache = null;

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                // Rows stop showing cache state until the service reconnects.
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Builds the long-press menu for one row, using the row position as every entry's item id.
     * Remote items not yet downloaded get download, cancel and stream entries chosen from their
     * cache state. Other items get play and delete. Both branches add pause, stop and rewind
     * depending on whether the row is the player's current track. While the cache service is
     * unbound, only share can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header is the item's title, or a generic title when the position holds no
                // item.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // The first branch covers remote URLs that are not local files and not yet in the
                // cache. Every other item falls to the play and delete branch below.
                if (item != null &&
                    item.isRemote() &&
                    !item.isLocalFile() &&
                    !audioCacheService.isDownloaded(item.uri)) {
                    if (showDownloadAndPlay) {
                        // This local shadows the static flag. It is switched off when the item is
                        // already queued, downloading, downloaded or playing, since downloading
                        // again makes no sense then.
                        boolean showDownloadAndPlay = true;
                        String audioUrl = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getState(audioUrl);
                            if (status == CacheItem.CacheState.QUEUED ||
                                status == CacheItem.CacheState.DOWNLOADING ||
                                status == CacheItem.CacheState.DOWNLOADED ||
                                status == CacheItem.CacheState.PLAYING) {
                                showDownloadAndPlay = false;
                            }
                        }
                        if (showDownloadAndPlay) {
                            ////////////////////////////////////////////////////
                            // Download and play (not offered while streaming.)
                            /////////////////////////////////////////////////
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Example: an item in STREAMING state gets Download but not
                                // Download and play.
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            /////////////////////////////////////////////////
                            // Download only
                            /////////////////////////////////////////////////
                            menu.add(GROUP_DOWNLOAD, position, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    boolean showCancel = false;
                    String audioUrl = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getState(audioUrl);
                        // Cancel is offered only while a download is running.
                        showCancel = (status == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (showCancel) {
                        ////////////////////////////////////////////////////
                        // Cancel download.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStream = false;
                    String fileUrl = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getState(fileUrl);
                        // Stream is hidden once the item is streaming, downloading, downloaded or
                        // playing. States such as QUEUED, PAUSED, STOPPED and NONE still offer it.
                        showStream = (status != CacheItem.CacheState.STREAMING) &&
                                     (status != CacheItem.CacheState.DOWNLOADING) &&
                                     (status != CacheItem.CacheState.DOWNLOADED) &&
                                     (status != CacheItem.CacheState.PLAYING);
                    }
                    if (showStream) {
                        ////////////////////////////////////////////////////
                        // Stream audio.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_STREAM, position, 0,
                                 R.string.audio_context_menu_stream);
                    }

                    boolean samePlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    // A row is the current track only if the player holds this same list and the
                    // list's current index is this position.
                    boolean currentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    // In this branch pause and stop follow the live player state. In the branch
                    // below they follow playlist.playbackState.
                    if (currentTrack && audioService.isPlaying()) {
                        ////////////////////////////////////////////////////
                        // Pause playback.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_PAUSE, position, 0,
                                 R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        ////////////////////////////////////////////////////
                        // Stop playback.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_STOP, position, 0,
                                 R.string.audio_context_menu_stop);
                        // Rewind is offered for the current track once playback has moved past 0,
                        // and for any other row whose saved cache progress is above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean samePlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean currentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    // Read from the playlist object, whose state syncPlaylistState copies from the
                    // player.
                    PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current track and already Playing. A
                    // Preparing, paused or stopped current row still gets it.
                    if (!currentTrack || state != PlaybackState.Playing) {
                        ////////////////////////////////////////////////////
                        // Play this item.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_PLAY, position, 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Pause also covers Preparing, so a track that is still getting ready can
                        // be paused.
                        if (state == PlaybackState.Playing ||
                            state == PlaybackState.Preparing) {
                            ////////////////////////////////////////////////////
                            // Pause playback.
                            ////////////////////////////////////////////////////
                            menu.add(GROUP_PAUSE, position, 0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            ////////////////////////////////////////////////////
                            // Stop playback.
                            ////////////////////////////////////////////////////
                            menu.add(GROUP_STOP, position, 0,
                                     R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        ////////////////////////////////////////////////////
                        // Delete from cache.
                        ////////////////////////////////////////////////////
                        menu.add(GROUP_DELETE, position, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added even when the cache service is unbound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Remembers the sound type (1 ringtone, 2 notification, 3 alarm) and the position. If storage
     * write permission is held, the sound is set at once. Otherwise permission is requested, first
     * through an explanation dialog when the system says a rationale should be shown. The type
     * doubles as the permission request code that onRequestPermissionsResult switches on.
     */
    private void setAsSoundWithPermission(int whichType, int position) {
        pendingPermissionType = whichType;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user
                // accepts.
                String requestMessage =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the remembered type as the request code, because the dialog
                                // is answered after this method has returned.
                                ActivityCompat.requestPermissions(Podcast35811.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair so that a later permission
                                // result is not applied to it.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(requestMessage, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichType);
            }
        } else {
            // Permission already held: the type code is mapped to its RingtoneManager type and the
            // pending pair is cleared. Unknown codes set nothing.
            switch (whichType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons report to the same listener, which tells them
     * apart by its which argument. Back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and that a ringtone is set only on a phone. The first
     * failing check shows a toast and returns. On success the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhone is true when no TelephonyManager is available or the phone type is
                    // not NONE, so only devices reporting no phone radio are refused a ringtone.
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Flags for the ringtone, notification and alarm context actions. While a flag is false,
     * onContextItemSelected ignores that group.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the share entry in the context menu. showShareAction gates the share
     * button in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Opens the episode screen for the tapped row, after publishing this playlist through the
     * playlist manager so that screen can read it. Negative positions are ignored. The intent is
     * not started directly but wrapped in an ActivityLaunchAction and handed to
     * AdLoader.showInterstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35811_Episode.class);
        // With CLEAR_TOP, an episode screen already in the task is brought forward and the
        // activities above it are cleared, instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast35811_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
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
     * Remembers the request, then explains why system-settings access is needed. OK opens the
     * system screen that grants write-settings access to this package, and onActivityResult
     * resumes the request once canWriteSettings reports true.
     */
    private void requestWriteSettingsPermission(int whichType, int position) {
        pendingPermissionType = whichType;
        pendingItemIndex = position;

        String requestMessage =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                            "package:com.mivorio.dev5592.app130677"));
                        // The result comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(requestMessage, listener, cancelListener);
    }

    /**
     * On return from the settings screen, granted write access continues to the storage-permission
     * step with the remembered type and position. Otherwise the request is dropped. The result
     * code is not used; canWriteSettings is checked instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType,
                                                 pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the player as
     * service intents. Previous and next go to the player when it holds this list; otherwise they
     * only move the list's own current index and redraw. The shuffle and repeat buttons cycle
     * their modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
                    // Play resumes from the list's current index, or from 0 when there is no list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast", "Play", "Podcast35811");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist requires a bound player holding this list, which also
                // guarantees audioService is non-null for the intent.
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                       this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                       this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message = "";
                // SEQUENTIAL switches to SHUFFLE. Any other mode, including SHUFFLE, switches back
                // to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) playlist.shuffleMode = ShuffleMode.SHUFFLE;
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
                }
                // One Toast is created on first use and reused, so quick taps update its text
                // rather than queue new toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it
                // starts from OFF, and setRepeatMode still updates the player and the preferences.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * The list this screen shows. It is set in onCreate or by the playlist manager's broadcasts,
     * and replaced by the player's own copy in onServiceConnected when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Applies the mode to the player and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file, and shows the message when one is given. The options-menu calls pass
     * null, so they show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, unlike apply.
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
     * Dispatches a context entry by group id, using the item id as the playlist position set in
     * onCreateItemContextMenu. Cache actions go to the bound cache service, or as a service intent
     * when it is not bound. Every group handled here returns true, even when a precondition fails
     * and nothing happens. Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // Sound actions first need write-settings access and then storage permission. Each
                // step remembers the type and position so the chain can resume after the user
                // answers.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = describeItem(audioItem);
                            // Falls back to the app name if the description comes back empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Live streams are never downloaded, and neither are non-remote items.
                        if (audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with autoplay off.
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent from matching
                            // another one made with an equal intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent;
                            playIntent = buildPendingPlayIntent(this,
                                                           playlist,
                                                           itemId,
                                                           audioItem.title,
                                                           requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    // The play PendingIntent goes along with the download request
                                    // so that the cache service can start playback of this track.
                                    // The unbound path sends the same pieces, with AUTOPLAY true,
                                    // as intent extras.
                                    audioCacheService.startDownload(
                                            audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                        "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast", "Play", "Podcast35811");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case GROUP_PLAY:
            // Stream shares the play path. playTrack adds a resume position when the cache has one
            // saved.
            case GROUP_STREAM:
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast", "Play", "Podcast35811");
                break;
            case GROUP_PAUSE:
                // Pause and stop act only on the row the player is currently on in this list. For
                // any other row the entry does nothing.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(), null,
                                         this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the current track the player seeks to 0 and the saved progress is reset.
                    // For any other row only the saved progress is reset, so playTrack later
                    // passes a seek to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String audioUrl = playlist.getUri(itemId);
                            audioCacheService.setProgress(audioUrl, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        String audioUrl = playlist.getUri(itemId);
                        audioCacheService.setProgress(audioUrl, 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stores the item and shows the progress dialog. onPrepareDialog starts the fetch, and
            // showTrackInfo later replaces the progress dialog with the info dialog.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list view and restores track-info and refresh state from a saved bundle. On a
     * fresh launch it reads an auto-play track from the intent. It then starts a load through the
     * playlist manager, or builds the playlist straight from resource arrays. While the manager is
     * already busy, it only sets the refresh flags and the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35811_activity_title);
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // Filled once from the accent colour and later passed to AppUtils.getAppName.
        if (defaultIconId == -1) {
            defaultIconId = AppUtils.getAccentColor(this);
        }

        // The local also becomes true when a track-info fetch was in progress, so the reload below
        // then ignores the age limit.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                showingTrackInfo = true;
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
            // A restored true means a spinner was requested before the menu existed.
            // onCreateOptionsMenu starts it once the refresh item is found.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, not on recreation, so rotating the device does
        // not restart a track.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this decides how the playlist is obtained. When it is busy,
        // its pending broadcast will deliver the list.
        if (!Podcast35811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Podcast35811_track_types,
                                        R.array.Podcast35811_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean ignoreAge = showingTrackInfo || this.showingTrackInfo;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. An age of 0 is passed instead when
                // track info was showing.
                long maxRefreshAgeMs = ignoreAge ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxRefreshAgeMs);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, so the list appears without any service round trip.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.name = "Podcast35811/podcast_playlist_30";
                builder = builder.addTracks(this, R.array.Podcast35811_track_files,
                        R.array.Podcast35811_track_titles,
                        R.array.Podcast35811_track_descriptions,
                        R.array.Podcast35811_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35811_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed now. On
            // recreation they were already read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Podcast35811_track_types,
                                            R.array.Podcast35811_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. A plain load does not.
            if (Podcast35811_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdLoader.loadBanner(this, adLayout);
        }
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Receives fetched info. It clears the pending task and item, then, through the handler,
     * closes the progress dialog, fills the track-info fields and shows DIALOG_TRACK_INFO. A null
     * or empty DownloadResult leaves the stream-data field empty, and onPrepareDialog then hides
     * that section.
     */
    void showTrackInfo(final AudioItem info, final DownloadResult result) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // Posted through the Handler created with the activity, so the dialog work runs on
            // that handler's thread whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    String shoutcastData;
                    // == compares references, so only the very object DownloadResult.empty()
                    // returns counts as empty here.
                    if (result == null || result == DownloadResult.empty()) {
                        shoutcastData = "";
                        trackInfoTitle = info.title;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title.
                            trackInfoTitle = info.title + crlf + crlf + result.getSongTitle();
                        } else {
                            trackInfoTitle = info.title;
                        }

                        // A status of 0 shows offline and any other value online. The listener
                        // counts and bitrate follow, each on its own line using the platform line
                        // separator.
                        shoutcastData = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastData += crlf;
                        shoutcastData += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastData += crlf;
                        shoutcastData += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastData += crlf;
                        shoutcastData += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastData += crlf;
                        shoutcastData += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * Remembers the text for saved state and shows it in the track title view. The view is looked
     * up on first use or after it was cleared.
     */
    private void setStatusText(String newStatusText) {
        statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Carries the player's position into a newly loaded list and makes that list the player's. If
     * the player's list does not match the current one but is the same playlist as the new one,
     * the index comes from the player's list. When that index no longer names the player's current
     * item, the index is found by item and then by URI. A player list that is a different playlist
     * leaves the new list untouched and not assigned.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the player's list has index 3, but item 3 is not the player's
                    // current item. The new list is searched by item, then by URI, and a result of
                    // -1 leaves its index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                         audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached when the player's list matches the current one, or is the same playlist
                // as the new one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the player has no list at all, which hands the new list over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMs through as the
     * age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.LOAD", null,
                                   this, Podcast35811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35811_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it.
     * First it seeds the manager with a list that has the right name, source, modes and detail
     * screen but no tracks added. It starts the spinner, which PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast35811_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Podcast35811/podcast_playlist_30";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35811_Episode";
        Podcast35811_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast35811_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast35811_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast35811_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast35811_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35811_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * setCurrentPlaylist runs before the SAVE request is started, so the manager holds the list it
     * is asked to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.action.SAVE", null,
                                   this, Podcast35811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35811_playlist.json");
        Podcast35811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service. It then restores the saved scroll position and runs any pending auto-play
     * once a player is bound. Callers replace the playlist field before calling it.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast35811));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the player is stopped, or when it
                // is paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Returns early, leaving the flags as they are, when no auto-play is requested.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the player's, then SEQUENTIAL. The playlist-manager
     * receiver calls it before replacing the list, so the old list's mode carries over.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveListPosition stored in this activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (playlistLayoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The list's playback state name and current index are stored alongside
                        // the scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Write-settings access is a separate grant from API 23 (M). Earlier versions always allow
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise the request is recorded
     * in refreshInProgress so that onCreateOptionsMenu can start it later. After a successful
     * expand the flag is false.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Collapses the action view if there is one and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Builds the two managed dialogs, once per id. Their content is filled each time they are
     * shown by onPrepareDialog. The info dialog's inflated view is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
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
            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share as an always-shown action, and drops the refresh item when no
     * refresh is needed. The refresh item is kept in refreshMenuItem so that a spinner requested
     * earlier can be started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container that onCreate used.
        super.onDelayedAdLoad();

        final Podcast35811 activity = Podcast35811.this;
        LinearLayout adLayout = (LinearLayout)activity.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(activity, adLayout);
    }

    /**
     * Cancels any running track-info fetch and drops the player reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Single Toast reused by onClick and setRepeatMode.
     */
    private Toast toast = null;

    /**
     * Handles the toolbar items. Anything not handled here goes to the superclass; the shuffle
     * items leave handled false, so they reach it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The episode screen opens only for the track the player is on in this list.
                    // Otherwise a toast says there is no current track.
                    if (samePlaylist && trackIndex != -1) {
                        Intent intent =
                                new Intent(this,
                                           Podcast35811_Episode.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                        trackIndex);
                        Podcast35811_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                if (playlist != null) playlist.shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.share:
                if (!handled) {
                    String nowPlaying = "";
                    // An active player supplies its now-playing text, unless it equals the
                    // no-track string, followed by its current item's URI. Otherwise the list's
                    // current item is described. Empty text falls back to the app name.
                    if (audioService != null && audioService.isActive()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackName);
                        }
                        AudioItem info = audioService.getCurrentItem();
                        if (info != null) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += info.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem info = playlist.getCurrentItem();
                            nowPlaying = describeItem(info);
                        }
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconId));
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                if (!handled) {
                    // The scroll position is saved first, so refreshAdapter can return to it when
                    // the expanded list arrives.
                    saveListPosition();

                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    com.mivorio.dev5592.app130677.Analytics.trackEvent("Podcast", "Refresh", "Podcast35811");
                    handled = true;
                }
                break;
            case R.id.preferences:
                if (!handled) {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                // Stop is marked handled even when no player is bound.
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and resets the configuration-change flag that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        pausedForConfigChange = false;
    }

    /**
     * For the info dialog it shows the title, or a no-title text, and shows each of artist, album,
     * year, stream data and description with its heading and divider only when that field has
     * text. For the progress dialog it starts a fetch for pendingAudioItem: a Downloader for live
     * streams, AssetInfoTask for assets and RemoteInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the new text has been
                        // laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }
            break;
        case DIALOG_TRACK_PROGRESS:
            final AudioItem info = pendingAudioItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml skips the download and shows the
                    // dialog with empty stream data.
                    if (isNewHtml(info.uri)) {
                        pendingAudioItem = info;
                        final Downloader.DownloadListener listener = new Podcast35811TrackInfoDownloadListener(this, info);
                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(info.uri);
                    } else {
                        showTrackInfo(info, DownloadResult.empty());
                    }
                } else {
                    pendingAudioItem = info;
                    final TrackInfoTask.Listener listener = new Podcast35811TrackInfoLoadedCallback(this, info);
                    if (info.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = info.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder when one is set.
                            // For example, folder "ep" and uri "a.mp3" open "ep/a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setStatusText(info.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(info.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog removes itself right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * goto-current-track is visible only when the player holds this list and the list has a
     * current index. The supportInvalidateOptionsMenu calls after service connects and playlist
     * loads re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                visible = samePlaylist && trackIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setAsSoundWithPermission. A grant sets the
     * remembered item and a denial does nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                               RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }
    private boolean refreshInProgress;

    /**
     * Back from the stopped state, an expandable list is brought up to date. An EXPANDED status
     * re-runs the expansion, and a SAVED one reloads the file with a one-day (86,400,000 ms) age
     * limit. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast35811_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * The bound flags are set by the connection callbacks, and the requested flags when
     * bindService is called. onStart binds only when neither is set, and onStop unbinds when
     * either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean cacheBound;
    private boolean cacheBindRequested;

    private TextView currentTimeView;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being torn down for a configuration change. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's live scroll offset is captured
     * only while the dialog is showing; otherwise the key is absent and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, then binds the player and the cache service unless each is
     * already bound or requested. It registers four local receivers, for cache, player, ringtone
     * and playlist-manager broadcasts. Each is registered only while its field is null, and onStop
     * nulls the fields again, so each start and stop pair registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent boundIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                                            this, AudioService.class);

            boundIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(boundIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives the binding.
            // BIND_IMPORTANT asks the system to treat the binding as important to this client.
            startService(cacheIntent);
            bindService(cacheIntent,
                        cacheServiceConnection,
                        Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache file selection is reapplied, as the connection callback
            // would do.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast35811_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35811.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the four receivers. Cached view references
     * are dropped and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

            if (playlistExpandable &&
                !Podcast35811_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            if (serviceBound || serviceBindRequested) {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBindRequested = false;
            }

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
            // Called before unbinding, while audioCacheService still refers to the bound service.
            AudioCacheService.requestSaveCache(this, audioCacheService);

            if (cacheBound || cacheBindRequested) {
                unbindService(cacheServiceConnection);
                cacheBound = false;
                cacheBindRequested = false;
                // Cleared so that later code sees no service and sends intents instead.
                audioCacheService = null;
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
        stopRefreshProgress();
    }

    /**
     * Keeps the swatch colour. A colour of -1 leaves the previous one in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }
    private int toolbarColor;
    private int textColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private boolean pausedForConfigChange;

    @Override
    protected void onUserLeaveHint ()  {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when a bound player holds the same playlist as this screen. It gates transport actions
     * and the player broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the toolbar keeps its refresh item. playlistExpandable
     * decides whether the list comes through the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private CacheStatusSource audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Reacts to cache broadcasts. Status changes redraw the list, a DELETED URL found in this list
     * shows a toast, a LOADED file belonging to this screen starts a new CacheSyncTask and
     * redraws, and an error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast35811.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files that cacheServiceConnection selects start a sync.
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast35811_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast35811.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private boolean timeVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible.
     */
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is known. SeekBar clamps the -1 to its minimum,
                    // and the time shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself a second later only while playing, so updates stop on
                    // pause or stop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast35811.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Player broadcasts, ignored unless the player holds this list. A state change redraws the
     * list, a position change moves the seek bar and time text, and an error is shown as status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not playing this list, no updates are valid.
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String playerState =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType =
                    intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.formatMillis(seekPosition);
                        currentTimeView.setText(currentTime);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
