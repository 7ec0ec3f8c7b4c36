/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them, so the service fields are
 * only expected to be set between those two calls. The playlist is either built directly from
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Podcast599_PlaylistManager, whose broadcasts hand the result over through its static
 * current-playlist slot. Playback commands go to the service as intents built from the service's
 * own action strings, carrying a track index and player type 2, while CacheSyncTask brings each
 * track's cache state into line with the files on disk and with the player. Track info dialogs 2
 * and 3 and the ringtone permission flow keep their pending state in fields that are saved to and
 * restored from the instance bundle.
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

public class Podcast599 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Static, so shared by every instance; when false, the context menu leaves out the download
     * and download-and-play items but still offers cancel, stream and the playback items.
     */
    private static boolean showDownloadActions = true;
    /**
     * Shared static checker used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor, and it is passed
     * to AppUtils.getAppName when building the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Set only from onToolbarSwatchReady, and only when the swatch supplies a colour other than
     * -1.
     */
    private int toolbarColor;
    /**
     * Last text shown in the title view; saved under "StatusText" and shown again by onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * Ringtone action waiting for a permission: 1 ringtone, 2 notification, 3 alarm. -1 means
     * nothing is pending; every flow resets it to -1 when it finishes or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a ringtone; kept and reset together with
     * pendingRequestCode.
     */
    private int pendingItemId = -1;

    /**
     * Local broadcaster used to register the receivers in onStart and unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Playlist shown in the list; may be null until built in onCreate or delivered by a playlist
     * manager broadcast, so nearly every method checks it first.
     */
    private Playlist playlist;

    /**
     * Replaced in every onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM; // in case there's no preference saved

    /**
     * Created lazily and reused by the shuffle and repeat handlers, so each new message is set on
     * the same Toast object.
     */
    private Toast toast = null;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private int flagsA = -536870913;
    private int flagsB = -536870913;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * True once the audio connection reports connected; onServiceDisconnected sets it back to
     * false.
     */
    private boolean serviceBound = false;
    /**
     * True as soon as bindService is called for the audio service, before the connection arrives;
     * with serviceBound it keeps onStart and playTrackAt from binding twice and tells onStop to
     * unbind.
     */
    private boolean serviceStartRequested = false;
    /**
     * When false, context menu group 1 does nothing in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Gate for context menu group 2, in the same way as ringtoneAllowed.
     */
    private boolean notificationAllowed = false;
    /**
     * Gate for context menu group 3.
     */
    private boolean alarmAllowed = false;
    /**
     * When true, the context menu gets a share item for every valid position and group 4 is acted
     * on.
     */
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Refresh menu item whose action view is expanded while a playlist refresh runs; null when the
     * menu is not created yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request that arrived before the menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is available.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True when the tracks come through the playlist manager; it controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    private CacheStatusSource serviceTask;
    /**
     * Set in the cache connection callback and cleared in onStop; read from the background sync
     * task.
     */
    private AudioCacheService cacheService;
    /**
     * True while the cache service connection is up.
     */
    private boolean cacheBound;
    /**
     * True from the cache bindService call in onStart until onStop, so onStart does not start and
     * bind the cache service a second time.
     */
    private boolean cacheBindRequested;
    /**
     * Most recently started sync task; onStop cancels this one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * UI views looked up lazily; onStop sets seekBar and titleView to null so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Flipped by blinkRunnable2 on every run so the time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so runnables posted here run on the main thread; used to leave
     * dialog callbacks before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Audio service connection: when it connects, the activity and the service agree on one
     * playlist, the cache sync starts and any pending auto-play is consumed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is reached through the binder's serviceReference; the null
            // check below skips all reconciliation if that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // If playlist at service is different, load it from here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so it sees the service's current index and state, and
                    // points the adapter at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Starts the cache sync now that the audio state is known, so cache states for the
                // current track can be set.
                startCacheSync();

                // Idle means stopped, or paused on a different playlist. A paused track of this
                // playlist is not idle, so auto-play does not replace a track the user paused
                // here.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayIndex comes from the "AutoPlayTrack" extra and is consumed once: it is
                // reset to -1 whether or not playback started, so a later reconnect does not start
                // it again.
                if (autoPlayIndex >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the menu because the goto-current-track item depends on audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: selects the cache files, gives the adapter a cache status source
     * and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Both file names are also matched by the LOADED branch of AudioCacheServiceReceiver,
            // which starts another sync when either file finishes loading.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast599_cache.dat");
            // If the audio service is playing this playlist, it is marked active again now that
            // the cache service is available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // recycler must already be set, which onCreate does before any binding happens in
            // onStart.
            PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
            if (pa != null) {
                pa.setCacheStatusSource(cacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache service so the rows stop asking a
            // disconnected service for cache state.
            cacheBound = false;
            serviceTask = null;

            PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
            if (pa != null) {
                pa.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run toggles the current-time view between visible and invisible; the scheduling is done
     * by BlinkTimer.
     */
    private BlinkTimer blinkRunnable2 = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the seek bar and elapsed time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the bar then gets -1 and the
                    // time label shows "0:00". Other values go through TimeFormatter.formatMillis,
                    // so they are treated as milliseconds.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself a second later only while playing, so the loop ends by itself
                    // on pause or stop and has to be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tabIndicatorColor) {
        // -1 means the swatch produced no toolbar colour, so the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Default display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int screenRotation = -1;

    /**
     * True when the audio service holds a playlist that isSamePlaylist accepts as this one; it
     * says the list is loaded in the service, not that audio is currently playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns "podcast_event": the lower-cased type name plus "_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Hands this playlist to the service and starts it at the playlist's current index, or
            // 0 without a playlist. Sending through startService starts the service instead of
            // only binding it.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast599");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Without a playlist there is nothing to move, so the user sees the
                    // no-playlist error instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local playlist advances with reason MANUAL.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode, including a null
                // mode on the playlist, becomes SEQUENTIAL. The mode is written only to the
                // playlist; with no playlist only the toast appears.
                String text;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(text);
                toast.show();
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies the
                // mode, saves it and shows the given text.
                if (currentRepeatMode() == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } else if (currentRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                } else if (currentRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the audio service, and falls back
     * to SEQUENTIAL when neither exists. A playlist whose mode is null yields null here.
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
     * Returns the playlist's repeat mode, or OFF when there is no playlist or mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Each branch sets itemHandled when it consumes the item; unhandled items, including the two
     * shuffle items, still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int itemId = item.getItemId();

        // Stop is reported as handled even when the service is not bound and no intent is sent.
        if (itemId == R.id.stop) {
            itemHandled = true;
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) playlist.shuffleMode = shuffleMode;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) playlist.shuffleMode = shuffleMode;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat items count as handled only when a playlist exists; setRepeatMode gets null
            // text, so no toast is shown for menu choices.
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen for the current track only when the service holds this
            // playlist and a current index exists, the same test that onPrepareOptionsMenu uses
            // for visibility.
            itemHandled = true;
            Intent intent = null;
            boolean playing = false;
            int currentTrackIndex = -1;

            if (playlist != null && audioService != null) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }

            if (playing && currentTrackIndex != -1) {
                intent = new Intent(this, Podcast599_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrackIndex);
                // The intent carries only the index; the episode screen gets the playlist through
                // the manager's static current-playlist slot, which is set just before launching.
                Podcast599_PlaylistManager.setCurrentPlaylist(playlist);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
                startActivity(intent);
            }
        } else if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            itemHandled = true;
        } else if (itemId == R.id.share) {
            // Builds share text from the service's now-playing text and the uri of its current
            // item, or from the local current item when the service is not active.
            itemHandled = true;
            String statusText = "";

            if (audioService != null && audioService.isActive()) {
                String track = audioService.getNowPlayingText();

                // The placeholder "no track" text is not shared as a title.
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, track);
                }

                AudioItem remoteTrack = audioService.getCurrentItem();
                if (remoteTrack != null) {
                    // The uri is joined to the title with a single space, or used alone when there
                    // is no title text.
                    if (statusText.length() > 0) statusText += " ";
                    statusText += remoteTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // describeItem already wraps its result in the listening_to string.
                statusText = describeItem(playlist.getCurrentItem());
            }

            // When nothing could be described, the app name is shared instead.
            if (statusText.length() == 0) {
                statusText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
        } else if (itemId == R.id.refresh) {
            // Saves the scroll position first so that setupAdapter restores it when the refreshed
            // playlist arrives.
            itemHandled = true;
            saveListPosition();
            refreshPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast599");
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Applies the repeat mode to the service and the playlist, then saves it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The mode is stored by enum name in a named preferences file, not in the activity's own
        // preferences used by saveListPosition; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }

        // A toast is shown only for non-empty text; the options menu passes null and stays silent.
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with the current playlist and cache service (either may
     * be null), and later only swaps the playlist and reattaches the cache source.
     */
    private void setupAdapter() {
        PlaylistAdapter playlistAdapter;

        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast599);
            recycler.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheStatusSource(cacheService);
                }
            }
        }
        // Restores the scroll after the adapter has its data, so the saved row exists.
        restoreListPosition();

        // Pending auto-play runs here or in onServiceConnected, whichever first has both a
        // playlist and the service; each resets the request so the other one does not play again.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not this
                // playlist), the same idle rule as in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !audioPlaying) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioPlaying) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in the activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", listIndex);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row; -1, for example on an empty list, is stored as 0.
     * Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
        }

        if (listIndex != -1) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null) {
                    prefs.putInt("listIndex", listIndex);

                    // Playback state name and current index are stored next to the scroll position
                    // under "playerState" and "currentTrack".
                    if (playlist != null) {
                        prefs.putString("playerState", playlist.playbackState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefs.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false,
     * which blocks setting a ringtone on devices with no phone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return storageMounted;
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        // Open the episode detail activity for the selected track.
        Intent intent = new Intent(this, Podcast599_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast599_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen opens through ActivityLaunchAction after AdLoader's interstitial
        // step.
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressStarted asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true; // make sure it starts when we can
        }
    }

    /**
     * Collapses the progress view and clears any delayed request, so a later menu build does not
     * show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Each menu item's group id names the action and its item id is the playlist position;
     * onContextItemSelected decodes them: 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share item can be added.
            if (cacheService != null) {
                boolean isCurrent = true;

                // Tracks that can still be downloaded get download, stream and playback items.
                if (item != null && item.isRemote() &&
                        !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (showDownloadActions) {
                        CacheItem.CacheState downloadStatus;
                        // Downloading is offered only when the track is not already queued,
                        // downloading, downloaded or playing; download-and-play is also hidden
                        // while it streams.
                        boolean canDownload = cacheService != null
                                && (downloadStatus = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is in progress.
                    if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // If this track is current and playing, show the Pause item.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // isCurrent needs both the service holding this playlist and this position
                    // being its current index; the service's state then picks Pause and Stop.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // If this track is current and is either playing or paused, add the Stop item and other items.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, asset or already downloaded tracks: the same current-track test, but
                    // play, pause and stop follow playlist.playbackState instead of asking the
                    // service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the current track and the playlist state is
                    // Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for the current track in any state except Stopped,
                        // including Paused and Preparing.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Offer to delete a file that has been downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid position, whatever the cache state.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds an explicit PLAY intent for AudioService with track index, player type 2, playlist
     * id, manager prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast599_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }

        // A PendingIntent that loads the saved playlist file is attached so whoever handles the
        // play intent can ask for the playlist to be loaded. It uses a fresh request code because
        // PendingIntents that differ only in extras are treated as one.
        Intent playlistIntent = Podcast599_PlaylistManager.createLoadIntent(context, "Podcast599_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                playlistIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * With flags 0, an existing PendingIntent with the same request code and intent is reused with
     * its old extras, so callers pass a new request code for each track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item id is a playlist position, so -1 means no position and goes to super.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Ringtone groups first make sure WRITE_SETTINGS is granted on API 23 and up, then
                // storage; the code and position are kept in the pending fields across both round
                // trips.
                case 1: // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the described item, or an app-name fallback; a missing playlist or item
                // gives an error toast instead of an intent.
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                String text = describeItem(audio);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;

                // Keeps the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
                // actual lookup.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote, non-live tracks can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A new request code per download keeps each autoplay PendingIntent
                            // with its own track index.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                    position, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                // When the cache service is not bound, the same request is sent as
                                // a DOWNLOAD intent that starts it, with autoplay set and the
                                // PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast599");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Plain download: bound service call, or a DOWNLOAD start intent with
                            // autoplay false when not bound.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: { // Cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Stream and play take the same path; playTrackAt resumes from saved progress by
                // itself.
                case 14: // Stream
                case 15: // Play
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast599");
                    break;

                case 16: // Pause
                    // Pause acts only on the service's current track of this playlist, and marks
                    // the service active before sending the intent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    // Stop follows the same current-track rule as pause.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the stored progress is cleared;
                // for another track only the stored progress is cleared. The list is redrawn so
                // progress markers reset.
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: { // Delete downloaded file
                    // Deletes through the bound service, or starts the cache service with a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to super; every listed group returns true even when it did
                // nothing.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Makes position current on the playlist even without a service, so the list shows the choice,
     * then starts playback when the adapter has an item and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
        // The item comes from the adapter, so it is null while no adapter is set.
        AudioItem item = (pa != null ? pa.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // Saved progress of 0 or more is sent as SEEK_TO; only negative values leave it
                // out.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);
            // The title view is looked up again the next time status text is shown.
            titleView = null;
            // Binding here covers a play requested before the service connection came up;
            // serviceStartRequested stops onStart from binding again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds "title (album, artist, date) uri", with each part only when non-empty, and wraps it
     * in listening_to. With a title "Ep 1", an artist "Host" and a uri "u", the text is "Ep 1
     * (Host) u".
     */
    private String describeItem(AudioItem item) {
        String source = "";

        if (item != null) {
            String track = item.title;
            // With no title only the uri is used; with neither, an empty string is wrapped.
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Format: "title (album, artist, date)"
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            Date theDate = DateParser.parse(year);
                            // Dates are parsed by DateParser and shown in the device's short date
                            // format with DateUtils.
                            track += ", " + DateUtils.formatDateTime(this,
                                    theDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            track += artist;
                            if (hasYear) {
                                Date theDate = DateParser.parse(year);
                                track += ", " + DateUtils.formatDateTime(this,
                                        theDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date theDate = DateParser.parse(year);
                                track += DateUtils.formatDateTime(this,
                                        theDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    track += ")";
                }

                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (track.length() > 0) {
                    track += " ";
                }
                track += item.uri;

                source = track;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    source = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, source);
    }

    /**
     * On API 23 and up, writing system settings needs the WRITE_SETTINGS grant; below that it is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the system write-settings
     * screen for this package; the answer comes back in onActivityResult with request code 50.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener settingsListener;
        settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Negative button, any other button and cancel all drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse(
                                "package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(title, settingsListener, cancelListener);
    }

    /**
     * Stores the request, then asks for storage permission when needed or sets the ringtone right
     * away. The ringtone code 1 to 3 doubles as the permission request code so
     * onRequestPermissionsResult can map it to a type.
     */
    private void requestStorageForRingtone(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            boolean shouldShowRationale
                    = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog asks again through requestPermissions only after OK; cancelling
            // clears the pending fields.
            if (shouldShowRationale) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener settingsListener;
                settingsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast599.this,
                                        new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(title, settingsListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Requested action was completed at this point.
            // Reset the saved parameters.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write-settings screen: if granted, continue with storage permission
            // using the saved code and position; if not, drop them. Super still runs for every
            // code.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStorageForRingtone(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: storage mounted, playlist, valid index, not a live stream, and a phone
     * radio for the ringtone type only; then SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to load the JSON file; the argument goes out unchanged under
     * MAX_AGE_MILLISECS, and callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long minAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.LOAD", null,
                Podcast599.this, Podcast599_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast599_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Seeds the manager's static slot with a playlist built here without adding tracks, carrying
     * name, source, modes and episode class, and sends the resource array ids for the manager to
     * expand and save.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast599_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Podcast599/podcast_playlist_54";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = currentShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast599_Episode";

        Podcast599_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast599_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast599_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast599_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast599_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast599_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress; the EXPANDED or ERROR_EXPANDING broadcast hides it again.
        showRefreshAction();
    }
    /* package local */ int infoScrollY;
    /* package local */ String trackInfoTitle;
    /* package local */ String trackInfoAlbum;
    /* package local */ String trackInfoArtist;
    /* package local */ String trackInfoYear;
    /* package local */ String trackInfoShoutcast;
    /* package local */ String trackInfoDescription;
    /* package local */ AudioItem pendingItem;
    /**
     * Root view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find its
     * children.
     */
    private View infoView;
    /* package local */ TrackInfoTask pendingTask;
    /* package local */ volatile String lastBadHtml;
    /**
     * Set when a non-configuration instance is retained and cleared in the next onPause.
     */
    private boolean retainedForConfig;
    private boolean autoPlayFirst;
    /**
     * Track to play once both playlist and service are ready; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * Wires the list, restores dialog and refresh state from the bundle, then builds or requests
     * the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast599_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean configChange;
        if (savedInstanceState != null) {
            // A configuration change is assumed when the info dialog was showing or a lookup was
            // pending; either way a fresh playlist load is not forced.
            configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configChange;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                configChange = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusTextAndShow(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            configChange = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not busy, an expandable playlist is loaded through it; otherwise the
        // playlist is built from the resource arrays and shown at once. When it is busy, its
        // broadcast will deliver the playlist.
        if (!Podcast599_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast599_track_types, R.array.Podcast599_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Fresh start passes 86400000 (24 hours); a restore with the info dialog or a
                // pending lookup passes 0.
                long loadMillis = (!showingTrackInfo && !configChange ? 86400000L : 0L);
                loadPlaylist(loadMillis);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Podcast599/podcast_playlist_54";
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Podcast599_track_files,
                        R.array.Podcast599_track_titles,
                        R.array.Podcast599_track_descriptions,
                        R.array.Podcast599_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast599_Episode";
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast599_track_types, R.array.Podcast599_track_files);
            }
            // Shows progress if an expansion started earlier is still running.
            if (Podcast599_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout fView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, fView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /* package local */ boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info from the audio_track_info layout; OK and cancel both clear
            // showingTrackInfo so it is not restored later.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK */
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                /* User cancelled */
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the wait dialog for a lookup; cancelling it stops the task and removes
            // the dialog so the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
     * The share action is pinned or removed, and the refresh item is kept only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the service holds this playlist and a current
        // index is set.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playing && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2; for each field the heading, divider line and text are shown together
        // when it has text and hidden together when it does not.
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem; live streams, assets and remote files
            // each use their own task, and every path ends in showTrackInfo.
            final AudioItem theItem = pendingItem;
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    // A live stream uri not equal to lastBadHtml is fetched with Downloader;
                    // otherwise the dialog shows with an empty result.
                    if (isNewBadHtml(theItem.uri)) {
                        pendingItem = theItem;
                        Downloader.DownloadListener callback = new Podcast599DownloadHandler(this, theItem);

                        Downloader pt = new Downloader(callback);
                        pendingTask = pt;
                        pt.execute(new String[]{theItem.uri});
                    } else {
                        showTrackInfo(theItem, DownloadResult.empty());
                    }
                } else {
                    pendingItem = theItem;
                    final TrackInfoTask.Listener callback = new Podcast599TrackInfoHandler(this, theItem);

                    if (theItem.isAsset()) {
                        AssetInfoTask atask = new AssetInfoTask(callback);
                        pendingTask = atask;
                        try {
                            // Asset tracks live in the playlist's asset folder, if it has one.
                            String source = theItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as prefix: folder "sounds" and
                            // uri "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves the
                            // uri as is.
                            String localized = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            atask.execute(new AssetFileDescriptor[]{getAssets().openFd(localized)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(theItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask rtask = new RemoteInfoTask(callback);
                        pendingTask = rtask;
                        rtask.execute(new String[]{theItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the wait dialog is removed
                // on a later pass of the main loop instead of inside this callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called by the lookup handlers and fallbacks from any thread; clears the pending fields, then
     * on the main thread replaces the wait dialog with info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoText = "";

                    // A null or empty result leaves only the title and description; otherwise the
                    // song title is added after a blank line and the stream figures go into the
                    // shoutcast section.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        // A non-zero status is shown as online, 0 as offline.
                        infoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        infoText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        infoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        infoText += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        infoText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are cleared, so their sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri not equal to lastBadHtml; while lastBadHtml is null, any non-null
     * uri gives true.
     */
    private boolean isNewBadHtml(String uri) {
        boolean freshFind = (uri != null && !uri.equals(lastBadHtml));
        return freshFind;
    }

    /**
     * Reads the field into a local once, so the null check and the call use one reference even if
     * onStop clears the field while the background sync runs.
     */
    private boolean cachedFileExists(String path) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Keeps the text in statusText for saving, and looks the title view up on first use.
     */
    private void setStatusTextAndShow(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use; it is a no-op if the layout has no such view.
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
     * Each call starts a new task and replaces the stored reference, so onStop cancels only the
     * one started last.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /** Hands the playlist to the audio service, keeping the service's current track and state. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist differs from the activity's but is the same playlist
                // as the new one, the service's current track is carried over; another playlist
                // returns early and is left in the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // If the service index is missing or no longer points at the playing item,
                    // that item is found in the new list, first by item and then by uri; e.g.
                    // index 3 whose item is now at 5 gives 5.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem remoteTrack = audioService.getCurrentItem();
                        if (remoteTrack != null) {
                            playlistIndex = newPlaylist.indexOf(remoteTrack);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(remoteTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes the service's playback state; with no service playlist it
                // is handed over as it is.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Saves scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String title,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Codes 1 to 3 match the ringtone request codes; empty or denied results do nothing. The
     * pending fields are cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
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
     * Back from stopped: an EXPANDED status refreshes again, and a SAVED status reloads with the
     * 24-hour value; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast599_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist goes to the manager through its static slot, and the SAVE intent makes the
     * manager write it to the JSON file.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.action.SAVE", null,
                Podcast599.this, Podcast599_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast599_playlist.json");
        Podcast599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keys match the reads in onCreate; the scroll offset is written only while dialog 2 is
     * showing, so otherwise onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action without starting it, and starts then binds the
     * cache service; BIND_WAIVE_PRIORITY keeps this binding from raising the cache service's
     * process priority.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast599_cache.dat");
        }

        // Each receiver is registered at most once per start and unregistered in onStop.
        if (cacheReceiver == null) {
            IntentFilter cacheStatusFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheStatusFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcaster.registerReceiver(cacheReceiver, cacheStatusFilter);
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
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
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
     * Takes in playlists produced by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list if it has
                // none or holds the old one.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist broadcastPlaylist = audioService.getPlaylist();
                    if (broadcastPlaylist == null || broadcastPlaylist.isSamePlaylist(playlist)) {
                        replacePlaylist = true;
                    }
                }
                // Repeat and shuffle are read from the old playlist before it is replaced, so the
                // user's choices carry over.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist pl = Podcast599_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again; an expanded one is not saved here, since
                    // the expand intent already asks the manager to save.
                    savePlaylistState();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist broadcastPlaylist = audioService.getPlaylist();
                    if (broadcastPlaylist == null || broadcastPlaylist.isSamePlaylist(playlist)) {
                        replacePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist pl = Podcast599_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();

            } else if ("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast599.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves the playlist unless a save is already running, stops the sync, unbinds both services
     * and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast599_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
        if (pa != null) {
            pa.setCacheStatusSource(null);
        }

        // The cache save is requested while cacheService is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later updates look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Brings the cache state of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and reports whether any cache state changed, so onPostExecute
         * knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = Podcast599.this.cacheService;

            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service no track counts as current; every use
                    // of isCurrentTrack below is also gated on samePlaylist.
                    AudioItem currentTrack = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = playlist.size();
                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String src = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (cacheService.isTracked(src)) {
                                CacheItem cacheItem = cacheService.getItem(src);
                                // A pinned track whose file is gone is unpinned; an unpinned
                                // DOWNLOADED track is pinned if its file exists, or reset to NONE
                                // if not.
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = storageAvailable && cachedFileExists(cacheItem.fileName);

                                    if (!isDownloaded) {
                                        cacheService.setPinned(src, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = storageAvailable && cachedFileExists(cacheItem.fileName);

                                    if (isDownloaded) {
                                        cacheService.setPinned(src, true);
                                    } else {
                                        cacheService.setState(src, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // With downloads allowed, queued remote non-live tracks start
                                // downloading; a track left PLAYING or STREAMING that is no longer
                                // current becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    cacheService.setState(src, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service.
                            if (samePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(src, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(src, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(src, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run; continue skips
                    // tracks where nothing changed, so changed stays false for them.
                    int trackCount = playlist.size();
                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String src = item.uri;

                            if (cacheService.isTracked(src)) {
                                CacheItem cacheItem = cacheService.getItem(src);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = storageAvailable && cachedFileExists(cacheItem.fileName);

                                    if (!isDownloaded) {
                                        cacheService.setPinned(src, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = storageAvailable && cachedFileExists(cacheItem.fileName);

                                        if (isDownloaded) {
                                            cacheService.setPinned(src, true);
                                        } else {
                                            cacheService.setState(src, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        /**
         * Redraws only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean refreshRequired = (Boolean) o;

            if (!isCancelled()) {
                if (refreshRequired && recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; state changes redraw rows,
     * position changes move the seek bar, and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusTextAndShow(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws on status changes, tells the user when a track of this playlist was deleted, starts
     * another sync when either cache file finishes loading, and shows cache errors as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int itemIndex;
                        itemIndex = playlist.indexOfUri(fromUri);
                        if (itemIndex != -1) {
                            Toast.makeText(Podcast599.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast599_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast599.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
