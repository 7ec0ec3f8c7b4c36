/*
 * Shows a podcast's episode list and connects it to a playback service, a download cache service
 * and a playlist manager service. onCreate either builds the playlist straight from four resource
 * arrays or asks the playlist manager to load a saved JSON copy. onStart binds the two services
 * and registers four local broadcast receivers, and onStop undoes all of that. Service connections
 * and manager broadcasts swap in the playlist, merge it with whatever the playback service already
 * holds, and start a background pass that brings cache entries in line with files on disk and with
 * playback. Context menu and toolbar actions become intents or direct calls on those services; the
 * track-info and set-as-sound features each run a multi-step chain of dialogs or permission
 * requests.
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

public class Podcast_1611860160_e840e6cd67 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistListener.ItemClickListener,
			PlaylistListener.ContextMenuListener,
			PlaylistAdapter.AdapterClickListener,
			PlaylistAdapter.AdapterContextListener {

	/**
	 * Static, so the value is shared by every instance of this screen; when false,
	 * onCreateItemContextMenu leaves out the download and download-and-play entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * -1 marks "not resolved yet"; onCreate fills it from AppUtils, and the share actions pass it
	 * to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Keeps the last toolbar swatch colour; a -1 from onToolbarSwatchReady leaves the previous
	 * value in place.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the first of the audio service connection or refreshList that finds an idle
	 * service starts track 0 and then clears the flag; autoPlayTrack takes precedence over it.
	 */
	private boolean refreshPending;
	/**
	 * True when Playlist.isExpandable judges the resource arrays to need the playlist manager; it
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it. It
	 * survives recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved in the bundle so a recreated screen can restore the dialog
	 * contents.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by updateTrackInfo, read by onPrepareDialog, and saved and
	 * restored through the instance bundle. An empty or null value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView, taken from the live view in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private AudioCacheService cacheService;
	/**
	 * cacheBound becomes true in onServiceConnected; cacheConnecting is true from bindService
	 * onward, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * The most recent CacheRefreshTask; startCacheRefresh replaces it on each call, and onStop
	 * cancels the one held here.
	 */
	private CacheRefreshTask loadTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusSource pendingTask;
	/**
	 * The receiver fields are non-null only between onStart and onStop; a null value is how
	 * onStart decides to create and register a receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	/**
	 * serviceStarted is set as soon as a bind is requested and serviceBound once the connection
	 * arrives; onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These three flags gate the set-as-ringtone, notification and alarm context actions; when a
	 * flag is false the matching action does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Request code and track position parked while a permission dialog or the write-settings
	 * screen is open; -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean timeVisible = false;
	private int unsetPosition = -536870913;
	private int unsetProgress = -536870913;
	/**
	 * The refresh menu item, or null when the menu lacks it or has not been built yet; the refresh
	 * animation is applied to this item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was asked for before refreshItem existed;
	 * onCreateOptionsMenu starts the animation once the item is created. It is kept in the saved
	 * bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private boolean retained;
	/**
	 * Last text passed to setTrackTitle, saved so the title line can be restored after recreation.
	 */
	private String statusText;
	/**
	 * titleView, seekBar and currentTimeView are looked up lazily and reset to null in onStop or
	 * playTrack, so the next use finds them again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; dialog show and
	 * remove calls go through it so they run after the current dialog callback has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single reusable toast, so quick repeated shuffle or repeat taps replace its text instead
	 * of stacking new toasts.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Ids for the legacy showDialog API, handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Track to start once both the playlist and the playback service are ready, read from the
	 * launch intent; -1 means none, and it is reset to -1 after its first use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
	 * parcelable so a recreated screen can reload it.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewBadHtml; when a live stream's URI equals it, the metadata download is
	 * skipped and an empty result is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * Static checker shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_SETTINGS_WRITE = 50;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1611860160_e840e6cd67_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 stands for "no swatch colour", so toolbarColor keeps its earlier value in that case.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before anything else because onStart registers all receivers through this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1611860160_e840e6cd67_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is given a fixed size and a vertical LinearLayoutManager; the adapter is
		// attached later by refreshList, once a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean needReload = false;
		// Restores dialog and refresh state only after a recreation; a fresh start keeps the field
		// defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a track-info fetch was in progress when the state was saved;
			// that forces the playlist load below to use a zero max age.
			needReload = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status or error line back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a first creation, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the playlist manager is idle, this screen decides between loading a saved playlist
		// and building one at once; when the manager is busy, its pending result arrives later as
		// a broadcast.
		if (!Podcast_1611860160_e840e6cd67_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611860160_e840e6cd67_track_types,
					R.array.Podcast_1611860160_e840e6cd67_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age passed to the manager: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, in
				// the normal case; 0 when a track-info dialog was showing or being fetched.
				loadPlaylist(!showingTrackInfo && !needReload ? 1000L * 60 * 60 * 24 : 0L);
			} else {
				// Non-expandable case: the playlist is built in place from the files, titles,
				// descriptions and types arrays and shown at once, without involving the playlist
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast_1611860160_e840e6cd67/podcast_playlist_51";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Podcast_1611860160_e840e6cd67_track_files,
						R.array.Podcast_1611860160_e840e6cd67_track_titles,
						R.array.Podcast_1611860160_e840e6cd67_track_descriptions,
						R.array.Podcast_1611860160_e840e6cd67_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				// currentShuffleMode falls back to the service's mode or SEQUENTIAL here, since
				// playlist is still null on a fresh start.
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is worked out here; after recreation the value
			// restored from the bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1611860160_e840e6cd67_track_types,
						R.array.Podcast_1611860160_e840e6cd67_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is expanding, the refresh spinner is started; before the menu
			// exists this only sets startProgressWhenReady.
			if (Podcast_1611860160_e840e6cd67_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is stored in displayRotation; a null display leaves it at -1.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same container once the delayed ad load fires.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any pending track-info fetch and drops the service reference so nothing is left
		// that would update this screen after it is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are written on each pause, so restoreScrollPosition
		// sees fresh values later.
		savePlaybackState();
		retained = false;
	}

	/**
	 * Scrolls to the saved "listIndex" from this activity's private preferences, or to 0 if none
	 * was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1 from the layout
	 * manager), together with the playlist's playback state name and current index. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG :
				// The inflated view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel stops a recreated screen from
								// treating the dialog as still open.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GET_TRACK_INFO_DIALOG :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch, forgets the item and
				// removes the dialog so the next request creates a new one; with no task running,
				// cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG :
				// Without showingTrackInfo set or an inflated view, the dialog is left as it is.
				if (showingTrackInfo && trackInfoView != null) {
					final ScrollView scrollView;
					TextView view;
					View topTextView;
					View bottomTextView;
					TextView content;
					// An empty or missing title is replaced by the "no title" string rather than
					// hidden, so the dialog always has a heading line.
					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each later section (artist, album, year, stream stats, description) follows
					// one rule: heading, divider line and text are shown together when the value
					// is non-empty and all hidden otherwise; a missing child view is skipped.
					topTextView = trackInfoView.findViewById(R.id.artist_heading);
					bottomTextView = trackInfoView.findViewById(R.id.artist_line);
					content = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (topTextView != null) {
							topTextView.setVisibility(View.VISIBLE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoArtist);
							content.setVisibility(View.VISIBLE);
						}
					} else {
						if (topTextView != null) {
							topTextView.setVisibility(View.GONE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					}
					topTextView = trackInfoView.findViewById(R.id.album_heading);
					bottomTextView = trackInfoView.findViewById(R.id.album_line);
					content = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (topTextView != null) {
							topTextView.setVisibility(View.VISIBLE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoAlbum);
							content.setVisibility(View.VISIBLE);
						}
					} else {
						if (topTextView != null) {
							topTextView.setVisibility(View.GONE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					}
					topTextView = trackInfoView.findViewById(R.id.year_heading);
					bottomTextView = trackInfoView.findViewById(R.id.year_line);
					content = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (topTextView != null) {
							topTextView.setVisibility(View.VISIBLE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoYear);
							content.setVisibility(View.VISIBLE);
						}
					} else {
						if (topTextView != null) {
							topTextView.setVisibility(View.GONE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					}
					topTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					bottomTextView = trackInfoView.findViewById(R.id.shoutcast_line);
					content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (topTextView != null) {
							topTextView.setVisibility(View.VISIBLE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoShoutcast);
							content.setVisibility(View.VISIBLE);
						}
					} else {
						if (topTextView != null) {
							topTextView.setVisibility(View.GONE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					}
					topTextView = trackInfoView.findViewById(R.id.description_heading);
					bottomTextView = trackInfoView.findViewById(R.id.description_line);
					content = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (topTextView != null) {
							topTextView.setVisibility(View.VISIBLE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoDescription);
							content.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after the ScrollView has
							// laid out the new description text; run at once it would be clamped
							// to the old content height.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (topTextView != null) {
							topTextView.setVisibility(View.GONE);
						}
						if (bottomTextView != null) {
							bottomTextView.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG : {
				// Picks one of three loaders: a metadata download for live streams, an asset
				// reader for bundled files, and a remote reader for everything else. Each loader
				// reports back to a listener that holds this activity.
				final AudioItem current = trackInfoItem;
				if (current != null) {
					if (current.type.isLiveStream()) {
						// stream metadata is only fetched when the last attempt for this url did not fail
						if (isNewBadHtml(current.uri)) {
							trackInfoItem = current;
							Downloader.DownloadListener listener = new Podcast_1611860160_e840e6cd67TrackInfoDownloadListener(this, current);
							Downloader downloader = new Downloader(listener);
							trackInfoTask = downloader;
							downloader.execute(new String[]{current.uri});
						} else {
							showTrackInfo(current, DownloadResult.empty());
						}
					} else {
						trackInfoItem = current;
						TrackInfoTask.Listener listener = new Podcast_1611860160_e840e6cd67TrackInfoLoadedCallback(this, current);
						// Bundled tracks open through the asset manager, relative to the playlist
						// folder.
						if (current.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String filename = current.uri;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "pod" and uri "ep1.mp3" the path is "pod/ep1.mp3"; a
								// null or empty folder leaves just "ep1.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG);
											updateTrackInfo(current, DownloadResult.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{current.uri});
						}
					}
				} else {
					// A null item means nothing to fetch, so the progress dialog is dismissed on
					// the next main-loop turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}
			default :
		}
	}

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
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a refresh animation that was requested before this menu item existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service is playing this same playlist and
		// the playlist has a current index other than -1.
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (mine && index != -1) {
					enabled = true;
				}
			}
			currentItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result stays true for handled items; the shuffle cases set it to false, so those items
		// are still passed to the superclass. Any intent chosen in a case is started after the
		// switch.
		boolean result = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track :
				if (playlist != null && audioService != null) {
					boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (mine && index != -1) {
						intent = new Intent(this, Podcast_1611860160_e840e6cd67_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast_1611860160_e840e6cd67_PlaylistManager.setCurrentPlaylist(playlist);
						// The break leaves the switch only when a current track exists; otherwise
						// control falls to the toast below.
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh :
				// Positions are saved first so the list can return to the same row once the
				// expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1611860160_e840e6cd67");
				break;
			case R.id.preferences :
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.share : {
				// With the service active, the text is the now-playing line (unless it is the "no
				// track" string) followed by the current item's URI; otherwise the playlist's
				// current item is described; if both give nothing, a generic line naming the app
				// is used.
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			// Only the playlist field changes; the service picks the mode up from the playlist
			// object it holds.
			case R.id.shuffle_mode_on : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				result = false;
				break;
			}
			case R.id.shuffle_mode_off : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				result = false;
				break;
			}
			case R.id.stop :
				if (audioService != null) {
					// Stop goes through startService with the service's own stop action and class,
					// so no new connection is opened.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default :
				result = false;
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Unhandled ids, and handled ones that set result to false, fall through to the
		// superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The serviceStarted guard blocks a second bind before the first connection reports back.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent audio = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
					AudioService.class);
			audio.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(audio, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent cache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cache);
			// BIND_IMPORTANT raises the cache service's priority while this screen is bound to it.
			bindService(cache, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1611860160_e840e6cd67_cache.dat");
		}
		// Each receiver is created and registered only if its field is null; onStop nulls the
		// fields, so each start and stop pair registers exactly once.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding, so this does not
		// overlap a pending write.
		if (playlistExpandable
				&& !Podcast_1611860160_e840e6cd67_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// The adapter is cut off from the cache before the service is unbound, so rows do not
		// query a disconnected service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		// Runs before cacheService is set to null so the save request can still reach the live
		// service.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on next use, since the stopped screen may be recreated
		// with new views.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1611860160_e840e6cd67_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Background pass that keeps cache entries consistent with the files on storage and with the
	 * playback service, and tells onPostExecute whether any row needs redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask {
		public CacheRefreshTask() {
		}

		@Override
		protected final Object doInBackground(Object[] unused) {
			// Reads the field once into a local, so a concurrent reset to null in onStop cannot
			// cause a null dereference partway through the loop.
			final AudioCacheService cacheService = Podcast_1611860160_e840e6cd67.this.cacheService;
			boolean needsRefresh = false;
			if (playlist != null && cacheService != null) {
				int total;
				boolean external = StorageUtils.isExternalStorageAvailable();
				boolean startQueued = StorageUtils.isDownloadAllowed();
				boolean playingMyPlaylist;
				AudioItem current;
				if (audioService != null) {
					playingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing another playlist, an empty item is used, so
					// isSameAs never matches and no row is treated as the playing one.
					current = (playingMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					total = playlist.size();
					// Checking isCancelled on each step lets onStop cut a long loop short.
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingOrStreamingItem = item.isSameAs(current);
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A pinned entry is unpinned when external storage is missing or
								// its file no longer exists.
								if (cacheItem.pinned) {
									if (!external || !isCachedFile(cacheItem.fileName)) {
										cacheService.setPinned(uri, false);
										needsRefresh = true;
									}
								} else {
									// A downloaded but unpinned entry is pinned if its file is
									// present, otherwise reset to NONE; either way the row
									// changes.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (external && isCachedFile(cacheItem.fileName)) {
											cacheService.setPinned(uri, true);
										} else {
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are resumed only when downloads are allowed,
								// and only for remote items that are not live streams.
								if (startQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingMyPlaylist || !isPlayingOrStreamingItem)) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}
							// The playing item's cache state mirrors the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused; in any other state the
							// item is skipped and left unchanged.
							if (playingMyPlaylist && isPlayingOrStreamingItem) {
								AudioCacheService targetService;
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										targetService = cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										targetService = cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									targetService = cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								targetService.setState(uri, state);
								needsRefresh = true;
							}
						}
					}
				} else {
					// Without a playback service only the pin and file checks run;
					// playback-related states are left alone.
					total = playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!external || !isCachedFile(cacheItem.fileName)) {
										cacheService.setPinned(uri, false);
										needsRefresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (external && isCachedFile(cacheItem.fileName)) {
											cacheService.setPinned(uri, true);
										} else {
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// The Boolean is the only result; onPostExecute reads it to decide on a redraw.
			return Boolean.valueOf(needsRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needsRefresh = false;
			if (result != null) {
				needsRefresh = ((Boolean) result).booleanValue();
			}
			if (!isCancelled() && needsRefresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connection the playback service gets this playlist if it has none, or its own equal
	 * playlist is adopted here so both share one object; a service holding a different playlist
	 * keeps it. Then the cache pass and any pending auto-play run.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the custom binder's reference; player type 0x2
			// matches the PLAYER_TYPE extra of 2 used in the intents below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist theirPlaylist = audioService.getPlaylist();
				if (theirPlaylist == null || theirPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0x2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(theirPlaylist)) {
					// Adopting the service's instance makes index and playback state changes from
					// either side visible to both, and the adapter is pointed at the same object.
					playlist = theirPlaylist;
					audioService.playerType = 0x2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(theirPlaylist);
					}
				}
				startCacheRefresh();
				// The service counts as idle when it is stopped, or paused on a different
				// playlist; only then does auto-play take over.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A launch-requested track takes precedence over refreshPending, and both are
				// cleared so neither fires twice.
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					if (serviceIdle) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
			// Rebuilds the menu so "go to current track" visibility reflects the connected
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service selects its files, the adapter starts showing cache status
	 * from it, and a consistency pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast_1611860160_e840e6cd67_cache.dat");
			// If the service already plays this playlist it is marked active again now that cache
			// status can be tracked.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(cacheService);
			}
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the adapter's source stops rows from querying a service that is gone.
			cacheBound = false;
			pendingTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible, producing a blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = (timeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service, then schedules itself again after
	 * 1000 ms while playback continues; it stops rescheduling once the service is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows "0:00"
					// instead of formatting it.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this same playlist, so another
			// screen's playback does not update this list.
			if (!isPlaybackActive()) {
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
					int progress = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.formatMillis(progress));
				}
			} else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change may touch any row, so the whole list is redrawn.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				// Downloaded and already-in-cache broadcasts look up the URI in the playlist but
				// change no view.
				if (filename != null && filename.length() > 0 && playlist != null) {
					playlist.indexOfUri(filename);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && playlist != null) {
					// The deletion toast appears only when the deleted URI belongs to this
					// playlist.
					int index = playlist.indexOfUri(filename);
					if (index != -1) {
						Toast.makeText(Podcast_1611860160_e840e6cd67.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (cacheFilename != null) {
					// These file names must match the ones given to setCurrentFile and
					// loadCacheFileIfNotMarked. Loads of other screens' caches are ignored.
					if (cacheFilename.equals("audio_cache.dat")
							|| cacheFilename.equals("Podcast_1611860160_e840e6cd67_cache.dat")) {
						startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1611860160_e840e6cd67.this, message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Turns playlist manager results into screen updates: new playlists are merged and shown, a
	 * missing one triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before playlist is replaced, so the service's playlist is compared
				// with the old one; a service with no playlist also counts as playing ours.
				boolean playingMyPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist myPlaylist = Podcast_1611860160_e840e6cd67_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					// The new playlist always starts with repeat off and keeps the shuffle mode
					// that was in effect.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist copies the service's current track and playback state into the
					// new playlist before the list is redrawn.
					mergePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved back; the expanded branch below does not save
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (playingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0x2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager could not load a fresh enough saved copy, so the playlist is rebuilt
				// by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingMyPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist myPlaylist = Podcast_1611860160_e840e6cd67_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					if (playingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0x2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name arrives as an enum constant name; only ERROR_EXPANDING has
					// an effect, which is to stop the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
					}
				}
			}
		}
	}

	private static String buildEventName() {
		// Lower-cases "Podcast" and adds a suffix, giving "podcast_event".
		String eventName = "Podcast";
		return eventName.toLowerCase() + "_event";
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// Takes the mode from the playlist first, then from the playback service, and uses
		// SEQUENTIAL when neither exists.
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isItMyPlaylist = (audioService != null && playlist
						.isSamePlaylist(audioService.getPlaylist()));
				// This branch is taken by remote items that are not local files and are not
				// downloaded in the cache.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !cacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						String uri = item.uri;
						boolean addItem = false;
						if (cacheService != null) {
							CacheItem.CacheState cacheState = cacheService
									.getState(uri);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing; download-and-play additionally requires it
							// not to be streaming.
							if (cacheState != CacheItem.CacheState.QUEUED
									&& cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED
									&& cacheState != CacheItem.CacheState.PLAYING) {
								addItem = true;
							}
						}
						if (addItem) {
							if (cacheService
									.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_AUDIO_DOWNLOAD_AND_PLAY, position,
										Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_AUDIO_DOWNLOAD, position, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					boolean addItem = false;
					if (cacheService != null) {
						CacheItem.CacheState cacheState = cacheService.getState(uri);
						// Cancel appears only while a download is running.
						if (cacheState == CacheItem.CacheState.DOWNLOADING) {
							addItem = true;
						}
					}
					if (addItem) {
						menu.add(MENU_AUDIO_CANCEL_DOWNLOAD, position,
								Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.uri;
					addItem = false;
					if (cacheService != null) {
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						CacheItem.CacheState cacheState = cacheService.getState(streamUri);
						if (cacheState != CacheItem.CacheState.STREAMING
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING) {
							addItem = true;
						}
					}
					if (addItem) {
						menu.add(MENU_AUDIO_STREAM, position, Menu.NONE,
								R.string.audio_context_menu_stream);
					}
					// Pause and stop apply only to the service's current track of this same
					// playlist; the service is non-null whenever this is true.
					boolean thisIsMyTrack = (isItMyPlaylist && playlist
							.isCurrentIndex(position));
					if (thisIsMyTrack && audioService.isPlaying()) {
						menu.add(MENU_AUDIO_PAUSE, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (thisIsMyTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_AUDIO_STOP, position, Menu.NONE,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(MENU_AUDIO_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// For any other track, rewind appears if the cache has a saved position
						// above 0 for it.
						int pos = cacheService.getProgress(item.uri);
						if (pos > 0) {
							menu.add(MENU_AUDIO_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean myTrack = (isItMyPlaylist && playlist
							.isCurrentIndex(position));
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only when this row is the current track and the playlist
					// reports Playing.
					if (!myTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_AUDIO_PLAY, position, Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (myTrack) {
						// Pause shows while playing or preparing, and stop in every state except
						// Stopped.
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_AUDIO_PAUSE, position, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_AUDIO_STOP, position, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(MENU_AUDIO_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int pos = cacheService.getProgress(item.uri);
						if (pos > 0) {
							menu.add(MENU_AUDIO_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(MENU_AUDIO_DELETE, position, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share does not depend on the cache service, so it appears even before that service
			// connects.
			if (shareEnabled) {
				menu.add(MENU_AUDIO_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id carries the action; -1 marks an
		// item not built by onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroupId = item.getGroupId();
		Intent intent;
		switch (menuGroupId) {
			// The three set-as actions go through write-settings permission first when it is
			// missing, and otherwise straight to the storage permission step.
			case MENU_AUDIO_SET_AS_RINGTONE :
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, position);
					} else {
						requestSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
			case MENU_AUDIO_SET_AS_NOTIFICATION :
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION, position);
					} else {
						requestSettingsPermission(REQUEST_NOTIFICATION, position);
					}
				}
				break;
			case MENU_AUDIO_SET_AS_ALARM :
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM, position);
					} else {
						requestSettingsPermission(REQUEST_ALARM, position);
					}
				}
				break;
			// Play and stream share one path; playTrack decides from the cache whether playback
			// starts from a file or a stream.
			case MENU_AUDIO_PLAY :
			case MENU_AUDIO_STREAM :
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1611860160_e840e6cd67");
				break;
			case MENU_AUDIO_STOP :
				// Stop and pause act only when the row is the service's current track of this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 0x2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_AUDIO_PAUSE :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 0x2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, playback seeks to 0 and the saved position is cleared; for
			// any other track only the cache's saved position is cleared. The list is redrawn if
			// either happened.
			case MENU_AUDIO_REWIND :
				if (audioService != null && playlist != null) {
					boolean audioCached = false;
					boolean isPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 0x2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						audioCached = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							audioCached = true;
						}
					}
					if (audioCached) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_AUDIO_DELETE :
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null) {
						// Without a bound cache service the request goes as an intent, which
						// starts the service if needed; otherwise it is a direct call.
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev5592.app130677.extra.FROM_URI",
									streamItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(streamItem.uri);
						}
					}
				}
				break;
			case MENU_AUDIO_DOWNLOAD_AND_PLAY :
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null && streamItem.isRemote()
							&& !streamItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from earlier ones
						// with the same target, so earlier requests are not overwritten.
						int requestCode = RequestCodes.next();
						PendingIntent onStart = pendingPlayIntent(this,
								playlist, position, streamItem.title,
								requestCode);
						// The cache service fires onStart once the download completes, which
						// starts playback of this track.
						if (onStart != null) {
							if (cacheService == null) {
								intent = new Intent(
										"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev5592.app130677.extra.FROM_URI",
										streamItem.uri);
								intent.putExtra(
										"com.mivorio.dev5592.app130677.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
										onStart);
								startService(intent);
							} else {
								cacheService.startDownload(streamItem.uri, false, true,
										onStart);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast_1611860160_e840e6cd67");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_AUDIO_DOWNLOAD :
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null && streamItem.isRemote()
							&& !streamItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev5592.app130677.extra.FROM_URI",
									streamItem.uri);
							intent.putExtra(
									"com.mivorio.dev5592.app130677.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							// Plain download: no auto-play intent is attached.
							cacheService.download(streamItem.uri, false);
						}
					}
				}
				break;
			case MENU_AUDIO_CANCEL_DOWNLOAD :
				if (playlist != null && cacheService != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null) {
						cacheService.cancelDownload(streamItem.uri);
					}
				}
				break;
			case MENU_AUDIO_TRACK_INFO :
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null) {
						// The item is stored before showDialog, because onPrepareDialog reads
						// trackInfoItem to start the fetch.
						trackInfoItem = streamItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case MENU_AUDIO_SHARE :
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String sharedText = describeItem(audioItem);
							// describeItem returns the "listening to" format; the length check
							// falls back to a text naming the app.
							if (sharedText.length() == 0) {
								sharedText = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean isCachedFile(String filename) {
		// True only when the service, a non-empty name and an existing file at the path the
		// service reports all line up.
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Aligns the playback service with source: if the service holds a playlist equal to source but
	 * not matching the playlist field, source's current index is set to the track the service is
	 * really on. It then copies the playback state and hands source to the service.
	 */
	private void mergePlaylist(Playlist source) {
		if (audioService != null && source != null) {
			Playlist dest = audioService.getPlaylist();
			if (dest != null) {
				Playlist.ensureInitialized();
				if (!dest.matches(playlist)) {
					if (!dest.isSamePlaylist(source)) {
						return;
					}
					int index = dest.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in source, first by identity
					// and then by URI. For example, if the service is at index 3 but that entry no
					// longer matches its current item, and the item now sits at 5 in source,
					// source moves to 5.
					if (index == -1
							|| !AudioItem.areSame(dest.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = source.indexOf(currentTrack);
							if (index == -1) {
								index = source
										.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that fails returns -1, which isValidIndex rejects, so source's
					// current index stays unchanged.
					if (source.isValidIndex(index)) {
						source.setCurrentIndex(index);
					}
				}
				source.playbackState = audioService.getPlaybackState();
			}
			// Runs even when the service had no playlist, so the service always ends up holding
			// source.
			audioService.setPlaylist(source);
			audioService.playerType = 0x2;
		}
	}

	private static boolean isStorageMounted() {
		// True only when external storage is in the MEDIA_MOUNTED state; read-only mounts count as
		// not mounted.
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		}
		return isMounted;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0x2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// The play intent starts from the playlist's current index, or 0 when there is
					// no playlist.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast_1611860160_e840e6cd67");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves and the list is redrawn.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state in the shared
				// toast.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode state = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) {
						playlist.shuffleMode = state;
					}
				} else {
					Playlist.ShuffleMode state = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) {
						playlist.shuffleMode = state;
					}
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode state = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (state) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored so onSaveInstanceState can restore it, then shown if the view exists.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean isPlaybackActive() {
		// True only when both exist and the service's playlist equals this one.
		boolean active = false;
		if (audioService != null && playlist != null) {
			active = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return active;
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored. The playlist is handed over through the manager's static
		// slot so the episode screen opens on the same object, and the launch runs after any
		// interstitial ad.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast_1611860160_e840e6cd67_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast_1611860160_e840e6cd67_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set even if the service is not available, so the list shows the
			// selection.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		// The track comes from the adapter; without an adapter or service nothing is played.
		if (adapter != null) {
			track = adapter.getItem(index);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0x2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekTo = cacheService
						.getProgress(track.uri);
				// A saved position of 0 or more from the cache is sent as SEEK_TO, so playback
				// resumes where it stopped.
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so the next title update looks the view up again.
			titleView = null;
			// If no connection exists yet, one is made with the same intent; serviceStarted stops
			// onStart from binding a second time.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the four resource arrays and write the
		// result to the JSON file. The playlist set on the manager beforehand carries only name,
		// source, modes and detail screen, with no tracks added here.
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1611860160_e840e6cd67_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.name = "Podcast_1611860160_e840e6cd67/podcast_playlist_51";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67_Episode";
		Podcast_1611860160_e840e6cd67_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1611860160_e840e6cd67_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1611860160_e840e6cd67_track_titles);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1611860160_e840e6cd67_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1611860160_e840e6cd67_track_types);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1611860160_e840e6cd67_playlist.json");
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.SAVE",
				null, this, Podcast_1611860160_e840e6cd67_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1611860160_e840e6cd67_playlist.json");
		// The playlist goes through the manager's static slot before the intent is sent, so the
		// service has it when the save action runs.
		Podcast_1611860160_e840e6cd67_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startCacheRefresh() {
		// Each call replaces loadTask, so onStop cancels only the most recently started pass.
		loadTask = new CacheRefreshTask();
		if (loadTask != null) {
			loadTask.execute(new Void[0]);
		}
	}

	private void refreshList() {
		// The adapter is created on the first call; later calls give it the new playlist and, when
		// bound, the cache service.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast_1611860160_e840e6cd67));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStatusSource(cacheService);
				}
			}
		}
		// The saved scroll position is reapplied after each data change.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Same auto-play rule as the service connection: auto-play runs only on an idle
			// service, and both requests are cleared once checked.
			if (autoPlayTrack >= 0) {
				boolean isItMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isItMyPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean isItMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isItMyPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void startRefreshAnimation() {
		// When the refresh item exists its action view is expanded now; otherwise the flag keeps
		// the request until onCreateOptionsMenu.
		boolean needRefresh = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needRefresh = false;
		}
		startProgressWhenReady = needRefresh;
	}

	private void stopRefreshAnimation() {
		// Clears the pending request even when no menu item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the JSON playlist if it is no older than maxAge milliseconds and
		// answers with a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67.PlaylistManager.action.LOAD",
				null, this, Podcast_1611860160_e840e6cd67_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
				"Podcast_1611860160_e840e6cd67_playlist.json");
		intent.putExtra(
				"com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private boolean hasTelephony() {
		// Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no
		// telephony.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Live streams are refused, and so are ringtones on devices without telephony.
	 */
	private void setAsSound(int position, int type) {
		// Checks run in order: mounted storage, playlist present, valid item. Each failure shows
		// its own toast instead of starting the service.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = soundTypeName(type);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestSettingsPermission(int requestCode, int trackNumber) {
		// The pending request is stored first, because the positive button leaves for the system
		// settings screen and onActivityResult resumes from these fields.
		pendingRequestCode = requestCode;
		pendingTrack = trackNumber;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// The same listener serves both buttons; anything other than positive counts
					// as a refusal and clears the pending request.
					case DialogInterface.BUTTON_POSITIVE :
						Intent settingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri
								.parse("package:com.mivorio.dev5592.app130677");
						settingsIntent.setData(uri);
						startActivityForResult(settingsIntent,
								REQUEST_SETTINGS_WRITE);
						break;
					default :
						pendingRequestCode = -1;
						pendingTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Maps the request code to a ringtone, notification or alarm type and applies it only if
		// the first grant succeeded.
		switch (requestCode) {
			case REQUEST_RINGTONE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		// The pending request is cleared after every result, whether or not permission was
		// granted.
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and cancel share the one listener, which tells them apart by its which argument;
		// dismissing the dialog any other way goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermission(int requestCode, int trackNumber) {
		pendingRequestCode = requestCode;
		pendingTrack = trackNumber;
		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one; otherwise permission is requested directly and the answer arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat
										.requestPermissions(
												Podcast_1611860160_e840e6cd67.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							default :
								pendingRequestCode = -1;
								pendingTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission already held, the sound is set at once and the pending request
			// cleared.
			switch (requestCode) {
				case REQUEST_RINGTONE :
					setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION :
					setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM :
					setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Context menu group ids; onContextItemSelected switches on them, so each value must stay
	 * distinct.
	 */
	private static final int MENU_AUDIO_PLAY = 0xF;
	private static final int MENU_AUDIO_PAUSE = 0x10;
	private static final int MENU_AUDIO_STOP = 0x11;
	private static final int MENU_AUDIO_REWIND = 0x12;
	private static final int MENU_AUDIO_SHARE = 0x4;
	private static final int MENU_AUDIO_STREAM = 0xE;
	private static final int MENU_AUDIO_DOWNLOAD = 0xC;
	private static final int MENU_AUDIO_DOWNLOAD_AND_PLAY = 0xB;
	private static final int MENU_AUDIO_DELETE = 0x13;
	private static final int MENU_AUDIO_CANCEL_DOWNLOAD = 0xD;
	private static final int MENU_AUDIO_SET_AS_RINGTONE = 0x1;
	private static final int MENU_AUDIO_SET_AS_NOTIFICATION = 0x2;
	private static final int MENU_AUDIO_SET_AS_ALARM = 0x3;
	private static final int MENU_AUDIO_TRACK_INFO = 0x6;

	/**
	 * Builds the service's play intent for a track, tagged with the playlist id, the manager's
	 * action prefix and an optional title. A PendingIntent that loads the saved JSON playlist is
	 * attached as well.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title) {
		Intent intent = new Intent(
				"com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast_1611860160_e840e6cd67_PlaylistManager.getActionPrefix();
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1611860160_e840e6cd67_PlaylistManager.createLoadIntent(
				context, "Podcast_1611860160_e840e6cd67_playlist.json");
		// A new request code from RequestCodes keeps this load PendingIntent from replacing an
		// earlier one.
		PendingIntent pending = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pending);
		return intent;
	}

	static PendingIntent pendingPlayIntent(Context context,
			Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		PendingIntent pendingIntent = PendingIntent.getService(context,
				requestCode, intent, 0);
		return pendingIntent;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		// Clears the fetch state at once; the dialog switch itself is posted to the handler, so
		// the call can come from a loader callback.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					updateTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateTrackInfo(AudioItem item, DownloadResult metadata) {
		String shoutcastText;
		// Stream metadata extends the title with the current song after a blank line, for example
		// "Episode 1", a blank line, then "Song"; a null or empty result uses the plain title and
		// empty stats.
		if (metadata != null && metadata != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always set empty here, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String url) {
		// True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
		return url != null && !url.equals(lastBadHtml);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the playlist, stores it under REPEAT_MODE in a
		// shared preferences file, and shows the message only if it is non-empty.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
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

	private String describeItem(AudioItem item) {
		// With a title, builds "title (album, artist, date) uri", leaving out missing parts; for
		// example title "Ep 1" with artist "A" and no album or date gives "Ep 1 (A) uri". Without
		// a title only the URI is used, and the result is wrapped in the "listening to" string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String author = item.artist;
				String releaseDate = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasDate = (releaseDate != null && releaseDate.length() > 0);
				if (hasAlbum || hasAuthor || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasAuthor) {
							title += ", " + author;
						}
						if (hasDate) {
							// The date is parsed from the item's string and shown abbreviated with
							// no time.
							Date date = DateParser.parse(releaseDate);
							title += ", "
									+ DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasAuthor) {
							title += author;
							if (hasDate) {
								Date date = DateParser.parse(releaseDate);
								title += ", "
										+ DateUtils.formatDateTime(
												this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDate) {
								Date date = DateParser.parse(releaseDate);
								title += DateUtils.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private boolean canWriteSettings() {
		// Before Android M apps could write settings freely, so the check applies only from M
		// onward.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private String soundTypeName(int soundType) {
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: "
						+ soundType);
		}
		return getString(resId);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parcelable is written only during a fetch; its presence on restore makes onCreate
		// reload with a zero max age.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, Intent intent) {
		// Returning from the write-settings screen: if the permission is now held and a request is
		// pending, the flow moves on to the storage permission step; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_SETTINGS_WRITE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
