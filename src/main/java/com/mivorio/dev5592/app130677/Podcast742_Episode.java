/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * onStart binds an audio service and a cache service and registers three local broadcast
 * receivers; onStop unbinds and unregisters them, so all live updates arrive only between those
 * two calls. The field trackIndex is the shared anchor: nearly every helper compares it, and this
 * playlist, with the audio service's playlist and current track index to decide whether the
 * episode on screen is the one loaded in the player. Buttons, the options menu and the context
 * menu all lead into playTrack, pausePlayback, seekTo or the cache service, and fall back to
 * service intents when the cache service is not bound yet.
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

import java.util.Date;

/**
 * View fields below are looked up lazily with findViewById and kept. onStop clears statusText and
 * seekBar, so the next start looks them up again. The service and receiver fields are null outside
 * the onStart to onStop window, which is why nearly every method checks them before use.
 */
public class Podcast742_Episode extends MivorioActivity {


    /**
     * Handles broadcasts from the audio service. Only events about the episode shown here change
     * the screen; events about other tracks or playlists either reset the controls to an idle look
     * or are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // All five conditions must hold before the broadcast counts as being about this
                // episode: player type 2 (the value playTrack gives the service), a known
                // playlist, an item in the broadcast, the playlist's current index equal to
                // trackIndex, and that item matching the playlist's current item. If any one
                // fails, the screen shows zero progress, the play button and a blinking time.
                if (playerType != 2 || Podcast742_Episode.this.playlist == null || audioItem == null || Podcast742_Episode.this.playlist.getCurrentIndex() != Podcast742_Episode.this.trackIndex || !audioItem.isSameAs(Podcast742_Episode.this.playlist.getCurrentItem())) {
                    Podcast742_Episode.this.resetProgress();
                    Podcast742_Episode.this.updatePlayPauseButtons(false);
                    Podcast742_Episode.this.startBlinking();
                } else {
                    // stateName must be the exact name of a PlaybackState constant, because
                    // valueOf accepts no other string.
                    Podcast742_Episode.this.showPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    // When playback starts, the visibility of the go-to-current-track item may
                    // have changed, so it is checked again.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast742_Episode.this.updateGotoMenuItem();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // isCurrentFile matches against the uri of the item at trackIndex, so position
                // updates for any other file are dropped.
                if (Podcast742_Episode.this.isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field when it is still null, which makes the
                    // direct field use on the next line valid.
                    if (Podcast742_Episode.this.getSeekBar() != null) {
                        Podcast742_Episode.this.seekBar.setProgress(position);
                        Podcast742_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // The position is also stored per file in the cache service.
                    // restoreSeekPosition and updateSeekBar read it back later to resume the
                    // episode.
                    if (Podcast742_Episode.this.cacheService != null) {
                        Podcast742_Episode.this.cacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown on this screen
            } else {
                if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    // A TRACK_CHANGED broadcast without the extra yields -1.
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                    // The screen follows the player to another track only when the service plays
                    // this same playlist. Track changes in some other playlist never move this
                    // screen, and a change to the index already shown does nothing.
                    if (newTrackIndex != Podcast742_Episode.this.trackIndex && Podcast742_Episode.this.isPlaylistActive()) {
                        Podcast742_Episode.this.showTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action) && Podcast742_Episode.this.audioService != null) {
                    Podcast742_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancellation and errors from the file downloader. Every branch
     * first checks that FROM_URI is non-empty and equals getCurrentUrl.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The length check matters because getCurrentUrl returns an empty string when no
                // item is shown. Without the check, an event whose FROM_URI is empty would match
                // that case.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                    // A total of zero means the size is unknown. The text then shows only the
                    // bytes received so far, and the bar is left as it is.
                    if (totalBytes > 0L) {
                        Podcast742_Episode.this.showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so the bar's max and
                        // progress share one int unit even though the extras are longs.
                        int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast742_Episode.this.downloadProgress == null) {
                            Podcast742_Episode.this.downloadProgress = (ProgressBar) Podcast742_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast742_Episode.this.downloadProgress != null) {
                            Podcast742_Episode.this.downloadProgress.setMax(totalKb);
                            Podcast742_Episode.this.downloadProgress.setProgress(progressKb);
                            // The bar stays VISIBLE only while fewer kilobytes have arrived
                            // than the total, and turns GONE once they are equal.
                            Podcast742_Episode.this.downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast742_Episode.this.showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // While a download runs, the download, cancel and delete items can change
                    // visibility, so every progress event updates the menu.
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    Podcast742_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                    Podcast742_Episode.this.hideDownloadProgress();
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A null or empty message falls back to the generic description of the ERROR
                    // state; any other message is put into the error_message format.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast742_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                    } else {
                        Podcast742_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    // The bar is hidden on error, as it is on cancel, so a half-filled bar never
                    // stays on screen.
                    Podcast742_Episode.this.hideDownloadProgress();
                    Podcast742_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache-service events. Apart from LOADED, which is matched by file name, every branch
     * acts only when the event's uri is the episode shown here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // These are the two file names that cacheConnection and onStart pass to the cache
                // service: the shared name and this screen's own CACHE_FILE. A load of either one
                // can change what is downloaded, so the menu is updated.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(Podcast742_Episode.CACHE_FILE))) {
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    Podcast742_Episode.this.hideDownloadProgress();
                    Podcast742_Episode.this.updateMenuItems();
                    Podcast742_Episode.this.showStatus(CacheItem.CacheState.DOWNLOADED);
                    // The saved state is written only when both the cache service and the playlist
                    // exist; without them the screen still shows DOWNLOADED.
                    if (Podcast742_Episode.this.cacheService != null && Podcast742_Episode.this.playlist != null) {
                        // -1 stands for an audio service that is not on this track. Then only the
                        // DOWNLOADED state is recorded and the stored position is left untouched.
                        int seekPosition = Podcast742_Episode.this.isPlayingCurrentTrack() ? Podcast742_Episode.this.audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            // The live player position is saved together with the new state, so
                            // resuming from the cached file starts where the stream was.
                            Podcast742_Episode.this.cacheService.setProgressAndState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            Podcast742_Episode.this.cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    // The deleted text stays for 4500 ms before the real status replaces it.
                    Podcast742_Episode.this.showStatusText(context.getString(R.string.status_deleted));
                    if (Podcast742_Episode.this.handler != null) {
                        // The runnable reads the service fields when it runs, not when it is
                        // posted. If onStop has cleared them in the meantime, the deleted text
                        // stays, and only the menu is refreshed.
                        Podcast742_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Player state comes first: PLAYING or PAUSED wins over the cache
                                // state, which is shown only when the player is neither.
                                if (Podcast742_Episode.this.audioService != null) {
                                    if (Podcast742_Episode.this.audioService.isPlaying()) {
                                        Podcast742_Episode.this.showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast742_Episode.this.audioService.isPaused()) {
                                        Podcast742_Episode.this.showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast742_Episode.this.cacheService != null) {
                                        Podcast742_Episode.this.showStatus(Podcast742_Episode.this.cacheService.getState(Podcast742_Episode.this.getCurrentUrl()));
                                    }
                                } else if (Podcast742_Episode.this.cacheService != null) {
                                    Podcast742_Episode.this.showStatus(Podcast742_Episode.this.cacheService.getState(Podcast742_Episode.this.getCurrentUrl()));
                                }
                                Podcast742_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears at once, whether or not the delayed status update could be
                    // posted.
                    Toast.makeText(Podcast742_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    Podcast742_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast742_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                    } else {
                        Podcast742_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast742_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // STATUS_CHANGE carries its uri in the FILE extra, not in FROM_URI.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast742_Episode.this.getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusName != null) {
                        // The status name must be the exact name of a CacheState constant for
                        // valueOf to accept it.
                        Podcast742_Episode.this.showStatus(CacheItem.CacheState.valueOf(statusName));
                        Podcast742_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays with the play mode read from preferences in onStart, then logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast742_Episode.this.playTrack(Podcast742_Episode.this.playerType);
            Podcast742_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast742");
        }
    }

    /**
     * Pauses only if the player holds this episode; pausePlayback makes that check.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast742_Episode.this.pausePlayback();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Set when bindService has been called but the connection has not yet been delivered. Together
     * with audioServiceBound it stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private Playlist playlist;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The same pair of bound and requested flags as for the audio service, here for the cache
     * service.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by each tick of timeBlinker to alternate the current time text between shown and
     * hidden.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Static, so it applies to every instance. When false, the download items are hidden in the
     * options menu and left out of the context menu.
     */
    private static boolean downloadsEnabled = true;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Local broadcasts stay inside this app process; all three receivers are registered through
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * This screen's own cache file name, loaded in addition to the shared audio_cache.dat.
     */
    private static final String CACHE_FILE = "Podcast742_cache.dat";
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Adds the item only if no item with that id exists yet, so calling it again for the same id
     * cannot add a second entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

	
	/**
	 * The cache service's state wins unless it is NONE or the service is not bound. Example: a
	 * downloaded file that is playing resolves to DOWNLOADED, not to the PLAYING fallback; an
	 * unknown file resolves to the fallback.
	 */
	private CacheItem.CacheState resolveCacheState(String fileurl, CacheItem.CacheState fallbackState) {
        final CacheItem.CacheState cacheState;
        if (this.cacheService != null) {
            cacheState = this.cacheService.getState(fileurl);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return fallbackState;
    }

    private void showStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its old value.
     */
    private void refreshCacheStatus(String url) {
        if (this.cacheService != null) {
            showStatus(this.cacheService.getState(url));
        }
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index. Callers treat the empty string as no episode.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the state's own description
     * text.
     */
    private void showStatus(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheState.getDescription(this));
            }
        }
    }

    /**
     * Checks only that the service plays this same playlist; unlike isPlayingCurrentTrack, the
     * track index is not compared.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Makes position the shown track and fills the header views from its item, then syncs the
     * status, seek bar, menus and controls for it. If there is no playlist or no item at position,
     * nothing changes, trackIndex included.
     */
    private void showTrack(int position) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Set first, because the helpers called later (getCurrentUrl,
                // isPlayingCurrentTrack and the menu updates) all read trackIndex.
                this.trackIndex = position;

                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // Relative time at minute resolution against now. A pubDate
                        // that DateParser cannot read is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                } else {
                    // The count is 1-based. Example: trackIndex 2 in a five-item playlist fills
                    // x_of_y with 3 and 5.
                    String trackText = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date, or an item with no date, hides the date view instead of showing a
                // blank line.
                if (dateText == null || dateText.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // Only null is replaced by the no_description text; an empty description is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }


                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // item.artist must not be null here. An empty artist hides the heading, the
                // divider line and the text together.
                if (item.artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(item.artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                refreshCacheStatus(item.uri);
                // A progress bar left over from the previous track disappears unless this episode
                // is itself downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is in seconds and the seek bar works in milliseconds. Example:
                // 90 s gives a max of 90000. A duration of zero leaves the earlier max and total
                // text in place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The bar is first zeroed, then moved to this file's saved position if there is
                // one. Without the reset, a track with no saved position would show the previous
                // track's progress.
                resetProgress();
                restoreSeekPosition(item.uri);
                updateGotoMenuItem();
                updateMenuItems();
                updateControls();
                getActivityTitleForAnalytics();
                // The event category includes the activity name looked up by activityIndex; the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.activityIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Reports NONE while unbound, which makes callers such as showTrack treat the file as not
     * downloading.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (this.cacheService != null) {
            return this.cacheService.getState(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Only a positive saved position moves the bar and the time text. Zero, or an unbound cache
     * service, leaves both as they are.
     */
    private void restoreSeekPosition(String url) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The item is shown when the player is bound, a track is on screen, and the player runs this
     * playlist but on a different track. The menu is invalidated only when the visibility actually
     * changes, which avoids needless rebuilds.
     */
    private void updateGotoMenuItem() {
        if (this.gotoCurrentItem != null) {
            boolean isVisible = this.gotoCurrentItem.isVisible();
            boolean shouldBeVisible = (this.audioService == null || this.trackIndex == -1 || !isPlaylistActive() || isCurrentTrack()) ? false : true;
            if (isVisible != shouldBeVisible) {
                this.gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }
    }
	
	/**
	 * Compares with the playlist's own current index, which may be the service's instance once
	 * audioServiceConnection has adopted it.
	 */
	private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }
	
    /**
     * A streaming item is a remote item that is not downloaded yet. Download shows when such an
     * item is downloadable, cancel shows while it is DOWNLOADING, and delete shows when the file
     * is downloaded. With no cache service or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;

        if (this.cacheService != null && this.playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isStreamingItem = item != null && item.isRemote() && !this.cacheService.isDownloaded(url);
            if (this.downloadItem != null) {
                boolean shouldBeVisible = isStreamingItem && isDownloadable(url);
                if (this.downloadItem.isVisible() != shouldBeVisible) {
                    this.downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean shouldBeVisible = isStreamingItem && isDownloading(url);
                if (this.cancelDownloadItem.isVisible() != shouldBeVisible) {
                    this.cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (this.deleteItem != null) {
                boolean shouldBeVisible = this.cacheService.isDownloaded(getCurrentUrl());
                if (this.deleteItem.isVisible() != shouldBeVisible) {
                    this.deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        // The options menu is rebuilt only if at least one visibility actually changed.
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * False while unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Every other
	 * state, including NONE, ERROR and CANCELLED, allows a new download.
	 */
	private boolean isDownloadable(String url) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.cacheService.getState(url);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }
	
    private boolean isDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        }
        return this.cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
    }
	
	/**
	 * Used where a queued download should count as in progress, for example to offer cancel.
	 */
	private boolean isQueuedOrDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.cacheService.getState(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }
	
	/**
	 * Acts only when the service holds this playlist at this track. PAUSED is saved in the cache
	 * before the pause request goes out.
	 */
	private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            // The pause command is sent as an intent through startService, not as a call on the
            // bound service.
            startService(new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

	/**
	 * The listener on the surrounding buttons view is swapped too, so tapping anywhere in that
	 * area does what the visible button does.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            // Exactly one of the two buttons is visible.
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
	
	/**
	 * A color of -1 means the tint is taken from the theme behind the toolbar_theme attribute. If
	 * that attribute does not resolve (0), tintColor keeps its current value. Any other color
	 * becomes the tint directly. The tint is then applied to the icons and texts.
	 */
	private void applyToolbarColor(int color) {
        if (color == -1) {
            int resolveThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resolveThemeAttr));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

	/**
	 * Local and asset items play directly. Remote items that are not live streams play from the
	 * cache when downloaded, stream when playerType is STREAM, and are otherwise downloaded if
	 * allowed. A live stream, or any other item type, does nothing. Each play path sends the seek
	 * bar position as SEEK_TO and saves it as the file's progress.
	 */
	private void playTrack(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist and player type 2 before the play intent arrives.
                // This makes TRACK_INDEX refer to this playlist and lets the receiver's
                // player-type check pass.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, seekPosition);
                    }
                    // The status is set before the service confirms; later STATE_CHANGED
                    // broadcasts correct it through showPlaybackState.
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (this.cacheService != null) {
                        if (this.cacheService.isDownloaded(item.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.uri, seekPosition);
                            // The default is PLAYING, but STREAMING is shown when the service is
                            // still streaming this same file.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            if (this.audioService != null) {
                                AudioItem currentItem = this.audioService.getCurrentItem();
									
                                 if (isCurrentFile(currentItem.uri) && this.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            showStatus(cacheState);
                            startAndBindAudio(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            // The opposite case: if the service is already playing this file from
                            // local storage, PLAYING is shown instead of STREAMING.
                            if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                            showStatus(cacheState);
                            startAndBindAudio(playIntent);
                        } else if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    this.cacheService.setProgress(item.uri, getSeekPosition());
                                    // download returns false when it cannot start. The return
                                    // after it skips the storage-unavailable toast.
                                    if (!this.cacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Remote items need the cache service for every path, so an unbound
                        // service ends with a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * startService keeps the audio service running apart from this binding. If not bound yet, the
     * seek bar is synced later in onServiceConnected; if already bound, it is synced now.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!this.audioServiceBound) {
            this.audioBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }
	
	/**
	 * Null or empty never matches, so an empty current url cannot equal an empty event value.
	 */
	private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }
	
	/**
	 * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The service instance comes from the binder's serviceReference, and the null check guards
     * against a reference that yields no service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast742_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast742_Episode.this.cacheServiceBound = true;
            if (Podcast742_Episode.this.cacheService != null) {
                // The same calls that onStart makes when the service is already bound. They name
                // the two files whose LOADED broadcasts the cache receiver accepts.
                Podcast742_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast742_Episode.this.cacheService.loadCacheFileIfNotMarked(Podcast742_Episode.CACHE_FILE);
                if (Podcast742_Episode.this.playlist != null) {
                    AudioItem item = Podcast742_Episode.this.playlist.getItem(Podcast742_Episode.this.trackIndex);
                    if (item != null) {
                        // The status is refreshed for the shown episode as soon as cache states
                        // can be read.
                        Podcast742_Episode.this.refreshCacheStatus(item.uri);
                        // the saved position is only restored when this track is not the one loaded in the player
                        boolean isPlayerTrack = Podcast742_Episode.this.audioService != null && Podcast742_Episode.this.playlist.isSamePlaylist(Podcast742_Episode.this.audioService.getPlaylist()) && Podcast742_Episode.this.audioService.currentTrackIndex == Podcast742_Episode.this.trackIndex;
                        if (!isPlayerTrack) {
                            Podcast742_Episode.this.restoreSeekPosition(item.uri);
                        }
                    }
                    // The menus are updated only when a playlist exists; with no playlist they
                    // keep their current state.
                    Podcast742_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; cacheBindRequested stays true until onStop resets
            // both flags.
            Podcast742_Episode.this.cacheServiceBound = false;
            Podcast742_Episode.this.cacheService = null;
        }
    };
    /**
     * -1 until onCreate looks it up; showTrack uses it to name the activity in analytics.
     */
    int activityIndex = -1;
    /**
     * -1 means no track is shown. Saved under the key "Track" in onSaveInstanceState and read back
     * in onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Replaced on every onStart by the play mode stored in preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that constructs the activity, so the delayed status update after a
     * delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The tint for icons and time texts; applyToolbarColor replaces it.
     */
    private int tintColor = -536870913;
    /**
     * Reconciles this screen's playlist with the service's. If the service has none, it gets ours.
     * If its playlist differs and is not preparing, playing or paused, ours replaces it; if it
     * differs and is busy, the service keeps its own. If it is the same, its instance is adopted.
     * With no local playlist, the service's playlist is taken over when it belongs to this
     * activity class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast742_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast742_Episode.this.audioService != null) {
                Podcast742_Episode.this.audioServiceBound = true;
                Podcast742_Episode.this.updateSeekBar();
                if (Podcast742_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast742_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast742_Episode.this.audioService.setPlaylist(Podcast742_Episode.this.playlist);
                        Podcast742_Episode.this.audioService.playerType = 2;
                    } else if (!Podcast742_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                            Podcast742_Episode.this.audioService.setPlaylist(Podcast742_Episode.this.playlist);
                            Podcast742_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        // The service's instance is adopted so that getCurrentIndex and the
                        // playback state read here come from the player itself.
                        Podcast742_Episode.this.playlist = servicePlaylist;
                    }
                    Podcast742_Episode.this.supportInvalidateOptionsMenu();
                    // Each branch below returns; the only lasting effect is steady time text when
                    // the player is paused on this episode's matching item.
                    if (Podcast742_Episode.this.audioService != null && Podcast742_Episode.this.playlist.getCurrentIndex() == Podcast742_Episode.this.trackIndex && Podcast742_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = Podcast742_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast742_Episode.this.audioService.getCurrentItem())) {
                            Podcast742_Episode.this.stopBlinking();
                            return;
                        }
                        return;
                    }
                    return;
                }
                Playlist servicePlaylist = Podcast742_Episode.this.audioService.getPlaylist();
                // A service playlist is adopted only if it is non-empty, uses player type 2 and
                // was recorded for this class, either by its exact name or by a name contained in
                // it.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast742_Episode.this.audioService.getPlayerType() == 2) {
                    String ourClass = Podcast742_Episode.this.getClass().getName();
                    if (ourClass.equals(servicePlaylist.activityClassName) || ourClass.contains(servicePlaylist.activityClassName)) {
                        Podcast742_Episode.this.playlist = servicePlaylist;
                        Podcast742_Episode.this.showTrack(Podcast742_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared so the other methods treat the player as absent; audioBindRequested is reset
            // only in onStop.
            Podcast742_Episode.this.audioServiceBound = false;
            Podcast742_Episode.this.audioService = null;
        }
    };
    /**
     * Each tick flips the current time text between VISIBLE and INVISIBLE. INVISIBLE keeps
     * the text's space, so the layout does not shift.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast742_Episode.this.timeCurrentText != null) {
                if (Podcast742_Episode.this.blinkVisible) {
                    Podcast742_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    Podcast742_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
                }
                Podcast742_Episode.this.blinkVisible = !Podcast742_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second. Only the screen showing the player's track is updated. The
     * loop reposts itself only while playing, so pausing or stopping ends it, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast742_Episode.this.seekBar != null && Podcast742_Episode.this.audioService != null && (Podcast742_Episode.this.audioService.isPlaying() || Podcast742_Episode.this.audioService.isPaused())) {
                if (Podcast742_Episode.this.playlist != null && Podcast742_Episode.this.playlist.isSamePlaylist(Podcast742_Episode.this.audioService.getPlaylist()) && Podcast742_Episode.this.audioService.currentTrackIndex == Podcast742_Episode.this.trackIndex) {
                    int position = Podcast742_Episode.this.audioService.getPosition();
                    // A position of zero or less shows as 0:00 instead of being formatted.
                    if (position > 0) {
                        Podcast742_Episode.this.seekBar.setProgress(position);
                        Podcast742_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast742_Episode.this.seekBar.setProgress(0);
                        Podcast742_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                if (Podcast742_Episode.this.audioService.isPlaying()) {
                    Podcast742_Episode.this.seekBar.postDelayed(Podcast742_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets the bar and the current time to zero; the bar's max and the total time are left as they
     * are.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.stop();
        }
    }

    /**
     * Needs timeCurrentText to have been looked up already, as setCurrentTimeText does; otherwise
     * nothing starts. The text is made visible at once so each blink cycle starts from shown.
     */
    private void startBlinking() {
        if (this.timeBlinker != null && this.timeCurrentText != null) {
            this.timeBlinker.start();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }
	
    /**
     * Inflates the episode controls into their stub, wires the play and pause listeners, and
     * registers the two buttons and the buttons area for the context menu, which a long press
     * opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast742_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id from their own layout instead of taking one from
            // the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // If inflation gives no view, the stub is hidden so no empty gap is left in the
            // layout.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // The index is looked up once per instance and cached in the field.
        if (this.activityIndex == -1) {
            this.activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast742");
        }
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        // The intent's TRACK_INDEX is used only when no saved index was restored; onStart does the
        // same once a playlist is known.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast742_PlaylistManager.getPlaylist();
                showTrack(extraIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the theme's toolbar color.
        applyToolbarColor(-1);
    }

    /**
     * Takes the shared playlist if none is held, shows the saved or requested track, reads the
     * play mode, binds both services once, and registers the three receivers. Each receiver is
     * created only when its field is null, which matches onStop clearing it, so each start and
     * stop pair registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast742_PlaylistManager.getPlaylist();
        }
        if (this.playlist != null) {
            // A track already chosen (from the saved state or an earlier start) takes priority
            // over the intent extra.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (extraIndex != -1) {
                        showTrack(extraIndex);
                    }
                }
            }
        }
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags must be false: this prevents a second bind while an earlier one is still
        // being delivered.
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.loadCacheFileIfNotMarked(CACHE_FILE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
            }
        }
        // Syncs the bar now; if the audio service binds later, onServiceConnected syncs it again.
        updateSeekBar();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Saves the cache while cacheService is still set, then unbinds both services and unregisters
     * the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.cacheService);
        // Unbinding is done even when only a bind was requested, since bindService has already
        // registered the connection.
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // Both views are looked up again on the next use.
        this.statusText = null;
        this.seekBar = null;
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
    public void onDestroy() {
        // Stops the blink timer before the activity is torn down.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated screen reopens the same episode.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new extras. The shared playlist
     * replaces ours only when one exists, and a track is shown only when the intent names an
     * index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast742_PlaylistManager.getPlaylist();
            if (current != null) {
                this.playlist = current;
            }
            int extraIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (extraIndex != -1) {
                showTrack(extraIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;
        // Visible only when the player holds this playlist, the playlist has a current track, and
        // that track is not the one shown.
        if (this.gotoCurrentItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentItem.setVisible(false);
            } else {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (!isSamePlaylist || currentIndex == -1 || currentIndex == this.trackIndex) {
                    visible = false;
                } else {
                    visible = true;
                }
                this.gotoCurrentItem.setVisible(visible);
            }
        }
        // With downloads turned off, the cache service unbound or no playlist, the download,
        // cancel and delete items are all hidden.
        if (!downloadsEnabled || this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentUrl = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isStreamingItem = item != null && item.isRemote() && !this.cacheService.isDownloaded(currentUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isStreamingItem && isDownloadable(currentUrl));
            }
            if (this.cancelDownloadItem != null) {
                // Here a QUEUED download also counts, so cancel can be chosen before bytes start
                // to arrive.
                this.cancelDownloadItem.setVisible(isStreamingItem && isQueuedOrDownloading(currentUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.isDownloaded(getCurrentUrl()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so that later updates can switch visibility without inflating the
        // menu again.
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // When sharing is on, the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is pinned to the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    // Without a bound cache service, the request is sent as a service intent
                    // carrying the uri.
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentUrl(), false);
                } else {
                    // AUTOPLAY false: this menu item only downloads, unlike context item 11.
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track:
                // -1 means the playlist has no current track; the toast then says so, or says that
                // there is no playlist at all.
                int currentIndex = -1;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                } else {
                    Toast.makeText(this, this.playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.rewind:
                // Rewind clears the saved progress of the playlist's current item, which may not
                // be the episode on screen. The bar moves to zero only when the shown episode is
                // the player's track.
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out any empty parts. Example:
                // title "Ep", artist "A", album "B" and no date give "Ep (A, B) " followed by the
                // uri. A date that cannot be parsed adds nothing.
                String shareText = "";
                String title = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String trackText = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackText = trackText + " (";
                            if (hasArtist) {
                                trackText = trackText + artist;
                                if (hasAlbum) {
                                    trackText = trackText + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackText = trackText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackText = trackText + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackText = trackText + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    trackText = trackText + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackText = trackText + ")";
                        }
                        shareText = (trackText + " ") + item.uri;
                    }
                } else {
                    // With no playlist, the activity title is shared instead.
                    shareText = title;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The text goes through the listening_to format and out as a plain text SEND
                // intent, so the user picks the app.
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{shareText}));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop is sent only when the player runs this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * True when the player holds this playlist at this track, whatever its playback state; callers
     * check isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. Items
     * that are downloaded, not remote or null get play, pause and stop; remote items not yet
     * downloaded get download, cancel, stream, pause and stop. Rewind and delete are added in both
     * cases. With no cache service or no playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        CacheItem.CacheState state;
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null || !item.isRemote() || this.cacheService.isDownloaded(getCurrentUrl())) {
                    if (this.audioService == null) {
                        if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play is offered unless this episode is the one currently playing; pause
                        // only while it plays; stop while it plays or is paused.
                        if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download and play (11) and plain download (12) are offered together, and
                    // only when downloads are on and the state allows a new download.
                    if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentUrl = getCurrentUrl();
                    boolean canStream = false;
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (!(this.cacheService == null || (state = this.cacheService.getState(currentUrl)) == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)) {
                        canStream = true;
                    }
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind appears only when the bar is past zero, so there is something to rewind.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.cacheService.isDownloaded(getCurrentUrl())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Ids 11 to 19 match onCreateContextMenu; 14 forces streaming, while 15 uses the saved play
     * mode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // because PendingIntents that differ only in extras would otherwise be
                        // merged.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast742.getPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.cacheService != null) {
                            // The download starts with the play PendingIntent, so the episode can
                            // be played once it has downloaded.
                            this.cacheService.startDownload(getCurrentUrl(), false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast742");
                    }
                }
                return true;
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast742");
                return true;
            case 15:
                playTrack(this.playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast742");
                return true;
            case 16:
                // The pause is guarded twice: here and again inside pausePlayback.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Syncs the controls from the player's current state. Pause shows only when the player is
     * playing this episode. For any other track blinking stops and nothing else changes. Playing
     * syncs the bar and blinks; Paused keeps the time steady; Stopped resets the bar to the saved
     * position and blinks; Preparing blinks and may show buffering. Any other state leaves the
     * status untouched.
     */
    private void updateControls() {
        CacheItem.CacheState cacheState;
        if (this.audioService != null) {
            final boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(this.audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState state = this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                // The reset comes first so that a file with no saved position shows zero instead
                // of a stale value.
                resetProgress();
                restoreSeekPosition(getCurrentUrl());
                startBlinking();
                cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        // Buffering is shown only for remote files that are not cached; with no
                        // cache service, the file counts as not cached.
                        if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            showStatus(cacheState);
        }
    }

    // Same as updateControls, but for a state reported by the audio service broadcast.
    private void showPlaybackState(AudioService.PlaybackState state) {
        CacheItem.CacheState cacheState;
        // The receiver has already checked that the state is about this episode. Unlike
        // updateControls, Stopped here only zeroes the bar and does not restore the saved
        // position.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        showStatus(cacheState);
    }

    /**
     * Looks the bar up again on every call. When the player is prepared on this episode, the bar
     * and times come from the live player; otherwise they come from the saved progress. The seek
     * listener is installed again on every call, replacing the previous one.
     */
    private void updateSeekBar() {
        AudioItem item;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlayerTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && isPlayerTrack) {
				
				// The service duration is in milliseconds and overrides the max that showTrack
				// derived from the item duration.
				this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the one-second poll loop in progressUpdater while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                } else {
                    item = null;
                }
                // Without a cache service or an item, only the bar is zeroed and the time text is
                // left as it is.
                if (this.cacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = this.cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act. The player seeks only when it holds this
                    // episode, but the time text and the saved progress always follow the drag, so
                    // the next play starts from there through SEEK_TO.
                    if (fromUser && Podcast742_Episode.this.audioService != null) {
                        if ((Podcast742_Episode.this.playlist == null || !Podcast742_Episode.this.playlist.isSamePlaylist(Podcast742_Episode.this.audioService.getPlaylist()) || Podcast742_Episode.this.audioService.currentTrackIndex != Podcast742_Episode.this.trackIndex) ? false : true) {
                            Podcast742_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast742_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (Podcast742_Episode.this.cacheService != null) {
                            Podcast742_Episode.this.cacheService.setProgress(Podcast742_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }
            });
            // Pause shows only while the player is playing this episode.
            updatePlayPauseButtons(this.audioService.isPlaying() && isPlayerTrack);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast742_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 means no swatch color, so the controls and the header keep their own
        // backgrounds.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        // titleColor goes to applyToolbarColor, where -1 falls back to the theme's toolbar color.
        applyToolbarColor(titleColor);
    }
}
