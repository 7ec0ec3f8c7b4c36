/*
 * Runs a radio playlist screen that lists stations in a RecyclerView, drives a bound AudioService
 * for playback, and gets its playlist from a separate playlist manager service that answers
 * through local broadcasts. On a fresh start onCreate either builds the playlist directly from
 * resource arrays or asks the manager to load a saved JSON file; PlaylistManagerReceiver adopts
 * the loaded or expanded result, hands it to the audio service and redraws the list. onStart binds
 * the audio service and registers the broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so the UI only follows the player while visible. AudioServiceReceiver turns
 * player broadcasts into title, time, blink and play/pause updates. Context menu groups carry the
 * action and item ids carry the track index, routing to track info dialogs, sharing, sound setting
 * behind two permission flows, and cache service downloads.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main activity for Radio77070
 */
public class Radio77070 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 to mean unresolved; onCreate fills it from AppUtils once, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private static boolean defaultFlag = true;
    /**
     * Remember which sound request is waiting on a permission answer: the group (1 ringtone, 2
     * notification, 3 alarm) and the track index. Both are reset to -1 after the answer, after a
     * refusal or after a cancelled dialog.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * both describe the same playlist, so index and state are then shared.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten in onStart from PodcastPreferences before anything else in that method runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Written by applyToolbarColors; primaryColor tints the control buttons and texts,
     * secondaryColor is derived from it and the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
     * true as soon as bindService is called; onStart and playTrack check them to avoid a second
     * bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu when building the menu and again by
     * onContextItemSelected before acting; with these initial values only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed.
     */
    private boolean showShareAction = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped by the blink runnable on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; used to run dialog work
     * from callbacks that may arrive elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by whichever of onServiceConnected or updateList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification; asks for track 0 to
     * start once playlist and service are both ready, and is cleared after that attempt.
     */
    private boolean autoStartPending;
    /**
     * Whether the tracks come through the playlist manager instead of straight from resources;
     * survives recreation via saved state and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStatusSource cacheStatusSource;
    /**
     * Set by cacheConnection when the cache service connects; several context menu actions fall
     * back to sending intents to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Obtained at the top of onCreate, before onStart registers the three receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Concatenates and lowercases the two parts, giving "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Compares the storage state string with MEDIA_MOUNTED, so a read-only mount or a missing card
     * yields false; setAsSound checks this before handing a track to the ringtone service.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to the localized label used in failure toasts, e.g. TYPE_ALARM
     * gives the alarm_sound string. Any other value throws IllegalArgumentException, so callers
     * must pass one of the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int resourceId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resourceId);
    }

    /**
     * Starts playback of one row: marks the index on the playlist, resolves the item through the
     * list adapter, then hands the playlist to the service and starts it with a play intent.
     * Returns quietly when no adapter is set yet or the index has no item, so an index is only
     * played once the list has been shown.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item == null)
            return;
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Player type 3 matches the PLAYER_TYPE extra sent by onStart and the play button, so
            // the service sees the same player for every path from this screen.
            audioService.playerType = 3;
            audioService.setActive(false);
            // Starting the service, not only binding it, keeps playback running after the activity
            // unbinds in onStop; the intent targets the service's own class and its play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying write the new track's
            // now-playing text, since it only sets the title while the view is uncached.
            trackTitleView = null;
            // If no binding exists yet, the same intent is used to bind and onServiceConnected
            // will refresh the UI; with a live binding that callback will not fire again, so the
            // UI is refreshed here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types. An empty shell playlist carrying the name, source, current
     * shuffle mode, repeat off and this activity's class is stored as the manager's current
     * playlist first, then the EXPAND intent is sent and the refresh spinner starts. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77070_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77070/radio_playlist_69";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = getClass().getName();
        // Must happen before startService so the manager finds the shell when it handles the
        // intent; SAVE_AFTER_EXPANDING below makes it write the result to the same JSON file that
        // loadPlaylist reads.
        Radio77070_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77070_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77070_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77070_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77070_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio77070_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step. A missing
     * playlist or a null repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
     */
    private void changeRepeatMode()
    {
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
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
            default:
                break;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the shared app preferences with a synchronous commit. The toast is skipped
     * for a null or empty message, which is how the options menu changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Toggles between SEQUENTIAL and SHUFFLE; with no playlist and no service the current mode
     * reads as SEQUENTIAL, so the first toggle turns shuffle on.
     */
    private void changeShuffleMode()
    {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }

    /**
     * Writes the mode into both the local playlist and the service's playlist because they can be
     * separate objects, then stores its enum name under PLAYLIST_MODE; a null or empty message
     * means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the activity's playlist as the manager's current one and sends SAVE for the same JSON
     * file name; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistFile()
    {
        Intent intent;
        intent = new Intent("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.SAVE", null, this,
                Radio77070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio77070_playlist.json");
        Radio77070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's private preferences, defaulting
     * to 0 (the top); called by updateList right after the adapter gets its playlist.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when RecyclerView reports NO_POSITION because no
     * row is fully shown, together with the playlist's playback state name and current index.
     * Nothing is written before the layout manager exists. Runs from onPause and before a manual
     * refresh.
     */
    private void saveListPosition()
    {
        int listIndex = 0;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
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
    }

    /**
     * True only when a service reference exists, the activity has a playlist, and the service is
     * playing that same playlist; receivers and UI updates use it to ignore activity from other
     * playlists.
     */
    private boolean isCurrentPlaylistActive()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; its serviceReference may yield null,
            // which the checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Reconnecting to a paused player of this playlist restarts the blinking time display.
            if (audioService != null &&
                    isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Reconciles the two playlists: if the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance and points the adapter at it;
            // if the service list is null or empty, the activity's list is handed over. A
            // non-empty different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                }
                // The service counts as idle when stopped, or paused on a different playlist; auto
                // start only happens then, so reopening the screen does not interrupt playback of
                // this playlist.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the start-from-the-top request. Both
                // flags are cleared whether or not playback started, so neither updateList nor a
                // later reconnect repeats the attempt.
                if (autoPlayTrack >= 0)
                {
                    if (serviceIdle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (serviceIdle)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // serviceBindRequested stays set, so onStart does not bind again until onStop resets
            // both.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // Same binder pattern as the audio connection; the service is then pointed at its
            // working cache file and asked to load this screen's cache data file unless it has
            // already been marked.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Radio77070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the status source along with the flag drops state tied to the lost
            // connection.
            cacheBound = false;
            cacheStatusSource = null;
        }
    };

    /**
     * Last text written to the title line, kept even when the view is missing; saved in instance
     * state and compared against the no_track string by the Stopped handling.
     */
    String statusText;

    /**
     * Looks the title view up lazily so it works before and after the view cache is cleared in
     * onStop or playTrack.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * infoView is inflated by dialog 2 and searched by onPrepareDialog; the info strings are
     * filled by fillTrackInfo, shown by dialog 2 and carried across recreation in instance state.
     */
    View infoView;
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Item whose info is being fetched; set before showing dialog 3 and cleared when results are
     * shown or the fetch is cancelled. onCreate treats a non-null saved value as a fetch in
     * progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a value written on another thread is seen by differsFromLastBad without
     * locking.
     */
    volatile String lastBadHtml;

    /**
     * False for a null argument or one equal to lastBadHtml; dialog 3 uses it to decide whether a
     * live stream URI is worth querying again.
     */
    private boolean differsFromLastBad(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Result entry point for the info fetchers: clears the running task and pending item, then on
     * the main thread closes the progress dialog, fills the info fields, resets the scroll to the
     * top, marks the dialog as showing and opens dialog 2. Posting through uiHandler lets callers
     * invoke it from non-UI callbacks.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult data)
    {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, data);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });

    }

    /**
     * Builds the dialog texts. With real data (non-null and not the exact DownloadResult.empty()
     * instance) the title gets two line breaks and the stream's song title, and the shoutcast
     * block lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Without data only the item title and description are used. Artist, album and year are
     * always blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult data)
    {
        String shoutcast;
        if ((data != null) && (data != DownloadResult.empty()))
        {
            // The platform line separator, "\n" on Android, separates the lines of the title and
            // the shoutcast block.
            String nl = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0)
                infoTitle = item.title + nl + nl + data.getSongTitle();
            else
                infoTitle = item.title;
            // A non-zero status selects the online text, zero selects offline; e.g. status 1 with
            // 12 current and 9 unique listeners gives the online line followed by a listeners line
            // formatted with 12 and 9.
            shoutcast = getString((data.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, data.currentListeners,
                            data.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, data.bitrate);
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Views cached after their first lookup; onStop clears trackTitleView and seekBar so they are
     * found again later.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Looks the time view up lazily and ignores the update when the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Toggles the time display on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the field once so a concurrent null does not matter; with timeBlinkOn
            // initially false the first tick hides the time and the next one shows it again.
            TextView v = currentTimeView;
            if (v != null)
            {
                v.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Starts the blink cycle; stopBlinking is what returns the time to visible.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer and forces the time view visible, since the last tick may have left it
     * hidden; does nothing while currentTimeView is still unset.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, zeroes it if present and shows "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the player once per second while it is playing: position -1 means the player has no
     * position and shows "0:00", otherwise the formatted milliseconds. It reposts itself on the
     * seek bar, or on the time view when there is no seek bar, and stops once the player is not
     * playing, so a later Playing broadcast or updateNowPlaying must start it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        int pos;
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * With the refresh menu item available, expanding its action view shows progress; before the
     * menu exists, refreshInProgress records the request so onCreateOptionsMenu starts it, and the
     * flag also survives recreation in saved state.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the progress view if the item exists and always clears the deferred request.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Refreshes title, time and buttons only for this playlist's playback. While the service is
     * active, the title is set only when the title view is uncached, the time comes from the
     * position, and progress polling is scheduled if playing; an inactive service just shows
     * "0:00". The buttons are updated in both cases.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null)
                && isCurrentPlaylistActive())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * showingTrackInfo is true while dialog 2 is up and makes onCreate load the playlist with
     * maximum age 0 after recreation; needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    boolean showingTrackInfo;
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * Background color from the toolbar swatch, applied to the control strip.
     */
    private int toolbarColor;

    /**
     * The argument means playing: it is forced to false unless this playlist is the service's,
     * then playing shows pause and hides play, and otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        visible = visible && isCurrentPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing; null
     * or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() == 0))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Shared preference file for repeat and shuffle modes, separate from the activity-private file
     * that holds the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service that has no playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureInitialized();
                // When the service's list does not match the activity's current one, its index is
                // recovered into the new list, but only if both are the same playlist; otherwise
                // the method returns and the service keeps playing its different playlist.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Takes the service's index, and if that is -1 or no longer points at the
                    // service's current item, searches the new list by item and then by URI. E.g.
                    // a station that moved from row 3 to row 5 in the reloaded list is found at 5;
                    // no current item gives -1.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is -1 or out of range is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service's playback state lets the new instance report playing or
                // paused immediately.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sends LOAD for the playlist JSON file with a maximum age in milliseconds; the manager
     * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver fall
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.action.LOAD", null, this,
                Radio77070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio77070_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as click
     * and context listener and the radio row layout, later calls swap the playlist in. After
     * restoring the scroll position it runs the same auto start rules as onServiceConnected, but
     * only when the service is already connected; otherwise the flags wait for the connection.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77070));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Plays the requested track only when the player is stopped, or paused on another
                // playlist, then consumes the request.
                boolean matchingTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingTracks))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending start there is nothing more to do, and the flags are already
                // clear.
                if (!autoStartPending)
                    return;
                // Start playing the first file
                boolean matchingTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingTracks))
                {
                    playTrack(0);
                }
            }
            // Cleared after either branch so the start-from-the-top request runs at most once.
            autoStartPending = false;
        }
    }

    /**
     * A suggested color of -1 means none was supplied, and the color comes from the toolbar_theme
     * attribute; if that attribute resolves to 0, primaryColor keeps its previous value. Because
     * -1 is also the int for opaque white (0xFFFFFFFF), a white suggestion takes the theme path
     * too. The secondary color is derived from the theme and primary color, then play, pause,
     * stop, title and time are tinted with the primary color.
     */
    private void applyToolbarColors(int suggestedColor)
    {
        int themeId;
        if (suggestedColor == -1)
        {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                suggestedColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = suggestedColor;
            }
        }
        else
            primaryColor = suggestedColor;
        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed ad handling, a banner is loaded into the content ad
        // layout.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns audio service broadcasts into UI updates; every action is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
                return;
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is parsed with valueOf, which throws for a null or unknown name,
                // so the service must send a PlaybackState name.
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing is shown like playing: title from the service, pause button
                    // visible, no blinking, progress reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it shows the no_track text, so that
                    // message stays; a null statusText is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;
                    // updateNowPlaying restarts progress polling as well as refreshing title and
                    // time.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the whole list is redrawn after a state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position in milliseconds, defaulting to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string; while the player is stopped and the
                // title shows something other than no_track, the title is blanked so a stale
                // station name does not return after stop.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    nowPlaying = "";
                setStatusText(nowPlaying);
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
            {
                // Player errors replace the title line; a broadcast without a message leaves it
                // unchanged.
                String playerError = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (playerError != null)
                    setStatusText(playerError);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Adopts a playlist the manager loaded from file. Whether to push it to the service is
            // decided before the playlist field is replaced, by comparing the service's list with
            // the old one. Repeat resets to OFF while the current shuffle mode carries over, then
            // the list is synced, shown, written back, handed to the service when allowed, and the
            // now-playing display and blinking are refreshed.
            if ("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateAudio = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    savePlaylistFile();
                    if (updateAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null &&
                            isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the loaded case, without writing the file back because the
                // expand request asked the manager to save; the spinner is stopped even when no
                // playlist came back.
                boolean updateAudio = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77070_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    if (updateAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            }
            else if ("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING needs action, stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches the control strip buttons by view id.
        if (view == null)
            return;
        switch (view.getId())
        {
            case R.id.play:
                // Play hands the playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, then records a "Radio/Play" analytics event.
                AudioService service = audioService;
                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio77070");
                }
                break;
            case R.id.pause:
                // Pause and stop need a service reference; without one the click does nothing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With this playlist playing, previous goes through the service; otherwise only
                // the local selection moves and the list is redrawn, and with no playlist an error
                // toast appears. Next below follows the same pattern.
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The indicator buttons cycle the modes with a toast.
            case R.id.indicator_shuffle:
                changeShuffleMode();
                break;
            case R.id.indicator_repeat:
                changeRepeatMode();
                break;
        }
    }

    // Brings the cache state of every track in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean>
    {
        /**
         * Must be assigned before execute, since doInBackground dereferences it on its first line.
         */
        Radio77070 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs off the main thread and reconciles the cache service's record of each track with
         * the files on disk and the player's state, returning whether any row needs a redraw. With
         * a service connected it also marks the active track as playing, streaming or paused;
         * without one it only checks files. The loop stops early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean dataSetChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean cachingAllowed = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, items are compared against an empty
                    // item instead of the service's track.
                    boolean matchingTracks = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (matchingTracks ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int i = 0;
                    for (int count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean active = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, loses its pin.
                                if (cacheItem.pinned)
                                {
                                    // The file counts as present only with storage available, a
                                    // non-empty file name, and a file at the cache service's path
                                    // for that name.
                                    boolean exists = (externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists)
                                    {
                                        activity.cacheService.setPinned(url, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.cacheService.setPinned(url, true);
                                    else
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    dataSetChanged = true;
                                }
                                // The state is read from the same CacheItem fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when caching is allowed, for
                                // remote tracks that are not live streams.
                                if (cachingAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!matchingTracks || !active)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The active track gets STREAMING or PLAYING while the player plays,
                            // PAUSED while paused; a stopped player leaves its mark unchanged.
                            if (matchingTracks && active)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only file checks remain; the continue statements skip the
                    // change flag when a pinned file still exists or the entry is neither pinned
                    // nor downloaded.
                    int i = 0;
                    for (int count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean exists = (externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists)
                                        continue;
                                    activity.cacheService.setPinned(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.cacheService.setPinned(url, true);
                                    else
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return dataSetChanged;
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task finished uncancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Boolean dataSetChanged)
        {
            if (!isCancelled())
            {
                if (dataSetChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes from the list are ignored.
        if (trackIndex < 0)
            return;
        // Plays the tapped row and records a "Radio/Play" analytics event.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio77070");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // The menu group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires telephony, the same check setAsSound applies.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics see the localized activity title.
        return getString(R.string.Radio77070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77070_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Swaps the radio controls layout into the stub; NO_ID lets the inflated root keep the
            // id from its own layout. The stub is hidden if inflation yields nothing.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }
        // Play, pause and stop are wired here; their clicks go to onClick.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 means not yet read.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        boolean gettingTrackInfo;
        // Restores track info state: gettingTrackInfo becomes true if the dialog was showing or a
        // fetch item was saved, and that later forces a fresh playlist load.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title text to the title view.
            if (statusText != null)
                setStatusText(statusText);
            // Deferred spinner request, refresh item visibility and the expandable flag carry over
            // from the saved state.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // The auto-play extras are read only on a fresh launch, so a recreated activity keeps
        // autoPlayTrack at -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start only on a fresh launch that did not come from the notification.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // result arrives by broadcast; otherwise the playlist is built synchronously from the
        // resource arrays and shown at once.
        if (!Radio77070_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77070_track_types,
                    R.array.Radio77070_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                // A maximum age of 0 is sent when the info dialog was showing or pending,
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes.
                if ((showingTrackInfo) || (gettingTrackInfo))
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Builds the playlist directly from the four resource arrays with the same name,
                // source, shuffle and repeat settings the expand path uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77070/radio_playlist_69";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio77070_track_files,
                        R.array.Radio77070_track_titles,
                        R.array.Radio77070_track_descriptions,
                        R.array.Radio77070_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.detailActivityClassName = getClass().getName();
                playlist = filledExpander.build();
                updateList();
            }
        }
        else
        {
            // With the manager already loading or expanding, nothing is started; expandability is
            // recomputed only on a fresh launch because recreation restored it, and the spinner
            // starts if expansion is under way. The playlist arrives later through the receiver
            // registered in onStart.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77070_track_types,
                        R.array.Radio77070_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77070_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) (findViewById(R.id.contentAdLayout));
        AdLoader.loadBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The current display rotation is stored in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no swatch color yet, so theme colors are used until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is in flight, and the scroll offset only
        // while the dialog is showing with its view; a missing offset key restores as 0.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        // The info strings are saved unconditionally so a recreated dialog 2 can show them without
        // refetching.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs: 2 shows track info and 3 is the progress dialog whose onPrepareDialog
        // starts the fetch.
        Dialog dialog = null;
        ProgressDialog progressDlg;
        switch (id)
        {
            case 2:
                // A fresh info view is inflated with the dialog and kept in infoView for
                // onPrepareDialog; OK and cancel both mark the dialog as no longer showing.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item and removes the dialog so the next showDialog(3) creates a new one; it does
                // nothing when no task is running.
                progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Fills dialog 2 from the saved strings. For artist, album, year, shoutcast and
                // description, a non-empty value shows its heading, divider and text, and an empty
                // or null one hides all three; fillTrackInfo blanks artist, album and year, so
                // those are hidden after a fetch.
                if ((showingTrackInfo) && (infoView != null))
                {
                    if (infoView != null)
                    {
                        View headingView, lineView;
                        TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleView != null)
                        {
                            // An empty or null title falls back to the track_has_no_title string.
                            titleView.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        headingView = infoView.findViewById(R.id.artist_heading);
                        lineView = infoView.findViewById(R.id.artist_line);
                        TextView infoText = (TextView) infoView.findViewById(R.id.artist_text);
                        if ((infoArtist != null) && (infoArtist.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (infoText != null)
                            {
                                infoText.setText(infoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (infoText != null)
                                infoText.setVisibility(View.GONE);
                        }
                        headingView = infoView.findViewById(R.id.album_heading);
                        lineView = infoView.findViewById(R.id.album_line);
                        infoText = (TextView) infoView.findViewById(R.id.album_text);
                        if ((infoAlbum != null) && (infoAlbum.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (infoText != null)
                            {
                                infoText.setText(infoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (infoText != null)
                                infoText.setVisibility(View.GONE);
                        }
                        headingView = infoView.findViewById(R.id.year_heading);
                        lineView = infoView.findViewById(R.id.year_line);
                        infoText = (TextView) infoView.findViewById(R.id.year_text);
                        if ((infoYear != null) && (infoYear.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (infoText != null)
                            {
                                infoText.setText(infoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (infoText != null)
                                infoText.setVisibility(View.GONE);
                        }
                        headingView = infoView.findViewById(R.id.shoutcast_heading);
                        lineView = infoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (infoText != null)
                            {
                                infoText.setText(infoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (infoText != null)
                                infoText.setVisibility(View.GONE);
                        }
                        headingView = infoView.findViewById(R.id.description_heading);
                        lineView = infoView.findViewById(R.id.description_line);
                        infoText = (TextView) infoView.findViewById(R.id.description_text);
                        if ((infoDescription != null) && (infoDescription.length() > 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (infoText != null)
                            {
                                infoText.setText(infoDescription);
                                infoText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)
                                        infoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll happens after layout; infoScrollY is 0
                                    // after a fresh fetch and the saved offset after recreation.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (infoText != null)
                                infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Showing the progress dialog starts the fetch for the pending item, and each
                // branch returns so the removal at the end is skipped.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams are queried through Downloader only when the item's URI differs
                    // from lastBadHtml; otherwise the dialog goes straight to the info with an
                    // empty result.
                    if (item.type.isLiveStream())
                    {
                        if (differsFromLastBad(item.uri))
                        {
                            trackInfoItem = item;
                            Downloader task = new Downloader(new Radio77070TrackDownloadListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    trackInfoItem = item;
                    Radio77070TrackInfoLoadListener source = new Radio77070TrackInfoLoadListener(this, item);
                    // Bundled tracks are read from the assets, prefixed with the playlist folder
                    // when it is non-empty, e.g. folder "tracks" and file "a.mp3" give
                    // "tracks/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(source);
                        infoTask = assetTask;
                        try
                        {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null) && (!"".equals(folder)) ?
                                    folder + "/" + assetFile : assetFile;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the info is shown with null data, so
                            // only the item's title and description appear.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is treated as remote and its URI fetched by RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(source);
                    infoTask = task;
                    task.execute(item.uri);
                    return;
                }
                // Without a pending item the progress dialog is removed on the next main-thread
                // turn.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with a share icon, or removed when sharing is
        // off.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument menu hook.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String message;
        boolean recognized = true;
        switch (item.getItemId())
        {
            // Repeat items count as handled only with a playlist; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    recognized = false;
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    recognized = false;
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    recognized = false;
                break;
            // Shuffle items apply the mode but still report unrecognized, so the base class also
            // receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                recognized = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                recognized = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // A manual refresh saves the scroll position first so it can be restored when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio77070");
                break;
            case R.id.share:
                // Share text: while the service is active, the now-playing text (unless it is
                // no_track) wrapped in listening_to, plus the URI of a remote current item;
                // otherwise the playlist's current item via getListeningText; with no text at all,
                // listening_to with the app name.
                message = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                recognized = false;
                break;
        }
        // Unrecognized items go to the base class; recognized ones consume the event.
        return recognized || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index and the group id the action, as set by
        // onCreateItemContextMenu; id -1 goes to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        Intent intent = null;
        switch (menuItem.getGroupId())
        {
            case 1:
                // Set ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSoundSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                // Set notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSoundSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSoundSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // Share
                if (shareEnabled)
                {
                    // Shares the selected row's text, falling back to the app name; the chooser
                    // starts only when an intent was built.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String message = getListeningText(item);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(this,
                                        accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // View track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Setting the pending item before showDialog(3) makes onPrepareDialog
                        // start the info fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play when done
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Download-then-play applies only to remote tracks that are not live streams.
                    if (item != null && item.isRemote() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play and load intents do not replace each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item.title;
                        // The play intent carries the index, player type 3, playlist id, manager
                        // prefix, an optional title and a pending load intent for this playlist's
                        // JSON file, so the service can reload the playlist when the download
                        // finishes.
                        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77070_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
                        Intent loadIntent = Radio77070_PlaylistManager.createLoadIntent(this,
                                "Radio77070_playlist.json");
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With a connected cache service the download starts directly;
                            // otherwise a DOWNLOAD intent with autoplay and the pending play
                            // intent goes to AudioCacheService.
                            if (cacheService != null)
                                cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio77070");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream())
                    {
                        // Plain download for remote non-live tracks, by intent when the cache
                        // service is not connected.
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            cacheService.download(item.uri, false);
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15:
                // Start playing
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio77070");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null)
                {
                    // Restart seeks the player to 0 and clears the stored progress for the current
                    // track; for any other track only the stored progress is cleared, which needs
                    // the cache service. The list redraws when something changed.
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }
                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Deletes the cached file, by intent when the cache service is not
                        // connected.
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled groups consume the event even when their feature switch is off.
        return true;
    }

    /**
     * Builds the share text: the title, then the non-empty artist, album and year in parentheses
     * joined by ", ", then the URI for remote items. E.g. title "Morning", no artist or album,
     * year "1999", remote URI u gives "Morning (1999) u". Without a title the URI alone is used,
     * and the result is wrapped in listening_to.
     */
    private String getListeningText(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                track = title;
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    track = item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Remembers the request, then checks storage write permission. Without it, a rationale dialog
     * or a direct request follows, using the group id as the request code so
     * onRequestPermissionsResult can map the answer back; the method returns and the sound is set
     * there. With permission, the group maps to a RingtoneManager type and the pending state is
     * cleared.
     */
    private void requestSoundSet(int permissionGroupId, int trackIndex)
    {
        int soundType;
        pendingPermissionGroup = permissionGroupId;
        pendingPermissionItem = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionGroup when OK is
                                // tapped, which still holds the group stored above.
                                ActivityCompat.requestPermissions(Radio77070.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionGroupId);
                return;
            }
        }
        switch (permissionGroupId)
        {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                setAsSound(trackIndex, soundType);
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(trackIndex, soundType);
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                setAsSound(trackIndex, soundType);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        boolean result;
        // Write-settings permission exists only from API 23; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
            result = true;
        return result;
    }

    /**
     * Stores the pending request and offers to open the system screen for this package; the
     * outcome comes back to onActivityResult with request code 50, and a refusal or cancel clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int permissionGroupId, int trackIndex)
    {
        pendingPermissionGroup = permissionGroupId;
        pendingPermissionItem = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // After the settings screen the check is repeated; if allowed and a request is
                // still pending, the flow continues with the storage check, otherwise it is
                // dropped. The result is always passed to the base class.
                if (canWriteSettings())
                {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
                        requestSoundSet(pendingPermissionGroup, pendingPermissionItem);
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound groups used by requestSoundSet; a grant sets the
        // pending track as that sound, and the pending state is cleared afterwards for every code.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Guards run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones, each failure showing a toast. Then SetRingtoneService receives the
     * item, playlist folder and sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent;
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private boolean hasPhone()
    {
        // A missing telephony manager counts as having a phone; otherwise any phone type other
        // than NONE does.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshes the play mode, then binds with a START intent of player type 3 unless a
        // binding exists or was already requested.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, matching the null-outs in
        // onStop so a start-stop cycle registers each once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Radio77070.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes immediately, since a binding kept from before may not call onServiceConnected
        // again.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves the playlist only while the manager is idle, so a load or expansion in progress is
        // not overwritten.
        if (playlistExpandable)
        {
            boolean managerBusy = Radio77070_PlaylistManager.isLoadingOrExpanding(this);
            if (!managerBusy)
            {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind requested but not yet connected; both flags reset so
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info fetch and drops the service and pending item; the blink timer is
        // stopped before the base class tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // Content layout supplied to the base class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reloads expandable playlists when returning: an EXPANDED status re-expands, SAVED
        // reloads with 86,400,000 ms (24 hours) maximum age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio77070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on every pause, and the retain flag is
        // cleared.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means no swatch color, leaving the control strip as is; the
        // foreground is forwarded, where -1 again selects the theme color.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (indicatorLayout != null)
            {
                indicatorLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }
}
