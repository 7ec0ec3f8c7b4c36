/*
 * Shows one podcast episode's details and controls its playback and download through two bound
 * services. One is an audio service that plays a whole playlist; the other is a cache service that
 * downloads files and keeps a state and a saved position per file URI. The shown track is
 * currentTrackIndex within playlist, and getCurrentFileUri turns that index into the URI that
 * cache lookups and broadcast filters compare against. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it, so the service fields are null
 * whenever the activity is stopped. Service callbacks, broadcasts and user actions then refresh
 * the seek bar, time labels, status text, play/pause buttons and menu items, mainly through
 * showTrack, updateProgressUi, syncWithService and updateMenuItems.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast14260_Episode extends MivorioActivity
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable only
     * forwards to it with the fixed key below.
     */
    private static ParentChecker parentHelper = new ParentChecker();

    /**
     * -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack uses it only to
     * build the analytics category name.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, -1 when none is shown. It is compared with
     * audioService.currentTrackIndex to decide whether the shown episode is the one the service is
     * playing, and it is saved under "Track" across recreation.
     */
    private int currentTrackIndex = -1;
    /**
     * Comes from Podcast14260_PlaylistManager, or from the audio service when that service reports
     * the same playlist. In the second case later calls to getCurrentIndex and playbackState read
     * the service's own object.
     */
    private Playlist playlist;
    /**
     * When true, onCreateOptionsMenu promotes the share item to an always-shown action with an
     * icon; when false, the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
     * context item 15 use it, while context item 14 forces STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Used only to delay restoring the status text after a DELETED broadcast from the cache
     * service.
     */
    private final Handler handler = new Handler();
    // Messaging
    private LocalBroadcastManager broadcastManager;
    // UI elements
    private TextView statusText;
    /**
     * These four references are filled in onCreateOptionsMenu and stay null until the menu exists,
     * which is why every use checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    /**
     * Initial tint, replaced by applyToolbarColor before the play/pause icons and the time,
     * status, track and date labels are coloured with it.
     */
    private int tintColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The whole controls area; updateControlButtons swaps its click listener so a tap pauses while
     * playing and plays otherwise.
     */
    private View buttonsView;
    /**
     * Looked up lazily and set to null in onStop. Its max is in milliseconds, set either from
     * audioService.getDuration() or from the item's duration in seconds times 1000.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Lazily looked up by setDownloadProgress and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    // Audio service
    private boolean audioBindPending;
    /**
     * True only between onServiceConnected and a disconnect or onStop. audioBindPending marks a
     * bindService call that is still in flight, so onStart does not bind twice and onStop knows to
     * unbind.
     */
    private boolean serviceBound;
    /**
     * Taken from the ServiceBinder's serviceReference and cleared on disconnect and in onStop;
     * every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    // File download
    private static boolean downloadEnabled = true;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    // Cache
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // Cache service
    private boolean cacheBindPending;
    /**
     * Paired with cacheBindPending in the same way serviceBound pairs with audioBindPending.
     */
    private boolean cacheBound;
    // Call backs
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Delegates to the shared ParentChecker, passing this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Shared by the play button and by the buttons area when not playing; it plays the shown track
     * in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // playTrack returns at once when there is no playlist or the index is invalid, yet the
            // analytics event below is still sent.
            playTrack(playMode);
            // Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14260");
        }
    }

    /**
     * Attached to the pause button, and to the buttons area by updateControlButtons while playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * pausePlayback acts only when the shown track is the one the service is playing, so a tap on
     * another episode's pause button does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reconciles this activity's playlist with the one already loaded in the audio service once
     * the binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields null, the method returns
            // before marking the service bound.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;
            // Runs first so the seek bar and buttons reflect the service before the playlist
            // reconciliation below.
            updateProgressUi();
            // The activity has its own playlist, so decide which of the two playlists the service
            // should hold.
            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // With the same playlist, the activity adopts the service's instance so its
                    // current index and playback state come from the service.
                    if (playlist.isSamePlaylist(pl))
                        playlist = pl;
                    else {
                        // Another playlist is loaded, so replace it unless it is active.
                        if (pl.playbackState != AudioService.PlaybackState.Preparing
                                && pl.playbackState != AudioService.PlaybackState.Playing
                                && pl.playbackState != AudioService.PlaybackState.Paused) {
                            // Only replaced while the service's playlist is not Preparing, Playing
                            // or Paused, so opening this episode never interrupts other audio.
                            // Example: another show is playing, so its playlist stays and
                            // isPlaylistPlaying stays false here.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Empty playlist, so set the new one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Handle the menu options
                supportInvalidateOptionsMenu();
                // If this is the track being played and it is paused, blink the current time
                if (audioService != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == AudioService.PlaybackState.Paused){
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                // If this is an episode view, make sure there is a track shown
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // If the track being played is not the current feed, don't show the track
                    String currentClass = getClass().getName();
                    // The playlist belongs here if its activityClassName equals this class name or
                    // this class name contains its ownerName.
                    if (currentClass.equals(pl.activityClassName) || currentClass.contains(pl.ownerName)) {
                        playlist = pl;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache service at the right data files, then shows the cached state and saved
     * position for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            // Set to true even when the reference yields null; in that case audioCacheService
            // stays null and nothing below runs.
            cacheBound = true;
            if (audioCacheService != null) {
                // The current file and this podcast's cache file must be set before getState or
                // getProgress are asked below; onStart repeats the same pair when the service is
                // already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast14260_cache.dat");
                if (playlist != null) {
                    // Get the state and progress (if any) for this song
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        // Shows the cached state, such as downloaded or downloading, for the shown
                        // episode.
                        refreshStatus(item.uri);
                        // Restore the progress
                        boolean trackIsPlaying = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == currentTrackIndex);
                        // When the shown track is the one playing, the live position from the
                        // audio service owns the seek bar, so the saved position is only restored
                        // otherwise.
                        if (!trackIsPlaying)
                            restoreProgress(item.uri);
                    }
                    // Handle the menu options
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    // Timer settings:
    private boolean blinkVisible;
    /**
     * Each run of the runnable flips blinkVisible, so consecutive runs alternate the current-time
     * label between visible and invisible; stopBlink forces it back to visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; setCurrentTime caches it on first use.
            if (timeCurrentText != null) {
                if (blinkVisible)
                    timeCurrentText.setVisibility(View.VISIBLE);
                else
                    timeCurrentText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Re-posts itself every 1000 ms while the service is playing. The chain ends once playback
     * pauses or stops, the service is unbound, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // If it looks like the playing track matches the displayed one, show its progress
                boolean trackIsPlaying = (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == currentTrackIndex);
                // Progress is shown only when the service's playlist and index match the shown
                // episode; otherwise the loop keeps ticking without touching the UI.
                if (trackIsPlaying) {
                    int position = audioService.getPosition();
                    // Zero or negative positions are shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used both as the analytics title and as the toolbar title set in onCreate.
        return getString(R.string.Podcast14260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource instead of being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Header colour from the toolbar swatch, kept so it can be applied to the music controls and
     * episode header.
     */
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        // Set the music controls and header background colors to match the swatch (-1 means none)
        if (headerColor != -1) {
            toolbarColor = headerColor;
            // Set the background of the music controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
            // Set the header panel background
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyToolbarColor fall back to the theme's toolbar colour.
        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate already loads into.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep references so later state changes can toggle visibility without waiting for the
        // menu to be rebuilt.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove items that are not being used
            menu.removeItem(R.id.share);
        }

        // Delegates to a base-class overload that receives the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure the visibility of menu items
        if (gotoTrackItem != null) {
            // The goto-current-track item shows only when the service holds this playlist, has a
            // current index, and that index differs from the shown one. Example: shown 3 and
            // service at 5 makes it visible; shown 5 hides it.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist
                        && currentIndex != -1
                        && currentIndex != currentTrackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download is offered for a remote file that is not yet downloaded and whose state is none
        // of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel is offered while it is QUEUED or
        // DOWNLOADING, and delete once it is downloaded.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri))
                isDownloadable = true;
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;

            // Jumps the details view to the track the service's playlist marks as current, or
            // explains with a toast why it cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        showTrack(currentIndex);
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Seeks whatever track the service is on, which can differ from the shown one, and
                // zeroes the saved progress of the playlist's current item.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Update the progress so the track starts at the beginning
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    // Update the seekbar to match the time
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // Stopping goes through an intent to the service rather than a direct call on
                    // the bound instance.
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // With the cache service bound the download is requested directly; otherwise the
                // service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY set to
                // false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.cancel_download:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;

            case R.id.delete:
                // As with download, a bound service is called directly and an unbound one is
                // started with a DELETE intent carrying the URI.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out missing parts. Example:
                // title "Ep", artist "A", album "B" and no date give "Ep (A, B) " followed by the
                // URI.
                String text = "";

                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate) {
                                    // An unparseable date adds nothing, but the opening
                                    // parenthesis has already been appended, so the parentheses
                                    // still appear.
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    title += DateUtils.formatDateTime(this,
                                            d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        text = title + " " + audioItem.uri;
                    }
                    // Inside this branch the playlist replaces the activity title as share text;
                    // if the item is missing, text is still "" at this point.
                    shareText = text;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string format before being sent
                // as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 are the ones onCreateContextMenu adds. Cases 11, 14 and 15 leave the
        // switch with break so the play analytics event below is recorded; the others return
        // immediately.
        switch (item.getItemId()) {
            case 11:
                // With no playlist or item, case 11 reaches return true and records no analytics.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent from replacing an earlier
                        // one with the same code.
                        int requestId = RequestCodes.next();
                        PendingIntent pi = Podcast14260.buildPlayPendingIntent(this,
                                playlist, currentTrackIndex, audioItem.title, requestId);
                        // The pending intent for playing this playlist and index is handed to the
                        // cache service, either as a call argument or as the AUTOPLAY_INTENT extra
                        // alongside AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(),
                                    false, true, pi);
                            break;
                        } else {
                            Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                            i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                            startService(i);
                            break;
                        }
                    }
                }
                return true;

            case 12:
                // Same download path as the options menu item, with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case 13:
                // As in the options menu, cancel needs a bound cache service.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;

            case 14:
                // Streams even when the preferred play mode says otherwise.
                playTrack(PlayerType.STREAM);
                break;

            case 15:
                playTrack(playMode);
                break;

            case 16:
                // Guarded so that pausing never reaches an episode other than the shown one.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistPlaying()) {
                    // Mirrors the options menu rewind: seek the service to 0, zero the current
                    // item's saved progress, and reset the seek bar only for the shown track.
                    audioService.seekTo(0);
                    // Update the progress so the track starts at the beginning
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    // Update the seekbar to match the time
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Mirrors the options menu delete, including the DELETE intent fallback.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Analytics
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14260");
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The views registered in onCreate open this menu; it stays empty until both the cache
        // service and the playlist are available.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(currentTrackIndex);
            // The downloadable branch covers a remote file that is not in the cache yet; the else
            // branch covers local files and downloaded ones.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
                isDownloadable = true;
            if (isDownloadable) {
                // Both download entries need the global switch and a state outside QUEUED,
                // DOWNLOADING, DOWNLOADED and PLAYING.
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                // Only offer streaming when the file isn't already streaming, downloading or cached
                boolean canStream = false;
                String fileName = getCurrentFileUri();
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getState(fileName);
                    if (status != CacheState.STREAMING
                            && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED
                            && status != CacheState.PLAYING
                            && status != CacheState.PAUSED)
                        canStream = true;
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingCurrentTrack checks audioService for null first, so
                // audioService.isPlaying is reached only while bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                if (audioService == null) {
                    // With no audio service isPlayingCurrentTrack is false, so the left side is
                    // true and Play is added without touching audioService.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears whenever the seek bar shows a position, including a saved position of
            // a track that is not playing.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.isDownloaded(getCurrentFileUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if that id is not already in the menu, so repeated calls never add
     * duplicates; every item goes in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null)
            menu.add(0, menuId, 0, stringId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Hook called by the base class to set this layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDestroy() {
        // Ends the time-label blinking before the activity goes away.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // onCreate reads this key back to restore the shown track.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three receivers are registered with this local manager, so they only receive
        // broadcasts sent inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14260_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the play button
        if (this.playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Registering for a context menu lets a long press on the button open onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Set up the pause button
        if (this.pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register for context menu
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved only once per instance, since afterwards it is no longer -1.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast14260");

        // Restore shared data
        if (savedInstanceState != null) {
            // The restored index is shown only if a playlist is already set; onStart otherwise
            // shows it once the playlist is loaded.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                // Update the details UI for the current track
                if (currentTrackIndex != -1)
                    showTrack(currentTrackIndex);
            }
        }

        // Without a saved track, show the one requested by the intent
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent's TRACK_INDEX defaults to -1, which showTrack rejects as an invalid
                // index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14260_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load the content ad, if any
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default tint for the player
        applyToolbarColor(-1);
    }

    // **********************
    // Lifecycle events
    // **********************

    @Override
    public void onStart() {
        super.onStart();

        // After a restart the playlist is reloaded from the manager unless one is already held.
        if (playlist == null)
            playlist = Podcast14260_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // Show the current track if available, or find it from the calling intent
            if (currentTrackIndex != -1)
                showTrack(currentTrackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Re-read on every start so a preference change takes effect when returning from the
        // preferences screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Set the cache file names before accessing the data
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast14260_cache.dat");
        }

        // Register for the play service broadcast messages
        if (audioReceiver == null) {
            // Prepare the filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new broadcast receiver to receive updates from the audio service
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Set up the broadcast filter for file downloader messages
        if (fileDownloaderReceiver == null) {
            // Prepare the filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new broadcast receiver to receive updates from the file downloader
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new broadcast receiver to receive updates from the cache service
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Update the progress bar and current time
        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its data before the binding is dropped; the reference
        // passed may be null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding also covers a bind still pending, and the flags are cleared so the next
        // onStart binds again.
        if (serviceBound || audioBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Remove the broadcast receiver, if any
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Remove the file downloader broadcast receiver, if any
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Remove the audio cache broadcast receiver, if any
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the lazy lookups find the views again; a null seekBar also ends the
        // progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Make sure the current intent is set to the new one
            setIntent(intent);
            // Reconnect to the playlist
            Playlist pl = Podcast14260_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // **************************
    // Broadcast handler
    // **************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem
                        = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // The state applies to this screen only for player type 2, when the service's
                // current index equals the shown track and the broadcast item isSameAs the
                // playlist's current item; otherwise the controls are reset to not playing.
                if (playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws for a state name the enum does not define and for a null
                    // extra.
                    PlaybackState trackState = PlaybackState.valueOf(state);
                    updateControlButtons(trackState == PlaybackState.Playing);

                    if (trackState == PlaybackState.Playing) {
                        updateProgressUi();
                        stopBlink();
                        String fileUri = getCurrentFileUri();
                        // A cached state other than NONE, such as DOWNLOADED, is shown in
                        // preference to plain PLAYING.
                        setStatusText(resolveStatus(fileUri, CacheState.PLAYING));
                    }
                    else if (trackState == PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (trackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String fileUri = getCurrentFileUri();
                        setStatusText(resolveStatus(fileUri, CacheState.STOPPED));
                    }
                    else if (trackState == PlaybackState.Preparing) {
                        stopBlink();
                        // If the audio is not cached
                        AudioItem item = playlist.getItem(currentTrackIndex);
                        // Buffering is shown only for a remote file not yet in the cache, or when
                        // the cache service is unbound.
                        if (item != null && item.isRemote()
                                && (audioCacheService == null
                                || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoVisibility();
                } else {

                    // Update the controls
                    resetProgress();
                    // Example: the service moves on to track 4 while track 2 is shown, so the
                    // shown track gets a zero seek bar, the play button and no blinking.
                    updateControlButtons(false);
                    stopBlink();

                }

            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // If it looks like the playing track matches the displayed one, show its progress
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Matched by file URI rather than by index, so the seek bar follows only
                // broadcasts about the shown file.
                if (isCurrentFile(uri)) {
                    // Get the progress details
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // Update the seekbar and time indicator
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    // Keep the position in the cache in sync with the current progress
                    if (audioCacheService != null)
                        audioCacheService.setProgress(uri, position);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it is playing this same playlist
                // as player type 2, and the new index differs from the shown one.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Show track info
                if (trackIndex != currentTrackIndex && isPlaylistPlaying()
                        && audioService.getPlayerType() == 2)
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; the status is set without checking which file
                // failed.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns file downloader broadcasts for the shown file into status text, progress bar updates
     * and menu changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // Every branch ignores broadcasts whose FROM_URI is missing, empty or not the
                // shown file.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total both byte counts are formatted and the bar is updated;
                    // with a total of 0 only the bytes read are shown.
                    if (bytesTotal > 0) {
                        // Show the progress in the status
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Update the progress bar, if any
                        setDownloadProgress(TimeFormatter.toProgressUnits(bytesRead),
                                TimeFormatter.toProgressUnits(bytesTotal));
                    } else {
                        // Show the progress in the status
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheState.CANCELLED);
                    // Update the UI
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheState.ERROR);
                    // Update the UI
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into menu, status and progress updates for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // The cache has finished loading one of the two files this screen uses, so
                // download and delete visibility may have changed.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast14260_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    // Update the UI
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    // A download that has finished or was already cached no longer needs the
                    // progress bar.
                    hideDownloadProgress();
                    updateMenuItems();
                    // Update the status text
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The DOWNLOADED state is stored by this activity as well; while the shown
                    // track plays, the live position is stored with it.
                    if (fromUri != null && (audioCacheService != null)
                            && (playlist != null)) {
                        // -1 stands for "no audio service on this track". In that case only the
                        // DOWNLOADED state is stored and the saved position stays as it was.
                        int currentPosition = isPlayingCurrentTrack()
                                ? audioService.getPosition()
                                : -1;
                        if (currentPosition != -1)
                            audioCacheService.setProgressAndState(fromUri, currentPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheState.CANCELLED);
                    // Update the UI
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    // Update the UI
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in its FILE extra, unlike the FROM_URI used by the
                // other actions.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    // Update the UI for a new message or status
                    String newValue = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (newValue != null) {
                        // valueOf throws for a status name the enum does not define.
                        CacheState newStatus = CacheState.valueOf(newValue);
                        setStatusText(newStatus);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message is shown for 4500 ms before the runnable restores the
                    // real status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable reads the fields when it runs, so a stop in between
                                // leaves both services null and it only refreshes the menu.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                } else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast14260_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // **************************
    // Private methods
    // **************************

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar; playTrack sends this value as SEEK_TO.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Lazily finds the seek bar again after onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * False while the cache service is unbound, as are the two checks below.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getState(fileUri);
        return status == CacheState.QUEUED
                ||status == CacheState.DOWNLOADING;
    }

    /**
     * PAUSED, STREAMING, NONE and the other states not listed still count as downloadable; only
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getState(fileUri);
        return status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getState(fileUri);
        // Unlike isQueuedOrDownloading, a QUEUED file does not count here.
        return status == CacheState.DOWNLOADING;
    }

    private void applyToolbarColor(int color) {
        // If -1 is passed in, a swatch value was not available and the colors should fall
        // back to a contrasting value based on the toolbar theme.
        if (color == -1) {
            // When the toolbar theme attribute does not resolve (0), the previous tintColor is
            // kept.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            tintColor = color;
        }

        // The same tint goes to both button icons with SRC_IN and to the five text labels.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Unlike the lazy getters, this always looks the seek bar up again before using it.
     */
    private void updateProgressUi() {
        // Show and update the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            // Nothing to update until the seekbar and the audio service are available
            return;
        }

        // If it looks like the playing track matches the displayed one, show its progress
        boolean trackIsPlaying = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex;

        // Live progress is shown only when the service is prepared and playing this playlist at
        // the shown index; otherwise the saved cache position is shown.
        if (audioService.isPrepared() && trackIsPlaying) {
            // The max is set only in this live branch; otherwise it comes from the item duration
            // set in showTrack.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // Set the total time
            int duration = audioService.getDuration();
            setTotalTime(duration > 0
                    ? TimeFormatter.formatMillis(duration)
                    : "0:00");

            // Starts the once-per-second progressUpdater loop while playback is running.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // Otherwise show the progress saved in the cache
            AudioItem audioItem = null;
            if (playlist != null)
                audioItem = playlist.getItem(currentTrackIndex);

            if ((audioCacheService != null) && (audioItem != null)) {
                int savedProgress = audioCacheService.getProgress(audioItem.uri);
                if (savedProgress > 0) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // The time label is left as it was when there is no cache service or item.
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the old one on each call. User drags seek the service only for
        // the shown playing track, but always update the label and saved progress, so dragging a
        // stopped episode sets where playTrack resumes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // If this is the current track, set the playback position
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == currentTrackIndex)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    // Update the cache as well so the info remains in sync
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Shows pause only when the service is playing and the playing track is the shown one.
        updateControlButtons(audioService.isPlaying() && trackIsPlaying);
    }

    /**
     * Lazily finds the label once and reuses it.
     */
    private void setTotalTime(String timeString) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(timeString);
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(timeString);
    }

    /**
     * startBlink passes straight to the timer; stopBlink below also resets the label's visibility.
     */
    private void startBlink() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Does nothing until setCurrentTime has cached the time label.
     */
    private void stopBlink() {
        if (blinkHandler != null && timeCurrentText != null) {
            blinkHandler.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visible only while progress is below max. Example: 50 of 100 shows the bar, 100 of 100 hides
     * it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses between playing a local or asset file, playing a cached copy, streaming, or queuing
     * a download that plays when done; each playback path starts the service with TRACK_INDEX,
     * PLAYER_TYPE 2 and SEEK_TO.
     */
    private void playTrack(PlayerType type) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
            return;

        // Hand this playlist to the audio service
        if (audioService != null) {
            // The playlist is handed over before any intent, so TRACK_INDEX in the intents refers
            // to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem == null)
            return;

        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // Playback resumes from the seek bar's position, which restoreProgress or a user drag
            // may have set, and the cache records the same value.
            int position = getSeekPosition();
            i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
            // Save the position in the cache
            if (audioCacheService != null)
                audioCacheService.setProgress(currentItem.uri, position);
            // Set before the service reports back; the next STATE_CHANGED broadcast replaces it.
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudio(i);
        } else {
            if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                if (audioCacheService != null) {
                    // If the file has previously been downloaded, play from the cache
                    if (audioCacheService.isDownloaded(currentItem.uri)) {
                        Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                        // Save the position in the cache
                        audioCacheService.setProgress(currentItem.uri, position);
                        CacheItem.CacheState newStatus = CacheItem.CacheState.PLAYING;
                        // Show streaming if the service is still streaming this file
                        if (audioService != null) {
                            String currentFileName = audioService.getCurrentItem().uri;
                            // If the service is still streaming this very file, STREAMING is shown
                            // instead of PLAYING.
                            if (isCurrentFile(currentFileName) && audioService.isStreaming())
                                newStatus = CacheItem.CacheState.STREAMING;
                        }
                        setStatusText(newStatus);
                        startAndBindAudio(i);
                        return;
                    }
                    // File not previously cached, so either stream or download based on play mode
                    if (type == PlayerType.STREAM) {
                        Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                        // Save the position in the cache
                        audioCacheService.setProgress(currentItem.uri, position);
                        CacheItem.CacheState newStatus = CacheItem.CacheState.STREAMING;
                        // Show playing if the service already plays this file from the cache
                        if (audioService != null) {
                            String currentFileName = audioService.getCurrentItem().uri;
                            // If the service already plays this file from a local copy, PLAYING is
                            // shown instead of STREAMING.
                            if (isCurrentFile(currentFileName) && audioService.isPlayingLocalFile())
                                newStatus = CacheItem.CacheState.PLAYING;
                        }
                        setStatusText(newStatus);
                        startAndBindAudio(i);
                    } else if (isDownloadable(currentItem.uri)) {
                        String url = currentItem.uri;
                        if (url != null && url.length() > 0) {
                            // Downloads need external storage; otherwise only a toast is shown and
                            // nothing is queued.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Save the seek position in the cache so it can be resumed
                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                // Enqueue the track for download and auto play
                                if (!audioCacheService.download(url, true)) {
                                    Toast.makeText(Podcast14260_Episode.this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else
                                Toast.makeText(Podcast14260_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // The cache service isn't available
                    Toast.makeText(Podcast14260_Episode.this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends PAUSE only when the service plays this playlist at the shown index, so another episode
     * is never paused from here.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex) {
            // Record the paused state in the cache
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Exactly one of play or pause is visible, and the buttons area's tap action matches the
     * visible one.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns "" when there is no playlist or item; isCurrentFile and the receivers reject empty
     * URIs, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * An invalid index returns early and keeps the previous currentTrackIndex and screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;
        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        currentTrackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = audioItem.date;
        String relativeTime = "";
        // A parseable date becomes an abbreviated relative span measured against now in minutes,
        // while an unparseable one is shown as given.
        if (date != null && date.length() > 0) {
            Date parsedDate = DateParser.parse(date);
            Date today = new Date();
            if (parsedDate != null) {
                relativeTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else
                relativeTime = date;
        }

        // Title
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        // Track position text (i.e. Track X of Y)
        textView = (TextView) findViewById(R.id.track_text);
        String positionText = "";
        if (currentTrackIndex != -1 && playlist != null) {
            // The index is 0-based, so index 2 of a 10-item playlist shows the x_of_y string with
            // 3 and 10.
            positionText = getString(R.string.x_of_y,
                    currentTrackIndex + 1, playlist.size());
        }
        // Show the position text if available
        if (positionText != null && positionText.length() > 0) {
            if (textView != null) {
                textView.setText(positionText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        // Relative date
        textView = (TextView) findViewById(R.id.date_text);
        if (relativeTime != null && relativeTime.length() > 0) {
            if (textView != null) {
                textView.setText(relativeTime);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        // Description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null)
                textView.setText(description);
            else
                textView.setText(getString(R.string.no_description));
        }

        // Artist name (hide if not available)
        String artist = audioItem.artist;
        textView = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (textView != null)
                textView.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // Update the cache status
        refreshStatus(audioItem.uri);
        // Make sure the download progress bar starts out hidden
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        // Show the correct track duration, if known
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        // Restore the saved progress, if any
        resetProgress();
        restoreProgress(audioItem.uri);
        // Handle the menu options
        updateGotoVisibility();
        updateMenuItems();
        // Make sure the buttons match the audio service state
        syncWithService();
        // Analytics
        getActivityTitleForAnalytics();
        // The category holds the name AppUtils gives for podcastId, and the label is the track
        // title.
        Analytics.trackEvent("Podcast ("
                + AppUtils.getActivityName(this, podcastId) + ")",
                "Show Track", title);
    }

    /**
     * Only a positive saved position is applied; 0 leaves the seek bar as it was.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(fileUri);
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(TimeFormatter.formatMillis(savedProgress));
            }
        }
    }

    /**
     * Toggles download, cancel and delete visibility and invalidates the menu only when one of
     * them actually changed, so unchanged state causes no redraw.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean deleteVisbilityChanged = false;
            String fileUri = getCurrentFileUri();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri))
                isDownloadable = true;
            boolean refreshMenu = false;
            if (downloadItem != null) {
                boolean showDownloadWas = downloadItem.isVisible();
                boolean showDownload = (isDownloadable && isDownloadable(fileUri));
                if (showDownloadWas != showDownload) {
                    downloadItem.setVisible(showDownload);
                    refreshMenu = true;
                    deleteVisbilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancelWas = cancelDownloadItem.isVisible();
                // Here cancel follows isDownloading, so it shows only while the state is
                // DOWNLOADING.
                boolean showCancel = (isDownloadable && isDownloading(fileUri));
                if (showCancelWas != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    refreshMenu = true;
                    deleteVisbilityChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean showDeleteWas = deleteItem.isVisible();
                boolean showDelete = (audioCacheService.isDownloaded(getCurrentFileUri()));
                if (showDeleteWas != showDelete) {
                    deleteItem.setVisible(showDelete);
                    refreshMenu = true;
                    deleteVisbilityChanged = true;
                }
            }

            // Update the menu now if necessary
            if (deleteVisbilityChanged) {
                if (refreshMenu)
                    supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist, all three items are hidden, and the menu is
            // refreshed only if one was visible.
            boolean refreshMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }

            if (refreshMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Requires a non-empty URI equal to the shown track's URI.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * True when the service's playlist and current index both match the shown track; it is
     * stricter than isPlaylistPlaying.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Checks only the playlist's own current index and never consults the audio service.
     */
    private boolean isCurrentTrack() {
        return playlist != null
                && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True when the service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows goto-current-track when the service holds this playlist and its current index differs
     * from the shown one, invalidating the menu only on a change.
     */
    private void updateGotoVisibility() {
        if (gotoTrackItem != null) {
            boolean showGotoTrackOptWas = gotoTrackItem.isVisible();
            boolean showGotoTrackOpt = (audioService != null
                    && currentTrackIndex != -1
                    && isPlaylistPlaying() && !isCurrentTrack());
            if (showGotoTrackOptWas != showGotoTrackOpt) {
                gotoTrackItem.setVisible(showGotoTrackOpt);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private CacheState getCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileUri);
        }
        // NONE stands in for an unbound cache service, which resolveStatus also treats as "no
        // cached state".
        return CacheItem.CacheState.NONE;
    }

    private void setStatusText(CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its description.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getDescription(this));
        }
    }

    /**
     * Shows free text such as download progress, error messages or the buffering notice.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * Has no effect while the cache service is unbound, leaving the old text.
     */
    private void refreshStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fileUri);
            setStatusText(state);
        }
    }

    /**
     * Prefers the cached state, using the fallback only when it is NONE. Example: a downloaded
     * file that is playing shows DOWNLOADED; an uncached one shows PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String fileUri, CacheItem.CacheState fallback) {
        CacheState status = (audioCacheService != null)
                ? audioCacheService.getState(fileUri)
                : CacheState.NONE;
        return (status != CacheState.NONE)
                ? status
                : fallback;
    }

    /**
     * Starting before binding keeps the service running after this activity unbinds; if already
     * bound, only the UI is refreshed.
     */
    private void startAndBindAudio(Intent i) {
        // Start the service
        startService(i);
        // If the service is already bound update the UI, otherwise bind first
        if (!serviceBound) {
            // Marked pending so onStart will not bind a second time and onStop will unbind this
            // one.
            audioBindPending = true;
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        } else
            updateProgressUi();
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time label is reset even when no seek bar is found.
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Brings buttons, blinking, progress and status in line with the service after the shown track
     * changes.
     */
    private void syncWithService() {
        if (audioService == null)
            return;
        // Set the state
        if (!isPlayingCurrentTrack()) {
            updateControlButtons(false);
            stopBlink();
            return;
        }
        updateControlButtons(audioService.isPlaying());
        // Set the status
        PlaybackState state = audioService.getPlaybackState();
        if (state == PlaybackState.Playing) {
            updateProgressUi();
            stopBlink();
            // Set the playback to match the current download status
            String fileUri = getCurrentFileUri();
            setStatusText(resolveStatus(fileUri, CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            // After a stop, the saved position is shown again in place of zero.
            restoreProgress(getCurrentFileUri());
            stopBlink();
            String fileUri = getCurrentFileUri();
            setStatusText(resolveStatus(fileUri, CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null)
                return;
            // If the audio is not cached
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Buffering is shown only for a remote file not yet downloaded; otherwise the status
            // is left as it is.
            if (item == null || !item.isRemote()
                    || (audioCacheService != null && audioCacheService.isDownloaded(item.uri)))
                return;
            setStatusMessage(getString(R.string.buffering));
        }
    }
}
