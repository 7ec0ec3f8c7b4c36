/*
 * Lists the podcast's episodes in a RecyclerView and controls playback and downloads through two
 * bound services: the audio service and the audio cache service. When not already bound, onStart
 * binds both services. It also registers four local broadcast receivers. onStop saves the
 * playlist, cancels the cache refresh task and undoes each binding and registration, so the two
 * methods must stay paired. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded or expanded by the playlist manager service; that service's broadcasts
 * replace the field, sync it with the audio service and rebuild the rows. Context menu entries
 * carry their action as the group id and the row position as the item id. Track info is fetched by
 * a background task behind a progress dialog and then shown in a second dialog whose fields
 * survive recreation through the saved bundle.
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

public class Podcast30564 extends MivorioActivity
	implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{

/**
 * Playlist file name sent with every load, save and expand request to the playlist manager, and
 * with the load intent packed into play intents, so all of them read and write the same file.
 */
private static final String FILENAME = "Podcast30564_playlist.json";
/**
 * Cache record file that the cache service loads on connect and again in onStart; the LOADED
 * broadcast handler restarts the refresh task only for this name or the shared "audio_cache.dat".
 */
private static final String CACHE_FILENAME = "Podcast30564_cache.dat";
/**
 * Request code for the system write-settings screen; onActivityResult matches it to resume a
 * pending ringtone request.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * Ids for the managed dialogs. The progress dialog's onPrepareDialog starts the lookup, and the
 * info dialog shows the result that lookup stores in the track fields.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

protected RecyclerView recyclerView;

protected LinearLayoutManager layoutManager;

private String statusText;
private TextView titleView;
private TextView currentTimeView;
private SeekBar seekBar;
private Playlist playlist;
private AudioService audioService;
private AudioCacheService cacheService;
private LocalBroadcastManager broadcastManager;
private PlaylistManagerReceiver playlistReceiver;
private AudioCacheServiceReceiver cacheReceiver;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
/**
 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever runs
 * first with a playlist and a connected service consumes it: the audio connection or refreshList.
 */
private int autoPlayTrack = -1;
private int lastRotation = -1;
/**
 * Starts at -1 as a "not yet read" marker; onCreate fills it from AppUtils.getAccentColor, and the
 * share fallback passes it to AppUtils.getAppName.
 */
int boardIndex = -1;
/**
 * When true and no track index is pending, track 0 is played once the service and playlist are
 * both ready; the flag is cleared after that attempt.
 */
private boolean autoStartPending;

private CacheStatusSource cacheSource;

/**
 * The requested flags are set when bindService is called and the bound flags once
 * onServiceConnected runs. onStart checks both so a second bind is not issued while one is
 * pending, and onStop unbinds when either is set.
 */
private boolean audioBound = false;
private boolean audioBindRequested = false;
private boolean cacheBound;
private boolean cacheBindRequested;

/**
 * At most one refresh task is kept; every place that starts one first cancels the previous one,
 * because each task works on the services captured when it was created.
 */
private CacheRefreshTask cacheTask;

/**
 * A single toast is reused so quick repeated taps on shuffle or repeat replace the text instead of
 * queueing several toasts.
 */
private Toast toast = null;

/**
 * onContextItemSelected acts on the ringtone, notification and alarm groups only when the matching
 * flag is true; the share flags control the context menu share entry and the toolbar share action.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;
/**
 * Gates the download and download-and-play context entries; being static, it is shared by every
 * instance of the activity.
 */
private static boolean downloadOptionsEnabled = true;

private int toolbarSwatch;
private int primaryTint = -536870913;
private int secondaryTint = -536870913;
/**
 * Created on the thread that constructs the activity, so runnables posted from task callbacks swap
 * the dialogs on the main thread.
 */
private final Handler handler = new Handler();

/**
 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
 * scroll offset.
 */
private View trackInfoView;
/**
 * The track info fields are written to the bundle in onSaveInstanceState and read back in
 * onCreate, so the info dialog can be rebuilt with the same text after recreation.
 */
int trackInfoScrollY;
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;
TrackInfoTask infoTask;
/**
 * The volatile modifier makes a write from any thread visible to isNewHtml. A live stream whose
 * uri equals this value is not downloaded again; an empty result is shown instead.
 */
volatile String lastBadHtml;
/**
 * True while the info dialog is up; the dialog's OK and cancel listeners clear it, and
 * onPrepareDialog fills the view only while it is set.
 */
boolean showingTrackInfo;
private boolean timeVisible = false;

// toggles the visibility of the current time text
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
{
	// Each run shows or hides the time label according to the current phase and then flips the
	// phase, so successive runs alternate; nothing happens before the label has been looked up.
	@Override
	public void run()
	{
		if(currentTimeView != null)
		{
			if(timeVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			timeVisible = !timeVisible;
		}
	}
});

/**
 * Polls the service for the playback position and copies it to the seek bar and time label. It
 * reposts itself after 1000 ms only while the service reports playing, so the loop ends on its own
 * once playback pauses or stops.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public void run()
	{
		if(audioService != null && seekBar != null)
		{
			int pos = audioService.getPosition();
			// A position of -1 means the service has no position; the label is then reset to
			// "0:00" rather than formatted.
			if(pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if(audioService.isPlaying())
			{
				// Posting on the seek bar runs the next poll on the main thread that owns the
				// views.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}

};
private int pendingGroup = -1;
private int pendingTrack = -1;

private PlayerType playerType = PlayerType.STREAM;
private MenuItem refreshItem;
private boolean startProgressWhenReady;
private boolean needRefreshAction;
private boolean playlistExpandable;

private boolean retainingConfig;

private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

private ServiceConnection audioConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder only carries a reference to the service; get can return null, which is why
		// the playlist work below is skipped when audioService is null.
		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		audioBound = true;
		// If the service holds no playlist, or an empty one, it is handed ours. If it already
		// holds the same playlist, for example after the activity was recreated during playback,
		// the service's instance replaces ours and is given to the adapter so rows show its
		// current index and state. A different playlist in the service is left untouched.
		if (playlist != null && audioService != null) {
			Playlist selectedPlaylistFromSuspended = audioService.getPlaylist();
			if (selectedPlaylistFromSuspended == null || selectedPlaylistFromSuspended.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			} else if (playlist.isSamePlaylist(selectedPlaylistFromSuspended)) {
				playlist = selectedPlaylistFromSuspended;
				audioService.playerType = 2;
				audioService.setActive(true);
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(selectedPlaylistFromSuspended);
				}
			}
			// The refresh task is restarted because it captures audioService when it is created; a
			// task created before the connection would check cache state without knowing what is
			// playing.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}

			// Auto-play only starts when the service is stopped, or paused on another playlist, so
			// a track already playing or paused on this playlist is not interrupted. For example,
			// if the service is paused on this playlist, serviceIdle is false and autoPlayTrack is
			// dropped without playing.
			boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
					&& !playlist.isSamePlaylist(audioService.getPlaylist()));
			// Both pending requests are cleared whether or not they played, so each fires at most
			// once per launch.
			if (autoPlayTrack >= 0) {
				if (serviceIdle) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			} else if (autoStartPending) {
				if (serviceIdle) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
		supportInvalidateOptionsMenu();	// give menu a chance to update
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is reset; the audioService field keeps its last reference until onDestroy
		// clears it.
		audioBound = false;
	}
};

private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Like the audio connection, the service comes from the binder's reference. The same
		// current-file and load calls run again in onStart when the service is already bound.
		AudioCacheService cs = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		Podcast30564.this.cacheService = cs;
		cacheBound = true;
		cs.setCurrentFile("audio_cache.dat");
		cs.loadCacheFileIfNotMarked(CACHE_FILENAME);
		if (audioService != null && playlist != null) {
			Playlist selectedPlaylistFromSuspended = audioService.getPlaylist();
			if (playlist.isSamePlaylist(selectedPlaylistFromSuspended)) {
				audioService.setActive(true);
			}
		}
		// The adapter reads download and progress state through this source to draw each row's
		// status icon.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(cs);
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// The task is restarted so it runs with the now-connected cache service; without a cache
		// service the task's body does nothing.
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The adapter loses its status source here; onStop also clears the cacheService field when
		// it unbinds.
		cacheBound = false;
		cacheSource = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
	}
};

@Override
protected boolean isParentReachable()
{
	// Delegates to a ParentChecker that all instances share because it is held in a static field.
	return parentChecker.isReachable(this, "material");
}

/**
 * Flags 0 return any existing PendingIntent whose request code and intent match, with its old
 * extras. Callers therefore pass a fresh code from RequestCodes.next(), so each download-and-play
 * gets its own track index and title.
 */
static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String activityTitle, int requestCode)
{
	return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, activityTitle), 0);
}

/**
 * Besides the track index, the play intent carries player type 2, the playlist id when there is a
 * playlist, the manager's action prefix and a non-empty title. It also carries a pending load
 * intent for FILENAME, which lets the service reload the playlist on its own.
 */
private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String activityTitle)
{
	Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
	playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
	playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
	if(playlist != null)
	{
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
	}
	playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast30564_PlaylistManager.getActionPrefix());
	if(activityTitle != null && !activityTitle.isEmpty())
	{
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", activityTitle);
	}
	Intent loadIntent = Podcast30564_PlaylistManager.createLoadIntent(context, FILENAME);
	PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
	playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
	return playIntent;
}

/**
 * Builds "title (artist, album, date) uri" using only the parts that are non-empty, and wraps the
 * result in the listening_to string. For example, with title "Ep 5", artist "Host", no album and a
 * date, the text is "Ep 5 (Host, <short date>) <uri>". With only a date it is "Ep 5 (<short date>)
 * <uri>".
 */
private String buildShareText(AudioItem item)
{
	String text = "";
	if(item != null)
	{
		String title = item.title;
		if(title != null && title.length() > 0)
		{
			String original_artist = item.artist;
			String original_album = item.album;
			String original_year = item.date;

			boolean have_artist = original_artist != null && original_artist.length() > 0;
			boolean have_album = original_album != null && original_album.length() > 0;
			boolean have_year = original_year != null && original_year.length() > 0;
			if(have_artist || have_album || have_year)
			{
				StringBuilder sb = new StringBuilder(title);
				sb.append(" (");
				if(have_artist)
				{
					sb.append(original_artist);
					if(have_album)
					{
						sb.append(", ");
						sb.append(original_album);
						if(have_year)
						{
							sb.append(", ");
							// The item's date string is parsed and then formatted by DateUtils
							// with the date shown and the month abbreviated; the same three steps
							// repeat in each branch that includes a date.
							Date episodeDate = DateParser.parse(original_year);
							String formattedEpisodeDate = DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							sb.append(formattedEpisodeDate);
						}
					}
					else
					{
						if(have_year)
						{
							sb.append(", ");
							Date episodeDate = DateParser.parse(original_year);
							String formattedEpisodeDate = DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							sb.append(formattedEpisodeDate);
						}
					}
				}
				else
				{
					if(have_album)
					{
						sb.append(original_album);
						if(have_year)
						{
							sb.append(", ");
							Date episodeDate = DateParser.parse(original_year);
							String formattedEpisodeDate = DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							sb.append(formattedEpisodeDate);
						}
					}
					else
					{
						if(have_year)
						{
							Date episodeDate = DateParser.parse(original_year);
							String formattedEpisodeDate = DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							sb.append(formattedEpisodeDate);
						}
					}
				}
				sb.append(")");
				title = sb.toString();
			}
			if(title.length() > 0)
			{
				title += " ";
			}
			text = title + item.uri;
		}
		else
		{
			// An item with no title is shared as its bare uri; with neither title nor uri the text
			// stays empty before it is wrapped.
			String path = item.uri;
			if(path != null && path.length() > 0)
			{
				text = item.uri;
			}
		}
	}
	return getString(R.string.listening_to, text);
}

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Podcast30564_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Podcast";
}

@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}

@Override
protected boolean isDetailActivity()
{
	return false;
}

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch(requestCode)
	{
		// The user has returned from the write-settings screen. If permission is now granted and a
		// request was pending, it resumes with the stored group and track; otherwise the pending
		// request is dropped.
		case REQUEST_WRITE_SETTINGS:
		{
			if(canWriteSettings())
			{
				if(pendingGroup != -1 && pendingTrack != -1)
				{
					setRingtoneWithPermission(pendingGroup, pendingTrack);
				}
			}
			else
			{
				pendingGroup = -1;
				pendingTrack = -1;
			}
			break;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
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
	// Receivers are registered with this local manager in onStart, so the broadcasts stay inside
	// the app process.
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Podcast30564_activity_title);

	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// The -1 marker makes the accent lookup happen once per instance.
	if(boardIndex == -1)
	{
		boardIndex = AppUtils.getAccentColor(this);
	}

	// The local flag can differ from the field: it also becomes true when a lookup was still in
	// progress, and it is one of the two values that choose the load's maximum age below.
	boolean showingTrackInfo = false;
	if(savedInstanceState != null)
	{
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		this.showingTrackInfo = showingTrackInfo;
		// The bundle keys here must match those written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		// A restored pendingItem is what onPrepareDialog reads when the managed progress dialog is
		// shown again after recreation, which restarts the lookup.
		pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if(pendingItem != null)
		{
			showingTrackInfo = true;
		}
		trackTitle = savedInstanceState.getString("TrackInfoTitle");
		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackArtist = savedInstanceState.getString("TrackInfoArtist");
		trackYear = savedInstanceState.getString("TrackInfoYear");
		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		statusText = savedInstanceState.getString("StatusText");
		if(statusText != null)
		{
			setTrackTitle(statusText);
		}
		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent intent = getIntent();
	// The auto-play extra is read only on first creation, so a rotation does not play the track a
	// second time.
	if(intent != null && savedInstanceState == null)
	{
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	autoStartPending = false;

	// A new request is made only when the manager is not already loading or expanding. An
	// expandable playlist is loaded from FILENAME, and its result arrives later as a broadcast.
	// Any other playlist is built at once from the resource arrays.
	if(!Podcast30564_PlaylistManager.isLoadingOrExpanding(this))
	{
		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30564_track_types, R.array.Podcast30564_track_files);
		if(playlistExpandable)
		{
			needRefreshAction = true;
			long maxAgeMillis = 0;
			// The load is given a maximum age of 0 instead of a day when a track info dialog or
			// lookup is being restored.
			if(!this.showingTrackInfo && !showingTrackInfo)
			{
				maxAgeMillis = DateUtils.DAY_IN_MILLIS;	// only load playlist once a day
			}
			loadPlaylist(maxAgeMillis);
		}
		else
		{
			// On first creation both the playlist and audioService are still null, so getPlayOrder
			// falls through to SEQUENTIAL for the new playlist's shuffle mode.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.name = "Podcast30564/podcast_playlist_81";
			Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast30564_track_files, R.array.Podcast30564_track_titles, R.array.Podcast30564_track_descriptions, R.array.Podcast30564_track_types);
			loaded.source = Playlist.PlaylistSource.MANUAL;
			loaded.shuffleMode = getPlayOrder();
			loaded.repeatMode = Playlist.RepeatMode.OFF;
			loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30564_Episode";
			playlist = loaded.build();
			refreshList();
		}
	}
	else
	{
		// While the manager is busy, its broadcast will deliver the playlist. Only the menu flags
		// are recomputed, and only on first creation, because on recreation they come from the
		// bundle.
		if(savedInstanceState == null)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30564_track_types, R.array.Podcast30564_track_files);
			needRefreshAction = playlistExpandable;
		}
		// The menu may not exist yet, so startRefreshProgress may only record
		// startProgressWhenReady for onCreateOptionsMenu to act on.
		if(Podcast30564_PlaylistManager.isExpanding(this))
		{
			startRefreshProgress();
		}
	}

	// While this screen is in front, the hardware volume keys change the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if(display != null)
	{
		// Stores the display's current rotation when the activity is created.
		lastRotation = display.getRotation();
	}
}

@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();
	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
public void onDestroy()
{
	// The lookup is cancelled and its references dropped so a finishing task finds no pending item
	// to show.
	if(infoTask != null)
	{
		infoTask.cancel(true);
		infoTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
}

@Override
public void onItemClick(int position)
{
	// Negative positions, such as RecyclerView's -1 "no position", are ignored.
	if(position < 0)
	{
		return;
	}

	// CLEAR_TOP brings an existing episode screen forward instead of stacking a new one. The
	// playlist is published through the manager's setCurrentPlaylist so the episode screen works
	// on the same instance, and the launch waits on the interstitial ad.
	Intent item = new Intent(this, Podcast30564_Episode.class);
	item.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	item.putExtra("TRACK_INDEX", position);
	Podcast30564_PlaylistManager.setCurrentPlaylist(playlist);
	AdLoader.showInterstitial(this, new ActivityLaunchAction(this, item));
}

/**
 * Builds the long-press menu for one row. Remote items not yet downloaded get download, stream and
 * playback entries chosen by their cache state. Other items get play, pause, stop, rewind and
 * delete entries chosen by the playlist's playback state. The cache-dependent entries need a
 * connected cache service; share is added whenever it is enabled.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position)
{
	if(playlist != null && playlist.isValidIndex(position))
	{
		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(cacheService != null)
		{
			if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri))
			{
				if(downloadOptionsEnabled)
				{
					boolean canDownload = false;
					if(cacheService != null)
					{
						CacheItem.CacheState cacheState = cacheService.getState(item.uri);
						// Download is offered only when the cache state is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also withheld
						// while the item is streaming.
						canDownload = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
					}
					if (canDownload)
					{
						if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				boolean downloading = cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
				if(downloading)
				{
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if(cacheService != null)
				{
					CacheItem.CacheState cacheState = cacheService.getState(item.uri);
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded or playing.
					canStream = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
				}
				if (canStream)
				{
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
				}
				// "playing" here means this row is the current index of the playlist the service
				// holds, whatever the service's actual state.
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if(playing && audioService.isPlaying())
				{
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if(playing && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					// Rewind for the current row needs a position past 0. For other rows it is
					// offered when the cache has saved progress above 0, which playTrack would
					// otherwise resume from.
					if(audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is the service's current item and the playlist
				// state is Playing. Pause is offered while Playing or Preparing, and stop in any
				// state but Stopped.
				if(!playing || playbackState != AudioService.PlaybackState.Playing)
				{
					menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if(playing)
				{
					if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if(playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if(audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				if(item != null && cacheService.isDownloaded(item.uri))
				{
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		if(shareEnabled)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
}

@Override
public boolean onContextItemSelected(MenuItem menuItem)
{
	// The item id holds the row position set in onCreateItemContextMenu; -1 means the entry was
	// not built there, so super handles it. Each group this switch handles returns true, even when
	// its guards let nothing happen.
	int position = menuItem.getItemId();
	if(position != -1)
	{
		int group = menuItem.getGroupId();
		switch(group)
		{
			case 1:	// ringtone
			{
				if(ringtoneEnabled)
				{
					// On Android 6.0 (API 23) and later, changing a system sound needs
					// WRITE_SETTINGS. Without it, the group and row are stored and the user is
					// sent to the settings screen.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:	// notification sound
			{
				if(notificationEnabled)
				{
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:	// alarm sound
			{
				if(alarmEnabled)
				{
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 11:	// download and play
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Live streams cannot be downloaded, and only remote items have anything to
					// fetch.
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						// A fresh request code per tap keeps this play intent separate from those
						// made for other tracks.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, item.title, requestCode);
						if (playIntent != null)
						{
							// When bound, the cache service is called directly. Otherwise it is
							// started with a DOWNLOAD intent that carries the same uri, the
							// auto-play flag and the play intent.
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true, playIntent);
							}
							else
							{
								Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
								download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast30564");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:	// download
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
							download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(download);
						}
						else
						{
							cacheService.download(item.uri, false);
						}
					}
				}
				break;
			}
			case 13:	// cancel download
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:	// stream
				// just let play do it
			case 15:	// play
			{
				// playTrack resumes from any progress the cache service saved for the item.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast30564");
				break;
			}
			case 16:	// pause
			{
				// The current-row check is repeated because the menu may have been built before
				// the service changed tracks; the pause is sent as an intent to the service.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				break;
			}
			case 17:	// stop
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			case 18:	// rewind
			{
				if(audioService != null && playlist != null)
				{
					boolean updated = false;
					// For the row the service is on, playback is moved back to 0 and the saved
					// progress is cleared. For any other row, only the saved progress is cleared,
					// which needs the cache service. The rows are redrawn only when something
					// changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();	// update the status icon
						}
					}
				}
				break;
			}
			case 19:	// delete
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						if(cacheService == null)
						{
							// Without a bound cache service, the delete is sent as an intent,
							// which starts the service to carry it out.
							Intent delete = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
							startService(delete);
						}
						else
						{
							cacheService.deleteCachedFile(item.uri);
						}
					}
				}
				break;
			}
			case 6:	// track info
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						// The item is stored first because onPrepareDialog for the progress dialog
						// reads pendingItem to start the lookup.
						pendingItem = item;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				break;
			}
			case 4:	// share
			{
				Intent shareIntent = null;
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if(item != null)
						{
							String text = buildShareText(item);
							// If no share text could be built, the text falls back to "listening
							// to" the app name.
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, boardIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
	}
	else
	{
		return super.onContextItemSelected(menuItem);
	}
	return true;
}

@Override
protected Dialog onCreateDialog(int id)
{
	// Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs
	// each time one is shown.
	Dialog dialog;
	switch(id)
	{
		case DIALOG_TRACK_INFO:
		{
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag on OK or cancel stops the dialog from being
							// rebuilt after the next recreation.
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
					})
					.create();
			break;
		}
		case DIALOG_PROGRESS_TRACK_INFO:
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The cancel only acts while a task is running: it stops the task, forgets the
					// item and removes the dialog so it is not restored.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
		{
			dialog = super.onCreateDialog(id);
			break;
		}
	}
	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_list_options_menu, menu);
	// When sharing is enabled, the share action is pinned to the toolbar with its icon; otherwise
	// it is removed from the menu.
	if (shareMenuEnabled) {
		MenuItem share = menu.findItem(R.id.share);
		if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}

	// The refresh item is kept only for expandable playlists. Its reference is stored so the
	// spinner can be started later, and an expansion that began before the menu existed starts its
	// spinner here.
	if (needRefreshAction) {
		refreshItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshProgress();
		}
	} else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// Items this switch leaves unhandled go on to super; that includes the two shuffle items,
	// which change the playlist without setting handled.
	boolean handled = false;
	switch(item.getItemId())
	{
		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			if(playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			if(playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.goto_current_track:
		{
			// Uses the same test as onPrepareOptionsMenu: the service must hold this playlist and
			// the playlist must have a current index, or a toast says there is no current track.
			boolean selected = false;
			int position = -1;
			if(playlist != null && audioService != null)
			{
				selected = playlist.isSamePlaylist(audioService.getPlaylist());
				position = playlist.getCurrentIndex();
			}
			if(selected && position != -1)
			{
				Intent callback = new Intent(this, Podcast30564_Episode.class);
				callback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				callback.putExtra("TRACK_INDEX", position);
				Podcast30564_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(callback);
				handled = true;
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}
		case R.id.share:
		{
			String text = "";
			// While the service is active, the text is its now-playing title, unless that is the
			// no_track placeholder, followed by the current item's uri. Otherwise it is built from
			// this playlist's current item.
			boolean is_playing = audioService != null && audioService.isActive();
			if(is_playing)
			{
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null)
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else
			{
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildShareText(playlist.getCurrentItem());
				}
			}
			if(text.length() == 0)
			{
				text = getString(R.string.listening_to, AppUtils.getAppName(this, boardIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.preferences:
		{
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// The scroll position and playback state are saved before the playlist is rebuilt by
			// the expand request.
			savePlaybackState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast30564");
			handled = true;
			break;
		}
	}
	return handled || super.onOptionsItemSelected(item);
}

@Override
public void onPause()
{
	super.onPause();
	// The first fully visible row is stored so restoreScrollPosition can return to it.
	savePlaybackState();
	retainingConfig = false;
}

@Override
protected void onPrepareDialog(int id, final Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	View view;
	TextView textView;
	switch(id)
	{
		case DIALOG_TRACK_INFO:
		{
			// Nothing is filled unless the info dialog is meant to be showing and its view exists.
			if(!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(textView != null)
			{
				if(trackTitle != null && trackTitle.length() > 0)
				{
					textView.setText(trackTitle);
				}
				else
				{
					// A track without a title shows the track_has_no_title text instead of a blank
					// line.
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			// For artist, album, year, shoutcast and description, the heading, divider line and
			// text are shown together when the value is non-empty and set to GONE together
			// otherwise, so no empty section leaves a gap.
			view = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackArtist != null && trackArtist.length() > 0)
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackAlbum != null && trackAlbum.length() > 0)
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackYear != null && trackYear.length() > 0)
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackDescription != null && trackDescription.length() > 0)
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out the text.
						// trackInfoScrollY is the offset restored from the bundle, or 0 after a
						// new lookup.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DIALOG_PROGRESS_TRACK_INFO:
		{
			// Starts the lookup for pendingItem. A live stream's page is downloaded unless its uri
			// was recorded as bad, in which case an empty result is shown at once. Any other item
			// has its tags read by a TrackInfoTask, from an asset file or from the remote uri.
			final AudioItem item = pendingItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						pendingItem = item;
						Downloader.DownloadListener callback = new ItemDownloadListener(this, item);
						Downloader downloader = new Downloader(callback);
						infoTask = downloader;
						downloader.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year)
						{
							// The listener clears the task state straight away and then posts the
							// dialog swap to the handler, so the dialogs are changed on the main
							// thread.
							infoTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										// The tag title is used when it is non-empty, otherwise
										// the item's title. The description comes from the item,
										// and the shoutcast section is cleared because it applies
										// only to live streams.
										trackTitle = title != null && title.length() > 0 ? title : item.title;
										trackArtist = artist;
										trackAlbum = album;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String assetPath = item.uri;
							// A non-empty playlist folder is put in front of the asset path. For
							// example, folder "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if(folderName != null && !"".equals(folderName))
							{
								assetPath = folderName + "/" + assetPath;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the dialog still appears, filled from
							// the item alone.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										fillTrackInfo(item, DownloadResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore that saved none, the progress
				// dialog is simply closed.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// The go-to-current-track item is visible only when the service holds this playlist and the
	// playlist has a current index.
	MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
	if(gotoItem != null)
	{
		boolean selected = false;
		int position = -1;
		boolean enabled = false;
		if(playlist != null && audioService != null)
		{
			selected = playlist.isSamePlaylist(audioService.getPlaylist());
			position = playlist.getCurrentIndex();
		}
		if(selected && position != -1)
		{
			enabled = true;
		}
		gotoItem.setVisible(enabled);
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
{
	switch(requestCode)
	{
		// The request codes are the ringtone groups that setRingtoneWithPermission passes to
		// requestPermissions: 1 ringtone, 2 notification and 3 alarm. pendingTrack still holds the
		// row, and it is cleared below whatever the outcome.
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	pendingGroup = -1;
	pendingTrack = -1;
}

@Override
protected void onRestart()
{
	super.onRestart();
	// Only expandable playlists are refreshed on restart. The manager's status picks the action:
	// EXPANDED triggers a new expansion, SAVED reloads the saved file, and other states do
	// nothing.
	if(playlistExpandable)
	{
		AdLoader.onActivityRestart();
		PlaylistStatus status = Podcast30564_PlaylistManager.readStatus(this);
		if(status == PlaylistStatus.EXPANDED)
		{
			refreshPlaylist();
		}
		else if(status == PlaylistStatus.SAVED)
		{
			long maxAgeMillis = DateUtils.DAY_IN_MILLIS;	// only load playlist once a day
			loadPlaylist(maxAgeMillis);
		}
	}
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onResume()
{
	super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingConfig = true;

	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	// The keys written here must match those onCreate reads.
	if(pendingItem != null)
	{
		outState.putParcelable("GettingTrackInfo", pendingItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The dialog's scroll is captured only while it is showing; otherwise no offset is stored and
	// onCreate falls back to 0.
	if(showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if(scrollView != null) {
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", trackTitle);
	outState.putString("TrackInfoAlbum", trackAlbum);
	outState.putString("TrackInfoArtist", trackArtist);
	outState.putString("TrackInfoYear", trackYear);
	outState.putString("TrackInfoShoutcast", trackShoutcast);
	outState.putString("TrackInfoDescription", trackDescription);
	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

@Override
public void onStart()
{
	super.onStart();
	// The default play mode is read again on every start, so a change in the preferences screen
	// takes effect on return.
	playerType = PodcastPreferences.getDefaultPlayMode(this);

	if(!audioBound && !audioBindRequested)
	{
		audioBindRequested = true;
		// The audio service is bound with player type 2, and BIND_AUTO_CREATE creates it if
		// needed.
		Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
		service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		bindService(service, audioConnection, BIND_AUTO_CREATE);
	}
	if(!cacheBound && !cacheBindRequested)
	{
		cacheBindRequested = true;
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
		startService(service);
		bindService(service, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
	}
	else
	{
		// When already bound, the cache file is reloaded here, since onServiceConnected will not
		// run again.
		if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
		}
	}
	// Each receiver is registered only when its field is null, and onStop nulls the field after
	// unregistering, so each start registers it exactly once.
	if(cacheReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new AudioCacheServiceReceiver();
		if(cacheReceiver != null)
		{
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
	}
	if(audioReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver();
		if(audioReceiver != null)
		{
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
	}
	if(ringtoneReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if(ringtoneReceiver != null)
		{
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
	}
	if(playlistReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if(playlistReceiver != null)
		{
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
}

@Override
public void onStop()
{
	super.onStop();

	// The playlist is saved unless the manager is already saving or expanding, which would write
	// the same file.
	if (playlistExpandable && !Podcast30564_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}
	if(cacheTask != null)
	{
		cacheTask.cancel(true);
		cacheTask = null;
	}

	// Unbinding is also valid while a bind is still pending, which is why the requested flag is
	// checked too.
	if(audioBound || audioBindRequested)
	{
		unbindService(audioConnection);
		audioBound = false;
		audioBindRequested = false;
	}
	// The adapter's status source is removed before the cache service is unbound, so rows stop
	// reading from it.
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	if (adapter != null) {
		adapter.setCacheStatusSource(null);
	}

	// The cache save is requested while cacheService still holds the bound instance, before the
	// field is cleared below.
	AudioCacheService.requestSaveCache(this, cacheService);
	if(cacheBound || cacheBindRequested)
	{
		unbindService(cacheConnection);
		cacheBound = false;
		cacheBindRequested = false;
		cacheService = null;
	}

	if(cacheReceiver != null)
	{
		broadcastManager.unregisterReceiver(cacheReceiver);
		cacheReceiver = null;
	}
	if(audioReceiver != null)
	{
		broadcastManager.unregisterReceiver(audioReceiver);
		audioReceiver = null;
	}
	if(ringtoneReceiver != null)
	{
		broadcastManager.unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
	}
	if(playlistReceiver != null)
	{
		broadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}
	// The views are looked up again on next use; seekBar going null also stops progressUpdater's
	// polling.
	titleView = null;
	seekBar = null;
	stopRefreshProgress();
}

@Override
protected void onToolbarSwatchReady(int swatch, int textColor) {
	// A swatch of -1 is ignored and the previous value kept.
	if(swatch != -1)
	{
		toolbarSwatch = swatch;
	}
}

@Override
protected void onUserLeaveHint()
{
}

/**
 * The group and row are stored before the dialog is shown. OK opens the system write-settings page
 * for this package, and its result returns through onActivityResult. Cancel, the negative button
 * and dismissing the dialog all clear the pending request.
 */
private void requestWriteSettings(final int group, final int position) {
	pendingGroup = group;
	pendingTrack = position;

	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingGroup = -1;
					pendingTrack = -1;
					break;
			}
		}
	}, new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingGroup = -1;
			pendingTrack = -1;
		}
	});
}

private void setRingtoneWithPermission(final int group, final int position)
{
	pendingGroup = group;
	pendingTrack = position;
	// Writing the sound file needs storage permission. If the user has refused before, a rationale
	// dialog comes first; otherwise the system is asked directly. The group is the request code,
	// so onRequestPermissionsResult can map the reply back to a sound type.
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)	// then we don't have permission
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))	// then user was previously asked and said no
		{
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The request uses the pendingGroup field as it stands when the button
							// is clicked.
							ActivityCompat.requestPermissions(Podcast30564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingGroup = -1;
							pendingTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGroup = -1;
					pendingTrack = -1;
				}
			});
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
		}
	}
	else
	{
		// With permission held, group 1 maps to ringtone, 2 to notification and 3 to alarm. Any
		// other group sets nothing, but the pending request is still cleared.
		switch(group)
		{
			case 1:
			{
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingGroup = -1;
		pendingTrack = -1;
	}
}

private void setRingtone(int position, int type)
{
	// Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	// and a phone radio for ringtones. Each failure shows its own toast; success hands the item,
	// folder and type to SetRingtoneService.
	if(isExternalStorageMounted())
	{
		if(playlist != null)
		{
			AudioItem item = null;
			if(playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent service = new Intent(this, SetRingtoneService.class);
				service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
				service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				service.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
				startService(service);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
	}
	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
}

private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
}

private boolean isPlayingThisPlaylist()
{
	boolean selected = false;
	if(audioService != null && playlist != null)
	{
		selected = playlist.isSamePlaylist(audioService.getPlaylist());
	}
	return selected;
}

private boolean canWriteSettings()
{
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	} else {
		return true;
	}
}

private boolean hasTelephony() {
	// A missing telephony manager counts as having telephony; PHONE_TYPE_NONE marks a device with
	// no phone radio.
	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isExternalStorageMounted() {
	String storageState = Environment.getExternalStorageState();
	return Environment.MEDIA_MOUNTED.equals(storageState);
}

private static String getEventName() {
	// Evaluates to "podcast_event".
	return "Podcast".toLowerCase() + "_event";
}

private void loadPlaylist(long maxAgeMillis)
{
	// The result comes back as a broadcast: PLAYLIST_LOADED adopts the playlist, and
	// PLAYLIST_NOT_LOADED falls back to refreshPlaylist.
	Intent saveService = new Intent("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.action.LOAD"
		, null, this, Podcast30564_PlaylistManager.class);
	saveService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", FILENAME);
	saveService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(saveService);
}

private String ringtoneTypeName(int type) {
	switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three RingtoneManager types used here have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
	}
}

private void refreshPlaylist()
{
	Intent expandService = new Intent("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.action.EXPAND"
			, null, getApplicationContext(), Podcast30564_PlaylistManager.class);
	// The published playlist has the same name and settings as the one onCreate builds, but no
	// tracks are added to it.
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.name = "Podcast30564/podcast_playlist_81";
	expander.source = Playlist.PlaylistSource.MANUAL;
	expander.shuffleMode = getPlayOrder();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30564_Episode";
	Podcast30564_PlaylistManager.setCurrentPlaylist(expander.build());
	// The expand request carries the resource array ids and asks the manager to save to FILENAME
	// afterwards. Its PLAYLIST_EXPANDED broadcast is what stops the refresh spinner.
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30564_track_files);
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30564_track_titles);
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30564_track_descriptions);
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30564_track_types);
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", FILENAME);
	expandService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandService);
	startRefreshProgress();
}

private void refreshList()
{
	if(recyclerView == null) {
		return;
	}
	// The first call creates the adapter, with a cacheService that may still be null; later calls
	// swap in the new playlist and reattach the cache source once it is connected.
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30564));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
			if (cacheService != null) {
				adapter.setCacheStatusSource(cacheService);
			}
		}
	}
	restoreScrollPosition();
	// This applies the same auto-play rule as the audio connection, but only once the service is
	// connected; until then the pending request waits for onServiceConnected.
	if(playlist != null && audioService != null)
	{
		if(autoPlayTrack >= 0)
		{
			boolean selected = playlist.isSamePlaylist(audioService.getPlaylist());
			// The && binds tighter, so this reads stopped OR (paused AND another playlist).
			if(audioService.isStopped() || audioService.isPaused() && !selected)
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else
		{
			// Returning early leaves autoStartPending unchanged for a later call.
			if(!autoStartPending)
			{
				return;
			}
			boolean selected = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !selected)
			{
				playTrack(0);
			}
		}
		autoStartPending = false;
	}
}

@Override
public void onClick(final View v)
{
	if(v == null)
	{
		return;
	}
	final int id = v.getId();
	if(id == R.id.play)
	{
		if(audioService != null)
		{
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist. With no service connected the tap does nothing.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			startService(service);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast30564");
			return;
		}
	}
	else if(id == R.id.pause)
	{
		if(audioService != null)
		{
			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
			return;
		}
	}
	else if(id == R.id.stop)
	{
		if(audioService != null)
		{
			Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(service);
			return;
		}
	}
	else if(id == R.id.prev)
	{
		// When the service holds this playlist, the previous or next action goes to the service.
		// Otherwise only the local current index moves, and the rows are redrawn to show it.
		if(isPlayingThisPlaylist())
		{
			Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(service);
		}
		else
		{
			if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		return;
	}
	else if(id == R.id.next)
	{
		if(isPlayingThisPlaylist())
		{
			Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(service);
		}
		else
		{
			if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		return;
	}
	else if(id == R.id.indicator_shuffle)
	{
		String msg;
		// The new mode is the opposite of getPlayOrder and is set on the playlist. The toast names
		// the new state, and it is shown even when there is no playlist to change.
		if(getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
		{
			msg = getString(R.string.audio_shuffle_is_on);
			if(playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		}
		else
		{
			msg = getString(R.string.audio_shuffle_is_off);
			if(playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		toast.setText(msg);
		toast.show();
		return;
	}
	else if(id == R.id.indicator_repeat)
	{
		// Each tap cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist
		// or mode counts as OFF.
		Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		return;
	}
}

/**
 * Prefers the playlist's mode, then the service's, then SEQUENTIAL.
 */
private Playlist.ShuffleMode getPlayOrder() {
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
 * The mode is pushed to the service and the playlist and stored by name under "REPEAT_MODE".
 * commit writes synchronously. Only a non-empty message is toasted, so the menu paths, which pass
 * null, change the mode silently.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String msg)
{
	if(audioService != null)
	{
		audioService.setRepeatMode(mode);
	}
	if (playlist != null) {
		playlist.repeatMode = mode;
	}
	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
	if(prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}
	if (msg != null) {
		if(msg != null && msg.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
}

private void savePlaylist()
{
	// The request carries only the file name; the playlist itself goes to the manager through
	// setCurrentPlaylist.
	Intent saveService = new Intent("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.action.SAVE"
		, null, this, Podcast30564_PlaylistManager.class);
	saveService.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", FILENAME);
	Podcast30564_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveService);
}

private void restoreScrollPosition()
{
	int index = 0;
	// Reads the row stored by savePlaybackState from this activity's own preferences, defaulting
	// to the top row 0.
	SharedPreferences pref = getPreferences(MODE_PRIVATE);
	if (pref != null) {
		index = pref.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}
}

private void savePlaybackState() {
	if (layoutManager != null) {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
		// is stored as 0. The playback state name and current index are added only when a playlist
		// exists.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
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

private void setTrackTitle(String text) {
	// statusText is kept so onSaveInstanceState can restore the title; the view is looked up
	// lazily because onStop and playTrack clear the field.
	statusText = text;
	if (titleView == null) {
		titleView = (TextView) findViewById(R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(text);
	}
}

private void setCurrentTime(String text) {
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}

/**
 * Sets the playlist index and then reads the item through the adapter, so nothing plays without an
 * adapter or a connected service. Saved progress from the cache service goes out as SEEK_TO when
 * it is 0 or more. The service is bound again if the connection is not up.
 */
private void playTrack(int track) {
	if (playlist != null) {
		playlist.setCurrentIndex(track);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem item = null;
	if (adapter != null) {
		item = adapter.getItem(track);
	}
	if (item != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
		if (cacheService != null) {
			int position = cacheService.getProgress(item.uri);
			if (position >= 0) {
				service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
			}
		}
		startService(service);
		titleView = null;
		if (!audioBound) {
			audioBindRequested = true;
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}
	}
}

private boolean isNewHtml(String uri) {
	// Returns false for a null uri or one equal to lastBadHtml, so neither is downloaded again.
	return uri != null && !uri.equals(lastBadHtml);
}

private boolean cacheFileExists(String filename) {
	return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
}

// brings the given playlist in line with the one the audio service currently holds
private void syncWithService(Playlist playlist) {
	// If the service holds the same playlist under a different instance, its current index is
	// carried over. When that index does not point at the service's current item, the item is
	// found by identity and then by uri. A different playlist in the service leaves everything
	// untouched and returns before the hand-over. Otherwise the service's playback state is copied
	// and the playlist is handed to the service.
	if (audioService != null && playlist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			if (!servicePlaylist.matches(this.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = playlist.indexOf(item);
						if (index == -1) {
							index = playlist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
	}
}

/**
 * Non-null while a lookup is pending; it is saved under "GettingTrackInfo" so a recreated activity
 * can restart the lookup.
 */
AudioItem pendingItem;
/**
 * Ends a live-stream lookup, and serves the bad-uri case directly: it clears the task state and
 * posts the swap from the progress dialog to the filled info dialog.
 */
void showTrackInfo(final AudioItem item, final DownloadResult result) {
	infoTask = null;
	pendingItem = null;
	if(handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS_TRACK_INFO);
				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}
}

private void fillTrackInfo(AudioItem item, DownloadResult result) {
	// Only a real download result adds the stream block. For example, an item titled "Station"
	// with song "Song A" gets a title of "Station", a blank line and "Song A". The block lists
	// online or offline status, current and unique listeners, peak, maximum and bitrate, one per
	// line.
	if(result != null && result != DownloadResult.empty())
	{
		String newline = System.getProperty("line.separator");
		if(result.getSongTitle().length() > 0)
		{
			trackTitle = item.title + newline + newline + result.getSongTitle();
		}
		else
		{
			trackTitle = item.title;
		}
		// A non-zero status counts as online.
		int statusResource = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
		StringBuilder builder = new StringBuilder(getString(statusResource)).append(newline)
				.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
				.append(getString(R.string.metadata_bitrate, result.bitrate));
		trackShoutcast = builder.toString();
	}
	else
	{
		trackTitle = item.title;
		trackShoutcast = "";
	}
	// Stream lookups have no tag data, so artist, album and year are cleared and their sections
	// hidden.
	trackArtist = "";
	trackAlbum = "";
	trackYear = "";
	trackDescription = item.description;
}

/**
 * Updates the screen from audio service broadcasts: state changes redraw the rows, position
 * changes move the seek bar and time label, and errors replace the title text.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	// Broadcasts are ignored unless the service holds this playlist, so playback of another
	// screen's playlist does not change these rows.
	if(!isPlayingThisPlaylist())
	{
		return;
	}
	if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action))
	{
		intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
		intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action))
	{
		if(seekBar != null)
		{
			int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
			seekBar.setProgress(pos);
			setCurrentTime(TimeFormatter.formatMillis(pos));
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
		String errMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
		if(errMsg != null)
		{
			setTrackTitle(errMsg);
		}
	}
}

}


/**
 * Reacts to cache service broadcasts: status changes redraw the rows, a deletion shows a toast
 * only for a uri in this playlist, and error messages with text are toasted.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();	// update the status icon
			}
		} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String networkUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			if (networkUri != null && networkUri.length() > 0) {
				if (playlist != null) {
					playlist.indexOfUri(networkUri);
				}
			}
		} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
			String networkUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
			if(networkUri != null && networkUri.length() > 0 && playlist != null && playlist.indexOfUri(networkUri) != -1)
			{
				Toast.makeText(Podcast30564.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
		} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
			// A reload of either cache file restarts the refresh task and redraws the rows so the
			// icons match the loaded records.
			if(filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
				if(cacheTask != null)
				{
					cacheTask.cancel(true);
				}
				cacheTask = new CacheRefreshTask();
				if(cacheTask != null)
				{
					cacheTask.execute();
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
			if(errorMsg != null && errorMsg.length() > 0) {
				Toast.makeText(Podcast30564.this, errorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}


/**
 * Receives the ringtone service's success and error broadcasts; neither one changes the screen.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	if(!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action))
	{
		"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
	}
}

}

/**
 * If the refresh menu item exists, its action view is expanded now. Otherwise
 * startProgressWhenReady is set, so onCreateOptionsMenu can start the spinner once the item
 * exists.
 */
private void startRefreshProgress() {
	boolean start = false;
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	} else {
		start = true;
	}
	startProgressWhenReady = start;
}

private void stopRefreshProgress() {
	// Collapses the spinner if it is showing and clears any deferred start.
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	}
	startProgressWhenReady = false;
}

/**
 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, sync it with
 * the service and rebuild the rows; only LOADED saves it back, since the expand request already
 * asked for a save. NOT_LOADED starts an expansion, and EXPANDED or an ERROR_EXPANDING status
 * stops the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	boolean selected = false;
	if("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	{
		// The check is made before the field is replaced: the service takes the new playlist only
		// if it holds none or held the one being replaced.
		selected = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		// The shuffle order is read before the replacement, so it carries over from the previous
		// playlist, while repeat is reset to OFF.
		Playlist.ShuffleMode shuffleMode = getPlayOrder();
		Playlist selectedPlaylistFromSuspended = Podcast30564_PlaylistManager.getCurrentPlaylist();
		if (selectedPlaylistFromSuspended != null) {
			playlist = selectedPlaylistFromSuspended;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			syncWithService(playlist);
			refreshList();
			savePlaylist();
			if (selected) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			supportInvalidateOptionsMenu();
		}
	}
	else if("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	{
		refreshPlaylist();
	}
	else if("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	{
		selected = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = getPlayOrder();
		Playlist selectedPlaylistFromSuspended = Podcast30564_PlaylistManager.getCurrentPlaylist();
		if (selectedPlaylistFromSuspended != null) {
			playlist = selectedPlaylistFromSuspended;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			syncWithService(playlist);
			refreshList();
			if (selected) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			supportInvalidateOptionsMenu();
		}
		stopRefreshProgress();
	}
	else if("com.mivorio.dev5592.app130677.Podcast30564.PlaylistManager.broadcast.ERROR".equals(action))
	{
		String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
		if(status != null) {
			// valueOf throws IllegalArgumentException for a status name that is not a
			// PlaylistStatus constant.
			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			switch(playlistStatus)
			{
				case ERROR_EXPANDING:
				{
					stopRefreshProgress();
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
}

}

/**
 * Reconciles the cache record of every playlist item with the files on disk and with what the
 * service is playing. It works on the playlist and services captured when the task is created.
 * Both loops check isCancelled on each item, so the cancel in onStop ends them early. The result
 * is a Boolean telling onPostExecute whether rows need redrawing.
 */
final class CacheRefreshTask extends AsyncTask<Object, AudioService.PlaybackState, Object>
{
	/**
	 * These fields are captured when the task is created, which is why each connection callback
	 * and cache LOAD starts a new task instead of reusing one.
	 */
	private final Playlist playlist = Podcast30564.this.playlist;
	private final AudioCacheService cacheService = Podcast30564.this.cacheService;
	private final AudioService audioService = Podcast30564.this.audioService;

	/**
	 * Uses the captured cache service to resolve the file path; the outer method of the same name
	 * reads the activity's field instead.
	 */
	private boolean cacheFileExists(String filename) {
		return filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		boolean modified = false;
		if(playlist != null && cacheService != null)
		{
			// Storage and download availability are read once per run and applied to every item.
			boolean storageEnabled = StorageUtils.isExternalStorageAvailable();
			boolean downloadEnabled = StorageUtils.isDownloadAllowed();
			if(audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is on another playlist, the empty item makes no row count as
				// current.
				AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				for(int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = playlist.getItem(i);
					if(item != null)
					{
						String networkUri = item.uri;

						boolean isCurrent = item.isSameAs(currentItem);
						if(cacheService.isTracked(networkUri)) {
							CacheItem cache = cacheService.getItem(networkUri);
							// A pinned record whose file is gone, or whose storage is unavailable,
							// is unpinned. A DOWNLOADED record that is not pinned gets pinned when
							// its file exists and reset to NONE when it does not.
							if(cache.pinned) {
								if(!(storageEnabled && cacheFileExists(cache.fileName))) {
									cacheService.setPinned(networkUri, false);
									modified = true;
								}
							} else if(cache.state == CacheItem.CacheState.DOWNLOADED) {
								if(storageEnabled && cacheFileExists(cache.fileName)) {
									cacheService.setPinned(networkUri, true);
								} else {
									cacheService.setState(networkUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState state = cache.state;
							// Queued items resume downloading when downloads are allowed, but only
							// remote non-live ones. A PLAYING or STREAMING record on any row other
							// than the service's current item is set to STOPPED.
							if(downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if(item.isRemote() && !item.type.isLiveStream()) {
									cacheService.download(item.uri, false);
								}
							} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
								cacheService.setState(networkUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The current row's record mirrors the service: playing becomes STREAMING
						// or PLAYING, paused becomes PAUSED, and any other state leaves the record
						// unchanged.
						if(isPlaying && isCurrent) {
							CacheItem.CacheState cacheState;
							if(audioService.isPlaying()) {
								cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if(audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
								continue; // nothing to update
							}
							cacheService.setState(networkUri, cacheState);
							modified = true;
						}
					}
				}
			}
			else
			{
				// Without an audio service, only the pinned and downloaded records are reconciled
				// with the files on disk.
				int count = playlist.size();
				for(int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = playlist.getItem(i);
					if(item != null)
					{
						String networkUri = item.uri;
						if(cacheService.isTracked(networkUri))
						{
							CacheItem cache = cacheService.getItem(networkUri);
							if(cache.pinned) {
								if(storageEnabled && cacheFileExists(cache.fileName)) {
									continue;
								}
								cacheService.setPinned(networkUri, false);
							} else {
								if(cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(storageEnabled && cacheFileExists(cache.fileName)) {
									cacheService.setPinned(networkUri, true);
								} else {
									cacheService.setState(networkUri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}
		}
		return modified;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// The result is the Boolean from doInBackground; the rows are redrawn only when something
		// changed and the task was not cancelled.
		boolean modified = (Boolean)result;
		if(!isCancelled() && modified && recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();	// update the status icon
			}
		}
	}

	@Override
	protected void onCancelled()
	{
	}
}
}
