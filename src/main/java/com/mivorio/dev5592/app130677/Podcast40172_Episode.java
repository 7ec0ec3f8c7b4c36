/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. The episode and its controls depend on two bound services: an audio service
 * for playback and an audio cache service for downloads and saved positions. onStart gets the
 * playlist from Podcast40172_PlaylistManager, loads the selected or requested track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds the
 * services and unregisters the receivers. Between those two calls, loadTrack and the receivers
 * keep the screen in step with trackIndex and with broadcasts about that track's uri. The
 * services, the playlist and trackIndex can each be null or -1 at any moment, so almost every
 * method checks them first.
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

public class Podcast40172_Episode
    extends MivorioActivity
{
    /**
     * Podcast index used to build the analytics name in loadTrack. A value of -1 means it has not
     * been resolved yet, and onCreate resolves it from the activity name.
     */
    int podcastId = -1;
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    final static String BUNDLE_TRACKINDEX = "Track";
    /**
     * Index into playlist of the episode on screen, or -1 before loadTrack has accepted one. Every
     * "is this our track" test compares it with the service's currentTrackIndex or the playlist's
     * current index.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action. When false,
     * the share item is removed from the options menu.
     */
    private boolean showShareOption = true;
    /**
     * Mode used by the play button and the context-menu Play item. It starts as STREAM and is
     * replaced on every onStart by the stored preference, so a change made in the preferences
     * screen applies when the user returns.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Static switch that gates the download entries in both the context menu and
     * onPrepareOptionsMenu. It is shared by every instance of this activity.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent is reachable under the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Click handler for the play state. It plays the track using the current playMode and then
     * records a Play analytics event. updatePlayPauseButtons attaches it to the buttons container
     * whenever playback is not running on this track.
     */
    final class PlayClickListener
    implements View.OnClickListener
    {
        private PlayClickListener()
        {
        }

        @Override
        public final void onClick(View v)
        {
            // playTrack returns without doing anything when there is no playlist or trackIndex is
            // not a valid index. The analytics event below is recorded in either case.
            playTrack(playMode);

            // Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast40172");
        }
    }
    /**
     * Single instances of the two listeners are kept, so updatePlayPauseButtons can swap the
     * container's click handler without allocating a new listener each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Click handler for the pause state. pausePlayback itself checks that the service is on this
     * playlist and this track before it sends anything.
     */
    final class PauseClickListener
    implements View.OnClickListener
    {
        private PauseClickListener()
        {
        }

        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Playback service instance. It is set in onServiceConnected and cleared on disconnect and in
     * onStop, so it is null whenever the activity is not bound.
     */
    private AudioService audioService;
    /**
     * Cache service instance. It follows the same lifecycle as audioService but through
     * cacheServiceConnection. Cache states and saved positions are looked up in it by track uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart, and unregistered and set back to
     * null in onStop. The null check in onStart is what stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private Playlist playlist;
    /**
     * Text views and the seek bar are looked up lazily and cached in these fields. onStop clears
     * statusText and seekBar so that they are looked up again after a restart.
     */
    private TextView statusText;
    /**
     * Main-thread handler. The DELETED branch of the cache receiver uses it to restore the status
     * text 4.5 seconds after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * The "Binding" flags become true when bindService is called and stay true until onStop. The
     * "Bound"/"Connected" flags become true in onServiceConnected. onStart binds only when both
     * flags are false, and onStop unbinds when either one is true.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    private boolean audioServiceBinding;
    private boolean audioServiceConnected;
    /**
     * Colour from the toolbar swatch. onToolbarSwatchReady stores it and paints it onto the
     * control bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Colour used by applyTint for the icons and texts. It keeps this starting value until a theme
     * colour or swatch colour replaces it.
     */
    private int tintColor = 0xDFFFFFFF;  // Slightly translucent white

    private SeekBar seekBar;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentItem;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looks up the seek bar on first use and caches it in the field. Callers test getSeekBar() for
     * null and then use the seekBar field directly, which works because this call has just set
     * that field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Returns true only for a non-empty name equal to the displayed track's uri. The empty check
     * matters because getCurrentFileName returns an empty string when no track is loaded. Without
     * it, an empty extra would count as a match.
     */
    private boolean isCurrentFile(String currentFileName)
    {
        if (currentFileName == null)
            return false;
        if (currentFileName.length() <= 0)
            return false;

        String targetFileName = getCurrentFileName();
        if (currentFileName.equals(targetFileName))
            return true;
        return false;
    }

    /**
     * Resolves the uri of the item at trackIndex. It returns an empty string when there is no
     * playlist or getItem returns null. Receivers compare broadcast file names against this value
     * to tell whether a broadcast concerns the displayed episode.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Sets the seek bar and current-time text back to zero. It does not change the position saved
     * in the cache, so loadTrack calls restoreProgress straight after it to show the saved
     * position.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Pauses only when the service holds this playlist and is on this track; otherwise it returns
     * silently. The cache entry is marked PAUSED before the PAUSE intent is sent. The play/pause
     * buttons change later, when the service's STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback()
    {
        if (audioService == null)
            return;
        if (playlist == null)
            return;
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!isCurrentPlaylist || (audioService.currentTrackIndex != trackIndex))
            return;
        if (audioCacheService != null)
            audioCacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
        // The intent names the AudioService class explicitly, so startService delivers the PAUSE
        // action straight to that service.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Add a context menu option to the specified context menu, with the specified id and resource ID
     * for the item string. If a menu item with the same id exists in the specified menu, no action is
     * taken, therefore ensuring that duplicates cannot occur.
     * @param menu
     *  The menu to which to add the item
     * @param id
     *  The id of the new menu item
     * @param resourceIdTitle
     *  The string ID of the string to use for the menu item
     */
    private static void addMenuItem(final ContextMenu menu,
                                    final int id,
                                    final int resourceIdTitle)
    {
        final MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
            menu.add(Menu.NONE, id, Menu.NONE, resourceIdTitle);
    }

    /**
     * Returns the seek bar position in milliseconds, because loadTrack sets its maximum to
     * duration * 1000 and the service reports positions in milliseconds. For example, 90 seconds
     * into a track gives 90000. Without a seek bar it returns 0, so playback starts from the
     * beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() == null)
            return 0;
        return seekBar.getProgress();
    }

    /**
     * True when the bound service holds the same playlist, whichever track it is on. The stop and
     * rewind actions and TRACK_CHANGED following rely on this test.
     */
    private boolean isPlaylistActive()
    {
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }

    /**
     * Counts QUEUED as well as DOWNLOADING. onCreateContextMenu and onPrepareOptionsMenu use it to
     * show the cancel option.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getState(fileName);
        if ((status == CacheItem.CacheState.QUEUED) ||
                (status == CacheItem.CacheState.DOWNLOADING))
            return true;
        return false;
    }

    /**
     * Counts only DOWNLOADING. updateMenuItems uses it for the cancel item, so for a QUEUED file
     * the cancel item's visibility can differ between updateMenuItems and the next
     * onPrepareOptionsMenu.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getState(fileName);
        if (status == CacheItem.CacheState.DOWNLOADING)
            return true;
        return false;
    }

    /**
     * Compares trackIndex with the activity playlist's own current index, not with the service.
     * updateGotoTrackOption uses it.
     */
    private boolean isCurrentTrack()
    {
        if (playlist == null)
            return false;
        if (playlist.getCurrentIndex() == trackIndex)
            return true;
        return false;
    }

    /**
     * True whenever the service holds this playlist and its currentTrackIndex equals trackIndex,
     * whether that track is playing, paused or stopped. Callers that need actual playback also
     * check audioService.isPlaying().
     */
    private boolean isCurrentPlaying()
    {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        if (!playlist.isSamePlaylist(audioService.getPlaylist()))
            return false;
        if (audioService.currentTrackIndex == trackIndex)
            return true;
        return false;
    }

    /**
     * False when the cache service is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING. Any other state returns true, for example NONE, PAUSED, STREAMING, ERROR or
     * CANCELLED, so a cancelled or failed download can be started again.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
        if (cacheState == CacheItem.CacheState.QUEUED)
            return false;
        if (cacheState == CacheItem.CacheState.DOWNLOADING)
            return false;
        if (cacheState == CacheItem.CacheState.DOWNLOADED)
            return false;
        if (cacheState == CacheItem.CacheState.PLAYING)
            return false;
        return true;
    }

    /**
     * Refreshes the whole screen for one playlist index. If there is no playlist or no item at
     * that index, it returns and leaves trackIndex and the display unchanged. onStart,
     * onNewIntent, TRACK_CHANGED, the goto option and the audio service connection all call it.
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
            return;
        AudioItem track = playlist.getItem(index);
        if (track == null)
            return;
        // Assigned before anything else, because every helper called below reads trackIndex
        // through getCurrentFileName or playlist.getItem.
        trackIndex = index;

        // Get the text fields for title, description and media control display
        String title = track.title;
        String description = track.description;

        // The date text ends up in one of three forms: a relative span when the date parses, the
        // raw string when it does not, or empty when there is no date. When it is empty, the date
        // view is hidden.
        String dateStr = "";
        if (track.date != null)
        {
            if (track.date.length() > 0)
            {
                // Attempt to parse the date and time
                Date pubDate = DateParser.parse(track.date);
                // Relative time is measured against the current clock with minute resolution and
                // abbreviated month and relative labels. A date from three hours ago therefore
                // shows as a span in hours rather than a full date.
                Date now = new Date();

                // If the pub date/time was parsed correctly, we will be getting non-null
                if (pubDate != null)
                    dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                else
                    dateStr = track.date;
            }
        }

        TextView tv = findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(title);
        tv = findViewById(R.id.track_text);
        // The "x of y" text is 1-based. With trackIndex 0 in a 12-item playlist, x_of_y is
        // formatted with 1 and 12.
        if ((trackIndex != -1) && (playlist != null))
        {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null)
            {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
        tv = findViewById(R.id.date_text);
        if ((dateStr != null) && (dateStr.length() > 0))
        {
            if (tv != null)
            {
                tv.setText(dateStr);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
        tv = findViewById(R.id.description_text);
        // A null description is replaced by the no_description string, so the view never shows
        // text left over from a previous track.
        if (tv != null)
            tv.setText((description != null) ? description : getString(R.string.no_description));

        // Get the text fields for artists
        final TextView artistHeading = findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = findViewById(R.id.artist_text);
        // The heading, divider and text for artists are shown or hidden together. A null or empty
        // artist hides all three.
        String artists = track.artist;
        if (artists != null && artists.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artists);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Set the state of the UI items for the new music item
        updateStatusFor(track.uri);
        // The download progress bar stays visible only while this uri is downloading. Hiding it
        // otherwise stops a bar left from another track from lingering.
        CacheItem.CacheState state = getCacheStatus(track.uri);
        if (state != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // Set the duration if it is available
        if (track.duration > 0)
        {
            // Duration arrives in seconds and the seek bar works in milliseconds. For example,
            // 1800 seconds gives a maximum of 1,800,000. A duration of 0 or less leaves the total
            // time and the seek bar maximum as they were.
            String duration = TimeFormatter.formatSeconds(track.duration);
            setTotalTime(duration);
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }
        // Resetting before restoring matters. A track with no saved position would otherwise keep
        // showing the previous track's position.
        resetProgress();
        restoreProgress(track.uri);

        // Update the "goto current item" option
        updateGotoTrackOption();

        // Update the menu options
        updateMenuItems();

        // Update the UI to reflect the updated state of the service
        updateUiFromService();

        // Update the title for analytics
        getActivityTitleForAnalytics();

        // Record the event
        String podcastIdStr = AppUtils.getActivityName(this, podcastId);
        // The analytics category combines the podcast's activity name, resolved from podcastId,
        // with the track title as the label.
        Analytics.trackEvent("Podcast (" + podcastIdStr + ")", "Show Track", title);
    }

    /**
     * Looks up the current-time view on first use. startTimer and the blink runnable also need
     * this field to be non-null before they act.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Returns NONE when the cache service is unbound, so an unbound cache never keeps the download
     * progress bar visible in loadTrack.
     */
    private CacheItem.CacheState getCacheStatus(String fileName)
    {
        if (audioCacheService != null)
            return audioCacheService.getState(fileName);
        else
            return CacheItem.CacheState.NONE;
    }

    /**
     * The cache state wins unless it is NONE. For example, a downloaded track that is playing
     * shows DOWNLOADED, while a never-cached stream falls back to the caller's default, such as
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            cacheState = audioCacheService.getState(fileName);
        if (cacheState != CacheItem.CacheState.NONE)
            return cacheState;
        else
            return defaultStatus;
    }

    /**
     * Does nothing while the cache service is unbound. cacheServiceConnection calls it again once
     * the service connects, so the status still appears.
     */
    private void updateStatusFor(String fileName)
    {
        if (audioCacheService == null)
            return;
        CacheItem.CacheState state = audioCacheService.getState(fileName);
        updateStatusText(state);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Shows literal text such as error messages, download byte counts or "buffering".
     * updateStatusText is used instead whenever a cache state is to be shown.
     */
    private void setStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Turns a cache state into status text using the state's own description.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            // The stopped and ready states need no status message, so clear it for them
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY) )
                statusText.setText("");
            else
                statusText.setText(state.getDescription(this));
        }
    }

    /**
     * Looks up the download progress bar on first use and hides it.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position is applied. A saved value of 0 or less leaves the display as
     * resetProgress set it. For example, a saved value of 65000 moves the seek bar to 65000 ms and
     * shows that time.
     */
    private void restoreProgress(String fileName)
    {
        if (audioCacheService == null)
            return;
        int oldPosition = audioCacheService.getProgress(fileName);
        if (oldPosition > 0)
        {
            if (getSeekBar() != null)
            {
                seekBar.setProgress(oldPosition);
                setCurrentTime(TimeFormatter.formatMillis(oldPosition));
            }
        }
    }

    /**
     * Receives cache broadcasts, registered in onStart for eight actions. Every branch except
     * LOADED ignores broadcasts whose uri is not the displayed track's uri. Each branch updates
     * some mix of the status text, the progress bar and the options menu.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // For LOADED the filename extra names a cache data file, not a track uri. Only the two
            // cache files this activity loads trigger a menu refresh.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast40172_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Uses the FROM_URI extra. A download starting for this track only changes which
                // menu items are visible.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    // If the message is for our currently-displayed item
                    if (fileName.equals(targetFileName))
                    {
                        // Update the state of the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar is hidden,
                // the menus are refreshed and the status shows DOWNLOADED. The cache state is then
                // rewritten, together with the playing position when the service is on this track.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        hideDownloadProgress();

                        // Update the state of the menu items
                        updateMenuItems();

                        // Reflect the new state in the status text
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        // The current service position is saved with the DOWNLOADED state, so
                        // playing from the cache resumes where streaming reached. The value is -1
                        // when the audio service is not bound or is not on this track, and then
                        // only the state is changed.
                        if ((fileName != null) && (audioCacheService != null) &&
                                (playlist != null))
                        {
                            // Stays -1 unless isCurrentPlaying is true. That test also guarantees
                            // audioService is non-null for the getPosition call.
                            int seekPosition = -1;
                            if (isCurrentPlaying())
                                seekPosition = audioService.getPosition();
                            if (seekPosition != -1)
                            {
                                audioCacheService.setProgressAndState(fileName, seekPosition,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                                audioCacheService.setState(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action))
            {
                // On DELETED, the status shows a deleted message, a toast is displayed, and the
                // usual status and menus return 4.5 seconds later.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        setStatusText(context.getString(R.string.status_deleted));
                        // Start a timer to set the status back to its original (pre-delete) status in a
                        // few seconds
                        if (handler != null)
                        {
                            // The restore runs 4500 ms later on the main thread. By then the
                            // service may have been unbound, which is why the runnable checks both
                            // service fields again itself.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // The service's overall playing or paused state is used
                                    // whichever track it is on. Only when the service is idle, or
                                    // unbound, is the cache state for the displayed uri shown.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getState(
                                                getCurrentFileName()));
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getState(
                                                getCurrentFileName()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is built with the activity as context, not with the receiver's
                        // context argument.
                        Toast.makeText(Podcast40172_Episode.this, context.getString(
                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download of this track shows CANCELLED and refreshes the menus, so
                // the download option can reappear.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action))
            {
                // A cache error shows the message carried in the broadcast when there is one, and
                // the generic ERROR description otherwise.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        String errorMsg = intent.getStringExtra(
                                "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0))
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        else
                            updateStatusText(CacheItem.CacheState.ERROR);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the file under the FILE extra, unlike the FROM_URI extra
                // used by the other branches.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    // If the message is not for our currently-displayed item, ignore
                    if ((targetFileName == null) || !fileName.equals(targetFileName))
                        return;

                    String statusStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusStr != null)
                    {
                        // valueOf needs the STATUS extra to be the exact name of a CacheState
                        // constant. A missing extra skips the update altogether.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusStr);
                        updateStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Subscribe to broadcasts from the audio playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives playback broadcasts from the audio service, registered in onStart for five
         * actions. STATE_CHANGED drives the buttons, blinking and status. POSITION_CHANGED moves
         * the seek bar and saves the position. TRACK_CHANGED follows the service to another track
         * of this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action for the intent
            String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new playback state, the player type and the current item
                String newStateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                // The player type defaults to 0 when the extra is missing. Only type 2, the value
                // this activity sends in every PLAY and START intent, can match below.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra(
                    "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // The state counts as this screen's only when all of these hold: the player type
                // is 2, the playlist's current index is the displayed track, and the broadcast
                // item is the same as that current item. In any other case the else branch shows
                // the idle play state.
                if ((playerType == 2) && (playlist != null) &&
                    (currentAudioItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    (currentAudioItem.isSameAs(playlist.getCurrentItem())))
                {
                    // Requires the STATE extra to be the name of a PlaybackState constant.
                    // updatePlayPauseButtons shows pause only for Playing.
                    AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(newStateStr);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        // setupSeekBar moves the bar to the service position and, while playing,
                        // starts the progressUpdater chain. Blinking runs together with it.
                        setupSeekBar();
                        startTimer();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(),
                            CacheItem.CacheState.PLAYING);
                        updateStatusText(status);
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        // Pausing stops the blink, so the time text stays at whatever visibility
                        // the last blink tick left.
                        stopTimer();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped puts the seek bar back at zero and keeps the time blinking.
                        // Unlike the same state in updateUiFromService, it does not reload the
                        // saved position.
                        resetProgress();
                        startTimer();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(),
                            CacheItem.CacheState.STOPPED);
                        updateStatusText(status);
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        // While preparing, "buffering" is shown only for a remote track that is
                        // not in the cache, because a cached track plays from local storage.
                        startTimer();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioItem.isRemote() && ((audioCacheService == null) ||
                                    !audioCacheService.isDownloaded(audioItem.uri)))
                                {
                                    String buffering = getString(R.string.buffering);
                                    setStatusText(buffering);
                                }
                            }
                        }
                    }
                    // The goto option changes only once playback has actually started, because
                    // only then does the service's current track settle.
                    if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Playing)
                        updateGotoTrackOption();
                }
                else
                {
                    // Another track or playlist is active, so this screen shows zero progress and
                    // the play button.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimer();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in milliseconds. Besides moving the seek bar, it is written into
                // the cache, so reopening the episode later resumes from the last reported point.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, position);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // No now-playing text on Episode Screen
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action))
            {
                // A notification that the track has been changed
                int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // The service moved to another track. The screen follows only when the service
                // holds this playlist. An index of -1 from a missing extra reaches loadTrack,
                // which returns if getItem yields no item.
                if (index != trackIndex && isPlaylistActive())
                    loadTrack(index);
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the service is bound.
                if (audioService != null)
                    updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Picks one of four routes for the displayed track. A local file or asset plays at once. A
     * cached remote file plays from the cache. An uncached remote file streams when playerType is
     * STREAM and is queued for download otherwise. Every play route saves the seek position in the
     * cache and sends PLAY with the track index, player type 2 and SEEK_TO in milliseconds.
     */
    private void playTrack(PlayerType playerType)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;
        // A bound service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
        // refers to the right list. When unbound, only the intent is sent and the connection
        // callback reconciles the playlists afterwards.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            // Local files and assets need no cache decision. The status is set to PLAYING right
            // away.
            if (audioItem.isLocalFile() || audioItem.isAsset())
            {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                // Signal the player type to the service
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The current seek bar position is both sent as SEEK_TO and saved as the track's
                // progress. Pressing play after dragging the bar therefore starts from the dragged
                // point.
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                if (audioCacheService != null)
                    audioCacheService.setProgress(audioItem.uri, seekTo);
                // The status is set before the service confirms playback. A later STATE_CHANGED
                // broadcast replaces it through resolveCacheStatus.
                updateStatusText(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (!audioItem.isAsset() && audioItem.isRemote())
            {
                // Remote items need the cache service to decide between cached playback, streaming
                // and download. Without it, a toast is shown and nothing is played.
                if (audioCacheService != null)
                {
                    if (audioCacheService.isDownloaded(audioItem.uri))
                    {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // Signal the player type to the service
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        // A cached file normally shows PLAYING. It shows STREAMING instead when
                        // the service's current item is this same file and the service reports
                        // that it is streaming it.
                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                        if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri))
                        {
                            if (audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                            }
                        }
                        updateStatusText(state);
                        startAudioService(intent);
                    }
                    else
                    {
                        // STREAM mode plays directly from the network. The status is STREAMING
                        // unless the service is already playing this file from a local copy.
                        if (playerType == PlayerType.STREAM)
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // Signal the player type to the service
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(audioItem.uri, seekTo);
                            CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri))
                            {
                                if (audioService.isPlayingLocalFile())
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            updateStatusText(state);
                            startAudioService(intent);
                        }
                        else
                        {
                            // Not streaming, so queue the file for download
                            if (isDownloadable(audioItem.uri))
                            {
                                // The download route saves the seek position first, so playing the
                                // downloaded file later resumes at that point. A failed or refused
                                // start shows a toast instead of playing.
                                String filename = audioItem.uri;
                                if ((filename != null) && (filename.length() > 0))
                                {
                                    // Downloading requires external storage. Without it, nothing
                                    // is queued and a toast explains why.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        boolean success = audioCacheService.download(filename, true);
                                        if (!success)
                                        {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Shown when the cache service is not bound, in which case a remote track
                    // cannot be played.
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the service first so it keeps running as a started service, then binds if not yet
     * connected. When already connected, the seek bar is refreshed immediately; otherwise
     * onServiceConnected does it.
     */
    private void startAudioService(Intent audioServiceIntent)
    {
        startService(audioServiceIntent);
        if (!audioServiceConnected)
        {
            // Marks a bind in progress so onStart does not bind a second time and onStop knows to
            // unbind.
            audioServiceBinding = true;
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    /**
     * Connection to the audio service. On connect it reconciles the activity's playlist with the
     * service's playlist and refreshes the seek bar, the buttons and the menus. On disconnect it
     * clears the reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference that can yield null. In that case the method returns
            // without marking the connection, so audioServiceConnected stays false.
            audioService = (AudioService) binder.serviceReference.get();
            
            if (audioService == null)
                return;
            
            audioServiceConnected = true;
            
            // Set up the initial seek bar position
            setupSeekBar();
            
            // Check to see if the current playlist is the same as the activity's playlist
            if (playlist != null)
            {
                // The playlists are reconciled as follows. If the service has none, it receives
                // this one. If both are the same playlist, the activity adopts the service's
                // instance, which carries its current index and state. If they differ, the
                // service's playlist is replaced only when it is not preparing, playing or paused,
                // so active playback elsewhere is not interrupted.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    // Set the audio service's playlist to the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Assign the newly-updated playlist to the activity
                        playlist = serviceList;
                    }
                    else
                    {
                        if ((serviceList.playbackState != AudioService.PlaybackState.Preparing) &&
                            (serviceList.playbackState != AudioService.PlaybackState.Playing) &&
                            (serviceList.playbackState != AudioService.PlaybackState.Paused))
                        {
                            // Set the audio service's playlist to the activity playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The menus are prepared again so the goto and download items reflect the newly
                // connected service.
                supportInvalidateOptionsMenu();
                
                // If the current track of this playlist is this episode and playback is paused on it,
                // stop the blinking of the current time display
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
                {
                    // Paused on this exact item, the current time should sit still rather than
                    // blink.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem()))
                            stopTimer();
                    }
                }
            }
            else
            {
                // There is no active activity playlist, so get the current audio service playlist
                // and check to see if it is for this activity. If it is, assign to the activity.
                Playlist serviceList = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist, but only when the player type is 2 and the playlist's recorded
                // activity class name matches.
                if ((serviceList != null) && (serviceList.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityClassName = Podcast40172_Episode.this.getClass().getName();
                        // Accepts an exact match, or a stored name contained in this class's full
                        // name. For example, a stored simple class name would match the fully
                        // qualified name.
                        if (activityClassName.equals(serviceList.activityClassName) ||
                            activityClassName.contains(serviceList.activityClassName))
                        {
                            // Found playlist for this activity, so accept it and load selected track
                            playlist = serviceList;
                            // The screen then loads the track the service is currently on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the connected state is cleared. The binding flag stays true, so onStart does
            // not bind again until onStop has unbound and reset it.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files, shows the displayed
     * track's cache status, restores its saved position unless the service is playing it, and
     * refreshes the download menus.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the cache service, cast the IBinder and get the cache service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked as bound even when the reference is null, so onStop still unbinds.
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The same pair of calls is repeated in onStart when the service is already bound,
                // so returning to the activity selects these cache files again.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast40172_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateStatusFor(audioItem.uri);

                        // When the audio service is on this track, the seek bar follows the
                        // service's live position. Otherwise the position saved in the cache is
                        // shown.
                        boolean currentMusic = false;
                        if (audioService != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            {
                                // Only if the currently-playing item is the playlist and the currently-
                                // playing track position is the activity's currently-selected track
                                // number will the activity set the seekbar to the playing position
                                if (audioService.currentTrackIndex == trackIndex)
                                    currentMusic = true;
                            }
                        }

                        if (!currentMusic)
                        {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // The menus are refreshed even when the playlist has no item at trackIndex. In
                    // that case updateMenuItems hides the download entries.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives file download broadcasts, registered in onStart. Each handled branch acts only on
     * the displayed track's uri, updating the status text, the download progress bar and the menus
     * for progress, cancellation and errors.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        // Both values are byte counts. A total of 0 means the size is unknown, so
                        // only the downloaded byte count is shown and the progress bar is left
                        // untouched.
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);

                        if (max > 0)
                        {
                            // The status text combines the downloaded and total byte counts
                            // through the downloading_x_of_y_bytesize format.
                            String statusText = TimeFormatter.formatProgress(context, progress,
                                max, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(statusText);

                            // Set the progress bar progress and max values
                            int progressSeconds = TimeFormatter.toProgressUnits(progress);
                            // Both byte counts go through the same conversion so the int-based
                            // ProgressBar gets comparable values. Their ratio is what the bar
                            // shows.
                            int maxSeconds = TimeFormatter.toProgressUnits(max);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(maxSeconds);
                                downloadProgress.setProgress(progressSeconds);
                                // The bar hides itself once progress reaches the maximum, so a
                                // finished download leaves no full bar behind.
                                downloadProgress.setVisibility(
                                    progressSeconds >= maxSeconds ? View.GONE : View.VISIBLE);
                            }
                        }
                        else
                        {
                            // With no known total, the text shows only how many bytes have
                            // arrived.
                            String statusText = TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                            setStatusText(statusText);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download shows CANCELLED, hides the bar and refreshes the menus so
                // the download option can return.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action))
            {
                // An error shows the broadcast's message when present, then hides the bar and
                // refreshes the menus.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String targetFileName = getCurrentFileName();

                    if (fileName.equals(targetFileName))
                    {
                        String errorMsg = intent.getStringExtra(
                                "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0))
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        else
                            updateStatusText(CacheItem.CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the shared checker accepts this activity under the
        // "material" key.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Blink phase. Each run of the blink runnable shows the current time when it is true, hides it
     * when it is false, and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Each time the timer runs this runnable, the current-time text alternates between visible and
     * invisible. Nothing happens until setCurrentTime has cached the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopTimer()
    {
        // Stops the blinking but does not reset visibility, so the time text keeps the state of
        // the last tick.
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startTimer()
    {
        // Blinking starts only once currentTimeText has been looked up. The text is made visible
        // immediately so the first phase starts from a visible state.
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ensure that the seek bar is correctly set up, and is also at the current audio position, if audio
     * has been already playing.
     */
    private void setupSeekBar()
    {
        // Looks up the seek bar again on every call, replacing the cached field. With no view or
        // no bound service it returns before attaching the change listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null))
            return;
        
        // The bar may show the service's live position only when the service holds this playlist
        // and its currentTrackIndex is the displayed track.
        boolean currentMusic = false;
        if (playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                // Only if the currently-playing item is the playlist and the currently-playing
                // track position is the activity's currently-selected track number will the activity
                // set the seekbar to the playing position
                if (audioService.currentTrackIndex == trackIndex)
                    currentMusic = true;
            }
        }

        // For this track with a prepared player, the maximum and position come from the service in
        // milliseconds. progressUpdater is scheduled one second later only if the service is
        // playing.
        if (audioService.isPrepared() && currentMusic)
        {
        	seekBar.setMax(audioService.getDuration());
        	int seekPosition = audioService.getPosition();
        	String positionStr = "0:00";
            if (seekPosition > 0)
            {
            	seekBar.setProgress(seekPosition);
                positionStr = TimeFormatter.formatMillis(seekPosition);
            }
            else
            	seekBar.setProgress(0);
            setCurrentTime(positionStr);
            int duration = audioService.getDuration();
            String durationStr = "0:00";
            if (duration > 0)
                durationStr = TimeFormatter.formatMillis(duration);
            setTotalTime(durationStr);

            // Now start the updating of the current position (see progressUpdater)
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
            // Otherwise the saved cache position is shown, and the maximum set by loadTrack from
            // the item's duration stays as it is.
            AudioItem audioItem = null;
            if (playlist != null)
                audioItem = playlist.getItem(trackIndex);
            if ((audioCacheService != null) && (audioItem != null))
            {
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                String positionStr = "0:00";
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    positionStr = TimeFormatter.formatMillis(seekPosition);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTime(positionStr);
            }
            else
                seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags act. The service seeks only when
        // it is on this track, but the time text and the saved position are updated either way.
        // For example, dragging to 120000 stores 120000 ms for this uri. Nothing happens while the
        // service is unbound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean currentMusic = false;
                        if (playlist != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            {
                                // Only if the currently-playing item is the playlist and the currently-playing
                                // track position is the activity's currently-selected track number
                                if (audioService.currentTrackIndex == trackIndex)
                                    currentMusic = true;
                            }
                        }

                        if (currentMusic)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Pause is shown only when the service is playing and on this track.
        updatePlayPauseButtons((audioService.isPlaying() && currentMusic));
    }

    /**
     * Calls the update methods to ensure that the UI is set to display the correct information for the
     * current state of the music.
     */
    private void updateUiFromService()
    {
        // This mirrors the STATE_CHANGED handling in AudioServiceReceiver for the service's state
        // on this track. It runs when a track is loaded and the state is read directly from the
        // service.
        if (audioService == null)
            return;

        // Reads the service's state directly instead of waiting for a broadcast. When the service
        // is not on this track, the screen shows the play button and stops blinking.
        boolean ourTrack = isCurrentPlaying();
        updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
        if (!ourTrack)
        {
            stopTimer();
            return;
        }

        // The branches below match the STATE_CHANGED handling, with one exception: Stopped also
        // restores the saved position.
        AudioService.PlaybackState newState;
        newState = audioService.getPlaybackState();

        if (newState == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startTimer();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(),
                CacheItem.CacheState.PLAYING);
            updateStatusText(status);
        }
        else if (newState == AudioService.PlaybackState.Paused)
        {
            stopTimer();  // Stop the current time blinking
            updateStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (newState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();  // Set the seek bar back to position 0
            // After zeroing, the saved position is reapplied, so a stopped track still shows where
            // the user left off.
            restoreProgress(getCurrentFileName());
            startTimer();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(),
                CacheItem.CacheState.STOPPED);
            updateStatusText(status);
        }
        else if (newState == AudioService.PlaybackState.Preparing)
        {
            startTimer();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // Shows "buffering" only for remote, uncached items, as in the Preparing
                    // branch of the receiver.
                    if (audioItem.isRemote() && ((audioCacheService == null) ||
                        !audioCacheService.isDownloaded(audioItem.uri)))
                    {
                        String buffering = getString(R.string.buffering);
                        setStatusText(buffering);
                    }
                }
            }
        }
    }

    /**
     * Call setCurrentTime to display the current position, and call setProgress on the seek bar to
     * move its progress indicator.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time from the service about once a second. It reposts itself
        // only while the service is playing, so a pause ends the chain after one last update and
        // the next setupSeekBar call starts it again.
        @Override
        public final void run()
        {
            if (seekBar == null)
                return;
            if (audioService == null)
                return;
            // An idle service ends the chain without touching the display.
            if (!(audioService.isPlaying() || audioService.isPaused()))
                return;

            boolean currentMusicPlaying = false;
            if (playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Only if the currently-playing item is the playlist and the currently-playing
                    // track position is the activity's currently-selected track number...
                    if (audioService.currentTrackIndex == trackIndex)
                        currentMusicPlaying = true;
                }
            }

            // The position is shown only for this track. A service playing another track keeps the
            // chain running without changing this screen.
            if (currentMusicPlaying)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // A paused service is not rescheduled, which ends the one-second chain.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Display either the play button or pause button, based on the asPause flag. The pause button
     * will be shown if asPause is true. If it is false, the play button will be displayed.
     * @param asPause  True if the pause button should be displayed
     */
    private void updatePlayPauseButtons(boolean asPause)
    {
        // Looks up the play button, the pause button and their container on first use, then shows
        // exactly one of the two buttons.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // A tap on the container does whatever the visible button would do: pause while playing,
        // play otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener((asPause) ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility((asPause) ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility((asPause) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the control stub, wires the play and pause listeners and context menus,
        // resolves podcastId when it is still -1, reads the saved trackIndex, loads ads, routes
        // the volume keys to music, and applies the theme tint. Most of the track display happens
        // in onStart, which loads the trackIndex restored here.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast40172_activity_title);

        // Inflate the media control layout
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // Fills the stub with the episode controls layout. NO_ID keeps the inflated layout's
            // own root id instead of assigning a new one.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and their container all open the same context
            // menu, built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Get the podcast Id for this activity
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast40172");

        // See if a prior instance is being restored
        if (savedInstanceState != null)
        {
            // A restored trackIndex is reloaded here when a playlist is already present, and again
            // in onStart once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt(BUNDLE_TRACKINDEX);

            if ((playlist != null) && (trackIndex != -1))
                loadTrack(trackIndex);
        }

        // Check for an intent with request type of load track, and if found, use the
        // specified playlist
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // A new launch reads the plain "TRACK_INDEX" extra, not the namespaced TRACK_INDEX
                // extra used in service intents. The playlist is taken from the playlist manager
                // first.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast40172_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner ads go into the content ad layout. onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, adLayout);

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Resolve the tint color from the toolbar theme
        applyTint(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Only trackIndex is saved. The playlist is fetched from the playlist manager again in
        // onStart.
        savedInstanceState.putInt(BUNDLE_TRACKINDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
 
        // Load content ads immediately after activity display
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the menu from ids 11 to 19, which onContextItemSelected handles: 11 download and
        // play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
        // delete. Without a bound cache service and a playlist, only the header is set.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // A remote file not yet in the cache gets the download, cancel and stream options.
                // A local, asset or cached item gets play, pause and stop instead.
                if ((audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isDownloaded(getCurrentFileName()))
                {
                    if (downloadsEnabled && isDownloadable(getCurrentFileName()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Cancel download
                    if (isQueuedOrDownloading(getCurrentFileName()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                    // Stream
                    boolean canStream = false;
                    String fileName = getCurrentFileName();
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getState(fileName);
                        // Streaming is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused. A QUEUED file can still be
                        // streamed.
                        canStream = (state != CacheItem.CacheState.STREAMING) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING) &&
                            (state != CacheItem.CacheState.PAUSED);
                    }
                    if (canStream)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    // Context menu option for pause
                    if (isCurrentPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    // Context menu option for stop
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else
                {
                    // Button has "play" duty
                    if (audioService == null)
                    {
                        if (!isCurrentPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    else
                    {
                        // Context menu option for play
                        if (!isCurrentPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);

                        // Context menu option for pause
                        if (isCurrentPlaying() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                        // Context menu option for stop
                        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Context menu option for rewind to start
                if (seekBar != null)
                {
                    // Rewind is offered only when the cached seek bar field shows a position above
                    // zero.
                    if (seekBar.getProgress() > 0)
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Context menu option for delete
                if (audioCacheService.isDownloaded(getCurrentFileName()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles the context-menu ids added in onCreateContextMenu. Each handled id returns true.
        // Other ids go to the base class.
        switch (item.getItemId())
        {
            case 14:  // Stream
                // Stream always plays through the network route, whatever playMode is.
                playTrack(PlayerType.STREAM);

                // Update the activity title for analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast40172");

                return true;

            case 15:  // Play
                // Play follows the preferred playMode, so with a download preference an uncached
                // remote file is queued rather than streamed.
                playTrack(playMode);

                // Update the activity title for analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast40172");

                return true;

            case 16:  // Pause
                // Pauses only when the service is on this track. pausePlayback checks again before
                // sending the intent.
                if (isCurrentPlaying())
                    pausePlayback();
                return true;

            case 17:  // Stop
                // Stop is sent whenever the service holds this playlist, whichever track of it is
                // active.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:  // Rewind to start
                // Seeks the service to zero and clears the saved position of the playlist's
                // current item, which may not be the displayed track. The seek bar is zeroed only
                // when the service is on the displayed track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                                audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 11:  // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps each play PendingIntent distinct, so one
                        // created earlier is not reused for a different track.
                        int requestCode = RequestCodes.next();
                        PendingIntent startPlayIntent = Podcast40172.createPlayPendingIntent(this, playlist,
                            trackIndex, audioItem.title, requestCode);
                        // When bound, the download starts directly with the play intent attached.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                        // PendingIntent is sent to the cache service.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFileName(), false, true,
                                startPlayIntent);
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                    getCurrentFileName());
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                    startPlayIntent);
                            startService(downloadIntent);
                        }

                        // Update the activity title for analytics
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast40172");
                    }
                }
                return true;

            case 12:  // Download
                // Plain download without autoplay. It uses the same bound-or-intent choice as
                // download and play.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileName(), false);
                else
                {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                            getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case 13:  // Cancel download
                // Cancelling needs the bound cache service. When unbound, there is no intent
                // fallback and nothing happens.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;

            case 19:  // Delete
                // Once the file is deleted, the DELETED broadcast updates the status and shows the
                // toast.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                            getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the fixed activity title string.
        return (getString(R.string.Podcast40172_activity_title));
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // A new intent replaces the stored one, so a later getIntent in onStart sees it. The
        // manager's playlist is adopted when it exists, and a track is loaded only when the intent
        // names an index.
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast40172_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = true;

        // Inflate the menu for this activity
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the goto, download, cancel and delete items. updateMenuItems,
        // updateGotoTrackOption and onPrepareOptionsMenu all skip these items while they are still
        // null, before the menu is created.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get the menu items for downloads and deletes, so that the visible property can
        // be changed when playback starts and stops...
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Always show the share option as an action button if option is enabled.
		if (showShareOption)
		{
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null)
	        {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	
	        // Pins the share item as an always-shown action and gives it the share icon.
	        if (shareMenuItem != null)
	        {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
		}
		else
		    menu.removeItem(R.id.share);

        // The base class's three-argument variant finishes the menu setup, and its result is
        // returned.
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return(result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that launch another screen only set intent here, and it is started after the
        // branches. Every item handled here returns true.
        Intent intent = null;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track)
        {
            if (playlist != null)
            {
                // A playlist with no current index shows a toast instead of moving.
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1)
                    loadTrack(currentTrackIndex);
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.stop)
        {
            // Same stop rule as the context menu: any track of this playlist.
            if (isPlaylistActive())
            {
                Intent stopIntent = new Intent(
                        "com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                startService(stopIntent);
            }
        }
        else if (itemId == R.id.rewind)
        {
            if (isPlaylistActive())
            {
                // Same rewind steps as context id 18. isPlaylistActive guarantees audioService is
                // non-null.
                audioService.seekTo(0);
                if (audioCacheService != null)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null)
                {
                    if (isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
        }
        else if (itemId == R.id.download)
        {
            // Same download path as context id 12.
            if (audioCacheService != null)
                audioCacheService.download(getCurrentFileName(), false);
            else
            {
                Intent downloadIntent = new Intent(
                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                        getCurrentFileName());
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
        }
        else if (itemId == R.id.cancel_download)
        {
            // Cancel needs the bound service, as in the context menu.
            if (audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFileName());
        }
        else if (itemId == R.id.delete)
        {
            // Same delete path as context id 19.
            if (audioCacheService != null)
                audioCacheService.deleteCachedFile(getCurrentFileName());
            else
            {
                Intent deleteIntent = new Intent(
                        "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                        getCurrentFileName());
                startService(deleteIntent);
            }
        }
        else if (itemId == R.id.share)
        {
            // Build the string to share
            String message = getTitle().toString();
            // With a playlist, the message becomes the track text, or empty when there is no item.
            // For example, a title "Ep 5" with artist "A", album "B" and a parseable date gives
            // "Ep 5 (A, B, date) uri", while a date alone gives "Ep 5 (date) uri". Without a
            // playlist, the activity title is shared.
            if (playlist != null)
            {
                String trackMessage = "";
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    String trackTitle = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String pubDate = audioItem.date;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
                    // The parenthesised part opens whenever any of the three fields is non-empty.
                    // If the only field is a date that fails to parse, the brackets stay empty.
                    if (hasArtist || hasAlbum || hasPubDate)
                    {
                        trackTitle += " (";
                        if (hasArtist)
                        {
                            trackTitle += artist;
                            if (hasAlbum)
                                trackTitle += ", " + album;
                            if (hasPubDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasAlbum)
                        {
                            trackTitle += album;
                            if (hasPubDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasPubDate)
                        {
                            Date date = DateParser.parse(pubDate);
                            if (date != null)
                                trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                        trackTitle += ")";
                    }

                    // Add the track title and its url
                    trackMessage = trackTitle + " " + audioItem.uri;
                }
                message = trackMessage;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The message is wrapped in the listening_to format and sent as plain text through
            // ACTION_SEND.
            intent.putExtra(	Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
        }
        else if (itemId == R.id.preferences)
        {
            intent = new Intent(this, PodcastPreferences.class);
        }
        else
        {
            // If item is not tied to an activity or code yet, just pass it up to the base class
            return super.onOptionsItemSelected(item);
        }

		if (intent != null)
		{
            // Fire the sub-activity
            startActivity(intent);
		}

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputes menu visibility each time the menu is prepared, which follows every
        // supportInvalidateOptionsMenu call. The goto option needs the service to hold this
        // playlist.
        if (gotoCurrentItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                // If the current audio service's playlist is the same as the Podcast Activity's
                // playlist, show the "goto current track" option...
                boolean canGotoTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                // ...but only if the playlist has a current track that differs from the
                // activity's track.
                int audioServiceTrackIndex = playlist.getCurrentIndex();
                // The index is read from the activity's own playlist, which onServiceConnected may
                // have replaced with the service's instance. For example, a current index of 3
                // with trackIndex 1 shows the option, while -1 or an equal index hides it.
                if (canGotoTrack)
                {
                    canGotoTrack = (audioServiceTrackIndex != -1) &&
                        (audioServiceTrackIndex != trackIndex);
                }
                gotoCurrentItem.setVisible(canGotoTrack);
            }
            else
                gotoCurrentItem.setVisible(false);
        }
        // The download entries depend on the cache service, a playlist and downloadsEnabled. If
        // any is missing, the else branch hides all three.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
        {
            String currentFileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // External content means a remote item not yet in the cache. Download and cancel are
            // possible only for such items.
            boolean isExternalContentAvailable = (audioItem != null) &&
                audioItem.isRemote() && !audioCacheService.isDownloaded(currentFileName);

            // Download
            if (downloadItem != null)
                downloadItem.setVisible(isExternalContentAvailable && isDownloadable(currentFileName));

            // Cancel download
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isExternalContentAvailable && isQueuedOrDownloading(currentFileName));

            // Delete
            if (deleteItem != null)
                deleteItem.setVisible((
                    audioCacheService.isDownloaded(getCurrentFileName())) ? true : false);
        }
        else
        {
            // Hide all of the file download options, because the activity is not ready to show them
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        // Call to the super for further processing of the prepare invalidate menu
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateGotoTrackOption()
    {
        if (gotoCurrentItem != null)
        {
            // Changes the visibility and invalidates the menu only when the computed value
            // differs, so repeated Playing broadcasts do not keep rebuilding the menu.
            boolean optionVisible = gotoCurrentItem.isVisible();
            // Shown only with a bound service, a displayed track, this playlist active in the
            // service, and the playlist's current index different from the displayed track.
            boolean newShowOption = (audioService != null) && (trackIndex != -1) &&
                isPlaylistActive() && !isCurrentTrack();
            if (optionVisible != newShowOption)
            {
                gotoCurrentItem.setVisible(newShowOption);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        // Updates the cached menu items one by one and invalidates the menu once at the end, and
        // only if at least one item changed.
        boolean optionsChanged = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            // Get the current item's filename
            String currentFileName = getCurrentFileName();

            // Ensure that the audio item for the current track exists and determine whether it is
            // remote and not yet cached
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Same download, cancel and delete rules as onPrepareOptionsMenu, except that cancel
            // here requires DOWNLOADING rather than QUEUED or DOWNLOADING.
            boolean isExternalContentAvailable = (audioItem != null) &&
                audioItem.isRemote() && !audioCacheService.isDownloaded(currentFileName);

            // Download
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isExternalContentAvailable &&
                    isDownloadable(currentFileName);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }

            // Cancel download
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isExternalContentAvailable &&
                    isDownloading(currentFileName);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }

            // Delete
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (
                    audioCacheService.isDownloaded(getCurrentFileName())) ? true : false;
                if (visible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    optionsChanged = true;
                }
            }
        }

        if (optionsChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onStart()
    {
        // The order matters. The playlist and track load first, then playMode is read, then both
        // services are bound and the receivers registered, and finally the seek bar is set up.
        // onStop cleared the services, so the cache-dependent parts of loadTrack run again when
        // the connections arrive.
        super.onStart();

        // The playlist is fetched only when none is held, so one adopted from the service or from
        // onNewIntent is kept.
        if (playlist == null)
        {
            playlist = Podcast40172_PlaylistManager.getCurrentPlaylist();
        }

        // If we have a playlist, load either the selected track or the track requested by the intent
        if (playlist != null)
        {
            // If a track is already selected, load that track
            if (trackIndex != -1)
            {
                // A track already selected, for example one restored from the saved state, takes
                // priority over the intent's TRACK_INDEX.
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }
        // Read on every start, so the play button uses the current preference.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is only bound here, with auto-create. It is started later by
        // startAudioService when something is played.
        if (!audioServiceConnected && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            // Start and bind to the cache service
            cacheServiceBinding = true;
            // The cache service is both started and bound, so it keeps running as a started
            // service after this activity unbinds.
            Intent startIntent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            // When already bound, the cache file selection is applied again without rebinding.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast40172_cache.dat");
        }
        
        // Each receiver is registered at most once per start. onStop unregisters it and sets it to
        // null so the next onStart registers a new one.
        if (audioReceiver == null)
        {
            // Get an instance of the state display broadcast receiver. The audio playback
            // service will send intents with state changes.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // With the service not yet connected, this returns early. onServiceConnected calls it
        // again once the binding completes.
        setupSeekBar();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStop()
    {
        // The cache save is requested while audioCacheService still holds the bound instance. The
        // references are cleared below only after the unbinds.
        super.onStop();

        // Save the cache and unbind from services
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbinds only if a bind was started or completed. All of the flags are reset so the next
        // onStart binds again.
        if (audioServiceConnected || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached status view and seek bar are dropped so they are looked up again after a
        // restart. setupSeekBar and the lazy getters do that lookup.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer so it no longer runs after the activity is gone.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, so this activity does not handle the custom window colour.
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The episode layout supplies every view id looked up in this class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor,
                                        int textColor)
    {
        // A status colour of -1 means no swatch colour is available, so the control bar and header
        // keep their backgrounds. The text colour is still passed to applyTint, which resolves the
        // theme colour when it is -1.
        if (statusColor != -1)
        {
            toolbarColor = statusColor;

            // Get the control bar
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            // Get the episode header
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyTint(textColor);
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    /**
     * Tint the media controls and texts. A color of -1 resolves the color from the toolbar theme.
     */
    private void applyTint(int textColor)
    {
        // Resolves a colour from the toolbar theme when given -1. If the theme attribute resolves
        // to 0, tintColor keeps its previous value, initially the translucent white. The play and
        // pause icons use SRC_IN, so their shapes take the tint colour.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                tintColor = textColor;
            }
        }
        else
            tintColor = textColor;

        // Looks each view up directly rather than through the cached fields, so the tint reaches
        // views that have not been cached yet.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(tintColor);
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(tintColor);
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }
}
