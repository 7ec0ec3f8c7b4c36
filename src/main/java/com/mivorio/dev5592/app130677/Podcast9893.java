/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves the playlist, cancels the cache sync task, unbinds
 * the services and unregisters the receivers. The playlist is either built directly from resource
 * arrays in onCreate or loaded and expanded by Podcast9893_PlaylistManager, which reports back
 * through PlaylistManagerReceiver, after which refreshList hands it to the adapter. In context
 * menu items the group id selects the action and the item id carries the playlist position.
 * Setting a ringtone passes through write-settings and storage permission round trips, and
 * pendingRingtoneType and pendingTrackIndex carry the request across them.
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

/**
 * An activity that presents a list of audio items in a playlist.
 */
public class Podcast9893 extends MivorioActivity
                      implements
                        View.OnClickListener,
                        PlaylistListener.ItemClickListener,
                        PlaylistListener.ContextMenuListener,
                        PlaylistAdapter.AdapterClickListener,
                        PlaylistAdapter.AdapterContextListener
{
// Constants
	private static boolean downloadMenuEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

// Member fields
	// Fallback properties
	int fallbackId = -1;

	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a ringtone request waits on a
	 * permission answer, and -1 when none is pending. The same number serves as the storage
	 * permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position of the item waiting to become a ringtone, or -1. It is set together with
	 * pendingRingtoneType and cleared with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set in onStart from PodcastPreferences.getDefaultPlayMode. The play intents built in this
	 * class put the literal 2 in their player type extra.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by the shuffle and repeat toggles, so a new message replaces the
	 * one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	private int lastPlayedPosition = -536870913;
	private int lastSelectedPosition = -536870913;

	/**
	 * Obtained in onCreate. It registers the receivers in onStart and unregisters them in onStop,
	 * so each receiver only gets broadcasts while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
	 * stop a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy. Most actions are
	 * skipped while it is null.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true on connection. audioServiceStarting becomes true as soon as
	 * bindService is issued, so a second onStart before the connection arrives does not bind
	 * again. onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	/**
	 * The cache service reference, present only while bound. onStop sets it to null after
	 * unbinding, and the context menu then offers only the share entry.
	 */
	private AudioCacheService cacheService;
	/**
	 * Same pattern as the audio service flags: cacheConnecting covers the gap between bindService
	 * and onServiceConnected.
	 */
	private boolean cacheBound = false;
	private boolean cacheConnecting = false;
	/**
	 * The most recently started sync task. onStop cancels it so that a finished run does not touch
	 * an adapter after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusSource cacheSource;

	/**
	 * These three flags gate the ringtone, notification and alarm context actions (groups 1, 2,
	 * 3). When a flag is false, the selection is consumed and nothing happens.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * Controls both the share entry added to each item's context menu and the handling of group 4
	 * selections.
	 */
	private boolean shareEnabled = true;

	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
	 * icon. When false, the item is removed from the menu.
	 */
	private boolean shareMenuVisible = true;

	// Expandable playlist state
	private boolean playlistExpandable;
	/**
	 * The list shown on screen. It is replaced by the service's own instance when both describe
	 * the same list, and by the manager's result when a load or expand finishes.
	 */
	private Playlist playlist;
	/**
	 * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, and only on a fresh
	 * start. It is consumed once by onServiceConnected or refreshList and then reset to -1, and
	 * autoPlayPending (play track 0) is cleared at the same time.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// UI state
	private View trackInfoView;
	/**
	 * Found in onCreate and used by every list redraw. Most uses dereference it without a null
	 * check, so it must be set before the services connect.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Drives scroll save and restore: savePlaybackState reads the first fully visible row and
	 * restoreScrollPosition scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. OK and cancel clear it, and
	 * it survives recreation through saved state.
	 */
	boolean trackInfoShowing;
	/**
	 * The refresh menu item, or null when refreshNeeded is false. showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested while no refresh menu item existed yet, so
	 * onCreateOptionsMenu can start the indicator once the item is created.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable and kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, just before a configuration change
	 * recreates the activity, and reset in onPause.
	 */
	private boolean retainingInstance;
	private TextView trackTitleView;
	/**
	 * Last status or error text shown in the track title view. It is saved so it can be shown
	 * again after recreation.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped by the blinker on every tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * A Handler built with no arguments attaches to the Looper of the constructing thread, which
	 * for an activity field is the main thread. Posting through it moves dialog work from lookup
	 * callbacks onto the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 means no display was available.
	 */
	private int displayRotation = -1;

	// Toolbar properties
	private int toolbarSwatchColor;

	/**
	 * The item whose info is being looked up while the progress dialog (id 3) is showing. It is
	 * parcelled into saved state so the lookup restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo when the lookup ends.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Vertical scroll of the description area in the track info dialog. It is saved in
	 * onSaveInstanceState and reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. fillTrackInfo writes these fields and onPrepareDialog(2)
	 * renders them; an empty or null value hides its section.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Volatile because lookup callbacks may read it from other threads. A live stream whose uri
	 * equals this value skips the network lookup in onPrepareDialog(3) and shows empty metadata
	 * instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntent matching
	 * ignores extras, so callers pass a fresh request code to keep one track's intent from being
	 * confused with another's. Download-and-play hands it to the cache service so playback can
	 * start once the file arrives.
	 */
	static PendingIntent pendingPlayIntent(Context ctx, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Get an intent that will start playback of the requested track in the audio service
		Intent i = buildPlayIntent(ctx, playlist, trackIndex, title);
		// With flags 0, PendingIntent.getService returns an existing PendingIntent that matches
		// the same request code and intent, so the request code is what keeps them separate.
		return PendingIntent.getService(ctx, requestCode, i, 0);
	}

	/**
	 * Builds the PLAY intent the cache service fires later. It carries the track index, player
	 * type 2, the playlist id (only when a playlist exists), the manager's intent prefix and, when
	 * non-empty, the title. A nested PendingIntent lets the audio service reload the saved
	 * playlist JSON itself.
	 */
	private static Intent buildPlayIntent(Context ctx, Playlist playlist, int trackIndex, String title) {
		Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, ctx, AudioService.class);
		i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast9893_PlaylistManager.getIntentPrefix());
		if (title != null && !title.isEmpty())
			i.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
		// Lets the audio service reload its playlist
		Intent loadIntent = Podcast9893_PlaylistManager.createLoadIntent(ctx, "Podcast9893_playlist.json");
		// The nested load intent gets its own request code from RequestCodes.next, for the same
		// matching reason as in pendingPlayIntent.
		i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));
		return i;
	}

	// View.OnClickListener methods
	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(final View v) {
		// Guards against a null view so getId below cannot throw.
		if (v == null)
			return;

		final int id = v.getId();
		// Play hands this playlist to the service and starts at the playlist's current index, or 0
		// when there is no playlist. Nothing happens while the service is unbound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(i);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast9893");
			}
		} else if (id == R.id.pause) {
			// Pause and stop are forwarded to the service as start commands, and only while it is
			// bound.
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// When the service holds this same playlist, the service steps back and plays.
			// Otherwise only the local selection moves and the list is redrawn; no playback
			// starts.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous. MANUAL is passed as the advance reason for a user-driven
			// skip.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL. The new mode
			// is written to the local playlist only; the service is not told here.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			final String msg;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				msg = getString(R.string.audio_shuffle_is_on);
				if (playlist != null)
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			} else {
				msg = getString(R.string.audio_shuffle_is_off);
				if (playlist != null)
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			// The toast is created once and then reused; see the toast field.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(msg);
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or null mode counts as
			// OFF, so the first tap selects ONE_TRACK. setRepeatMode applies the change to the
			// service, playlist and preferences.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	}

	// type: 1 = ringtone, 2 = notification, 3 = alarm (also used as the permission request code)
	private void requestRingtoneSet(final int type, final int trackIndex) {
		// Store request details for later
		pendingRingtoneType = type;
		// The caller has already confirmed write-settings access; this step checks storage access.
		pendingTrackIndex = trackIndex;
		// Without WRITE_EXTERNAL_STORAGE the method asks for it and returns. The answer reaches
		// onRequestPermissionsResult with the type (1, 2 or 3) as request code, and that handler
		// finishes the job from pendingTrackIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, a dialog explains the request first.
			// OK triggers the permission request; the negative button or cancelling clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the pending field as the request code; it equals type unless a
							// later request replaced it while the dialog was open.
							ActivityCompat.requestPermissions(Podcast9893.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// Permission is already held, so the numeric type maps straight to a RingtoneManager type.
		// Unknown values do nothing, and the pending request is cleared either way.
		switch (type)
		{
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the playlist position; -1 marks a menu item that was not created by
		// onCreateItemContextMenu.
		final int playlistPosition = item.getItemId();
		if (playlistPosition == -1) { // the menu itemId is the index in the playlist
			return super.onContextItemSelected(item);
		}

		// The group id selects the action: 1–3 ringtone types, 4 share, 6 track info, and 11–19
		// playback and cache actions. Handled groups return true even when a precondition fails
		// and nothing happens.
		switch (item.getGroupId()) {
			case 1:
				// Write-settings access is checked before storage access. Without it,
				// requestWriteSettings sends the user to system settings and onActivityResult
				// (code 50) resumes the request.
				if (ringtonePermitted) {
					if (canWriteSettings())
						requestRingtoneSet(1, playlistPosition);
					else
						requestWriteSettings(1, playlistPosition);
				}
				return true;

			case 2:
				if (notificationPermitted) {
					if (canWriteSettings())
						requestRingtoneSet(2, playlistPosition);
					else
						requestWriteSettings(2, playlistPosition);
				}
				return true;

			case 3:
				if (alarmPermitted) {
					if (canWriteSettings())
						requestRingtoneSet(3, playlistPosition);
					else
						requestWriteSettings(3, playlistPosition);
				}
				return true;

			case 4:
				// The share text comes from describeItem, with the app name as a fallback for an
				// empty message. No intent is started when the playlist or item is missing.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							String message = describeItem(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				return true;

			case 6:
				// Storing the item and showing dialog 3 is enough here: onPrepareDialog(3) starts
				// the lookup that later replaces it with the info dialog.
				if (playlist != null) {
					// Show the "getting info" dialog
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			case 11: { // download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					// Only remote items that are not live streams can be downloaded; other items
					// fall through silently.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per download keeps each autoplay PendingIntent
						// distinct.
						final int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = pendingPlayIntent(this, playlist, playlistPosition, audioItem.title, requestCode);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise the DOWNLOAD
							// intent starts the service with the same uri, an autoplay flag and
							// the autoplay PendingIntent.
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							else {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast9893");
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
				}

			case 12: { // download only
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Download only: same eligibility as download-and-play, with the autoplay
						// flag false and no PendingIntent.
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
							startService(intent);
						} else
							cacheService.download(audioItem.uri, false);
					}
				}
				return true;
				}

			case 13: { // cancel download
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				return true;
				}

			// Stream and play both go through playTrack, which resumes from any progress stored in
			// the cache service.
			case 14: // stream
			case 15: { // play
				playTrack(playlistPosition);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast9893");
				return true;
				}

			case 16: { // pause
				// Pause applies only when the chosen row is the current track of the playlist the
				// service holds; for any other row it is a no-op.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
				}

			case 17: { // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
				}

			// For the current track, rewind seeks the service to 0 and also resets the stored
			// progress. For other rows, only the stored progress is reset, which needs the cache
			// service. The list is redrawn only when something was reset.
			case 18: { // rewind
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(playlistPosition), 0);
						doRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(playlistPosition), 0);
						doRefresh = true;
					}
					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
				}

			// Delete goes to the bound cache service directly, or to a DELETE intent when unbound.
			// The DELETED broadcast later shows a toast.
			case 19: { // delete
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else
							cacheService.deleteCachedFile(audioItem.uri);
					}
				}
				return true;
				}

			default: // Handle other item selection
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called to create a context menu.
	 *
	 * @param menu       The menu to add to.
	 * @param position       The collection position of the selected item.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// With no playlist or an invalid position, no header and no items are added, not even
		// share.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		final AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service, only the share entry is added below.
		if (cacheService != null) {
			boolean isCurrentTrack = false;
			// First branch: a remote, non-local item that is not yet downloaded gets download,
			// stream and transport entries. Downloaded and local items go to the else branch,
			// which offers play, pause, stop, rewind and delete.
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
				if (downloadMenuEnabled) {
					final String uri = item.uri;
					boolean showDownload = false;
					if (cacheService != null) {
						CacheItem.CacheState entryState = cacheService.getState(uri);
						// Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. For example, STREAMING shows download-only, while NONE shows
						// both download entries.
						showDownload = (entryState != CacheItem.CacheState.QUEUED
							&& entryState != CacheItem.CacheState.DOWNLOADING
							&& entryState != CacheItem.CacheState.DOWNLOADED
							&& entryState != CacheItem.CacheState.PLAYING);
					}
					if (showDownload) {
						if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				final String uri = item.uri;
				boolean isDownloading = false;
				if (cacheService != null) {
					isDownloading = (cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
				}
				// Cancel appears only while DOWNLOADING; a QUEUED item gets no cancel entry.
				if (isDownloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheState entryState = cacheService.getState(item.uri);
					// Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING, so a PAUSED or STOPPED item can be streamed again.
					canStream = (entryState != CacheItem.CacheState.STREAMING
						&& entryState != CacheItem.CacheState.DOWNLOADING
						&& entryState != CacheItem.CacheState.DOWNLOADED
						&& entryState != CacheItem.CacheState.PLAYING);
				}
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					isCurrentTrack = true;
				}
				// For the service's current track, pause needs live playback, stop needs playing
				// or paused, and rewind needs a position above 0.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) { // only on current item
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) { // only if resume position has been stored
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					isCurrentTrack = true;
				}
				// This branch reads the playlist's own playbackState rather than asking the
				// service. Play is hidden only when this row is current and Playing.
				final AudioService.PlaybackState currentState = playlist.playbackState;
				if (!isCurrentTrack || currentState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					// Preparing counts as playing for the pause entry, and every state except
					// Stopped offers stop.
					if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) { // only on current item
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else { // not on current item
					if (cacheService.getProgress(item.uri) > 0) { // only if resume position has been stored
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				// delete only applies to downloaded files
				if (item != null && cacheService.isDownloaded(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added last whatever the cache state, so it is the one entry offered without a
		// cache service.
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Reconciles the cache service's per-item state with the playlist and the player off the UI
	 * thread. startCacheSync starts it after either service connects or a cache file loads.
	 * doInBackground returns whether any state changed, and onPostExecute redraws the list only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
		public CacheSyncTask() {
		}

		/**
		 * Perform background processing.
		 *
		 * @param params The array of parameters; will be ignored.
		 *
		 * @return A Boolean indicating whether any item states have changed.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			// Reads the field once so the whole pass works with one reference, even if onStop
			// clears the field meanwhile. The loops also stop early when the task is cancelled.
			final AudioCacheService cacheService = Podcast9893.this.cacheService;
			boolean changed = false; // becomes true if any item states change
			if (playlist != null && cacheService != null) {
				// autoKeep depends on external storage being available and autoDownload on
				// downloads being allowed; both are read once per run.
				final boolean autoKeep = StorageUtils.isExternalStorageAvailable();
				final boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					final boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different playlist, the empty item is compared
					// instead, so no row matches as the playing one.
					final AudioItem trackItem = isPlaylistSame ? audioService.getCurrentItem() : AudioItem.empty();
					final int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isPlaying = item.isSameAs(trackItem);
							if (cacheService.isTracked(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								// Pinned items lose the pin when storage is gone or the cached
								// file is missing. Unpinned DOWNLOADED items get pinned if the
								// file exists, otherwise they drop back to NONE. Example:
								// DOWNLOADED, file deleted → NONE, and changed becomes true.
								if (cacheItem.pinned) {
									if (!autoKeep || !isCachedFileAvailable(cacheService, cacheItem.fileName)) {
										cacheService.setPinned(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoKeep && isCachedFileAvailable(cacheService, cacheItem.fileName))
											cacheService.setPinned(uri, true);
										else
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
								// check for queued items that need to start
								final CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are started when downloads are allowed and the item
								// is remote and not live. PLAYING or STREAMING items that are not
								// the service's current track are marked STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistSame || !isPlaying) {
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing row's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// state as it was.
							if (isPlaylistSame && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the pin reconciliation runs; playback states
					// are left alone.
					final int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (cacheService.isTracked(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!autoKeep || !isCachedFileAvailable(cacheService, cacheItem.fileName)) {
										cacheService.setPinned(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoKeep && isCachedFileAvailable(cacheService, cacheItem.fileName))
											cacheService.setPinned(uri, true);
										else
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		/**
		 * Invoked on the UI thread after the background computation finishes.
		 *
		 * @param result The result of the doInBackground method.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			// The cast relies on doInBackground returning a Boolean on every path.
			final boolean stateChanged = (Boolean) result;
			// If something has changed, refresh the UI
			if (!isCancelled() && stateChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Invoked by the UI thread after the background computation has been
		 * cancelled.
		 */
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Each tick alternates the current time view between visible and invisible. blinkState starts
	 * false, so the first tick hides the view and the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkState)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

	/**
	 * Updates the seek bar and elapsed time from the service.
	 */
	private Runnable progressRunnable = new Runnable() {
			// re-runs every second while the player is playing
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosition = audioService.getPosition();
						// A position of -1 means the service has none to report, so the label
						// falls back to "0:00".
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(seekPosition);
							setTimeCurrentText("0:00");
						}
						// Reposts itself via the seek bar only while playing, so a pause or stop
						// ends the loop. A null seek bar also stops it.
						if (audioService.isPlaying())
							seekBar.postDelayed(Podcast9893.this.progressRunnable, 1000L);
					}
				}
			}
		};

	/**
	 * Receives the AudioService instance through the app's ServiceBinder. On connection it decides
	 * whose playlist wins, then starts a cache sync and any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				audioServiceBound = true;
				// Don't replace the service's playlist if it already has one
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service list that is the same playlist is adopted, so the
					// activity and the service share one instance and its current index. A
					// different non-empty list is left alone in both places. An empty or missing
					// one is replaced by ours.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// Playback state may have changed while unbound, so the cache states are
					// reconciled again.
					startCacheSync();
					// An explicit track wins over a pending autoplay of track 0, and each is
					// cleared once used. Playback starts only when the service is stopped, or paused
					// on another list.
					final boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()));
					// Example: autoPlayTrack 3 with the service stopped plays track 3. The same
					// request while paused on this playlist plays nothing but is still cleared, so
					// it does not fire on a later connection.
					if (autoPlayTrack >= 0) {
						if (serviceIdle)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (serviceIdle)
							playTrack(0);
						autoPlayPending = false;
					}
				}
				// Recomputes the options menu so goto_current_track reflects the newly bound
				// service.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(final ComponentName className) {
				// Only the flag is cleared; the audioService reference stays until onDestroy.
				audioServiceBound = false;
			}
		};

	/**
	 * Receives the AudioCacheService. On connection it points the service at this activity's cache
	 * files, gives the adapter its status source and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// Selects the shared cache file and loads this activity's file unless it is
				// already marked. A LOADED broadcast for either name later triggers another sync.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadCacheFileIfNotMarked("Podcast9893_cache.dat");
				// If the service already holds this playlist, it is marked active again.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setActive(true);
				// The adapter reads download state from the cache service, so rows can show
				// progress once it connects.
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheStatusSource(cacheService);
				}
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(final ComponentName className) {
				// On disconnect the adapter loses its status source; cacheService itself keeps its
				// reference until onStop.
				cacheBound = false;
				cacheSource = null;
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheStatusSource(null);
				}
			}
		};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Superclass setup must run before the views below are looked up.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast9893_activity_title);
		recyclerView = (RecyclerView)(findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when still at its initial -1.
		if (fallbackId == -1)
			fallbackId = AppUtils.getAccentColor(this);

		boolean isShowing = false;
		// Restores dialog and refresh state after recreation. A restored pendingItem means a
		// lookup was in progress, so isShowing becomes true, which forces a fresh playlist load
		// below.
		if (savedInstanceState != null) {
			isShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = isShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				isShowing = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is pushed to the view straight away.
			if (statusText != null)
				setStatusText(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so rotating the screen does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from saved JSON, while a
		// fixed one is built here from the resource arrays and shown at once. When the manager is
		// busy, only flags and the spinner are set, and its broadcast delivers the list.
		if (!Podcast9893_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9893_track_types, R.array.Podcast9893_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of 0 is used when an
				// info dialog is showing or pending.
				final long maxStalenessMilliSecs = isShowing || trackInfoShowing ? 0 : (1L * 24 * 60 * 60 * 1000);
				loadPlaylist(maxStalenessMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast9893/podcast_playlist_93";
				// The arrays are read together, so each file lines up with the title, description
				// and type at the same index.
				expander = expander.addTracks(this, R.array.Podcast9893_track_files, R.array.Podcast9893_track_titles, R.array.Podcast9893_track_descriptions, R.array.Podcast9893_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast9893_Episode";
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The flags are recomputed only on a fresh start; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9893_track_types, R.array.Podcast9893_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the manager is currently expanding, the refresh spinner is shown to match.
			if (Podcast9893_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Enable volume change buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdLoader.loadBanner(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

		{
			// Display rotation is recorded for later use.
			WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = mgr.getDefaultDisplay();
			if (disp != null)
				displayRotation = disp.getRotation();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast9893_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int lightColor, final int darkColor) {
		// -1 means no colour was found, so the previous swatch colour is kept.
		if (lightColor != -1)
			toolbarSwatchColor = lightColor;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Receive the result from a previous call to {@link #startActivityForResult(Intent, int)}.
	 *
	 * @param requestCode The integer request code originally supplied to {@link #startActivityForResult(Intent, int)}
	 * @param resultCode The integer result code returned by the child activity through its {@link #setResult(int)}.
	 * @param data An {@link android.content.Intent} which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			// Code 50 comes from requestWriteSettings. If access is still missing, the pending
			// request is dropped. Otherwise it continues with the storage permission step in
			// requestRingtoneSet.
			if (!canWriteSettings()) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			} else if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
				requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// setShowAsAction is applied before the icon is set, and the item is removed outright when
		// sharing is hidden.
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. If progress was requested before the item
		// existed, the indicator is started now that it does.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the lookup thread; pendingItem is cleared alongside so the
		// lookup is not restarted.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String message = "";

			// With an active service, the message is the now-playing title wrapped in
			// listening_to, then a space and the current uri. The placeholder no_track title is
			// skipped, leaving just the uri.
			if (audioService != null && audioService.isActive()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			return true;
		} else if (itemId == R.id.goto_current_track) {
			// Opens the episode screen for the current track only when the service holds this
			// playlist and an index is set; otherwise a toast explains why. The playlist travels
			// through the manager's static setter, not the intent.
			boolean opened = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if (isSame && pos != -1) {
					Intent i = new Intent(this, Podcast9893_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", pos);
					Podcast9893_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
					opened = true;
				}
			}
			if (!opened)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		} else if (itemId == R.id.preferences) {
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			return true;
		} else if (itemId == R.id.refresh) {
			// Saves scroll and playback state before a refresh, since expansion replaces the
			// playlist.
			savePlaybackState();
			requestExpandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast9893");
			return true;
		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat options return true only with a playlist; otherwise the item falls
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
		} else if (itemId == R.id.stop) {
			// Stop is forwarded only while the service is bound, but the item counts as handled
			// either way.
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, date) uri", where each bracketed part appears only when
	 * non-empty and commas separate the parts present. Example: title "Ep 1", empty artist, album
	 * "A" and a date give "Ep 1 (A, <date>) uri". Without a title only the uri is used, and with
	 * neither the text is empty.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			text = item.title;
			String artist = item.artist;
			final String album = item.album;
			final String dateText = item.date;
			// The brackets are added only when at least one of artist, album or date is non-empty.
			if (!(artist == null || artist.length() == 0)
			 || !(album == null || album.length() == 0)
			 || !(dateText == null || dateText.length() == 0)) { // only if there is at least one property
				boolean appended = false;
				text += " (";
				if (!(artist == null || artist.length() == 0)) {
					appended = true;
					text += artist;
				}
				if (!(album == null || album.length() == 0)) {
					if (appended)
						text += ", ";
					appended = true;
					text += album;
				}
				if (!(dateText == null || dateText.length() == 0)) {
					if (appended)
						text += ", ";
					appended = true;
					// The date string is parsed and then formatted as an abbreviated, locale-aware
					// date.
					final Date date = DateParser.parse(dateText);
					text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				text += ")";
			}
			if (text.length() > 0)
				text += " ";
			text += item.uri;
		} else if (item != null && item.uri != null && item.uri.length() > 0)
			text = item.uri;
		// Whatever text results is wrapped in the listening_to string.
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll and playback state are saved on every pause so restoreScrollPosition can return
		// to the same row.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;

			case 3: // getting track info
				// An indeterminate spinner shown while pendingTask runs. Cancelling it stops the
				// task and removes the managed dialog, so the next showDialog(3) builds it fresh.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Podcast9893.this.removeDialog(3);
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: { // track info
				// Fills the info dialog from the track fields each time it is shown. A section's
				// heading, divider and text are shown for a non-empty value and set to GONE
				// otherwise; an empty title falls back to track_has_no_title.
				if (trackInfoShowing && trackInfoView != null) {
					TextView tv = (TextView)(trackInfoView.findViewById(R.id.title_text));
					if (tv != null) {
						if (trackTitle != null && trackTitle.length() > 0)
							tv.setText(trackTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)(trackInfoView.findViewById(R.id.artist_text));
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)(trackInfoView.findViewById(R.id.album_text));
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)(trackInfoView.findViewById(R.id.year_text));
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)(trackInfoView.findViewById(R.id.description_text));
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
							if (scrollview != null) {
								// The scroll is posted so it runs after the dialog lays out;
								// scrolling earlier would have no content height to scroll within.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: { // getting track info
				// Preparing dialog 3 starts the lookup, including after recreation, when
				// pendingItem was restored from saved state.
				final AudioItem item = pendingItem;
				if (item != null) {
					// For live streams, a uri different from lastBadHtml is fetched with
					// Downloader to read stream metadata; otherwise the dialog goes straight to
					// info without metadata.
					if (item.type.isLiveStream()) { // handle streams
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							final Downloader.DownloadListener callback = new Podcast9893TrackDownloadListener(this, item);
							Downloader task = new Downloader(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoTask.Listener infoCallback = new Podcast9893TrackInfoLoadCallback(this, item);

						// Asset items are opened from the APK. A playlist folder is prefixed, so
						// folder "pods" and uri "a.mp3" open "pods/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoCallback);
							pendingTask = task;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor desc = this.getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { desc });
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							// Other items are looked up remotely by uri.
							RemoteInfoTask task = new RemoteInfoTask(infoCallback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// nothing to look up, so drop the "getting info" dialog
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Podcast9893.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	private boolean isNewBadHtml(final String uri) {
		// A null uri returns false, so such a stream skips the fetch and shows empty metadata.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean hasCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if (isSame && pos != -1) {
					hasCurrentTrack = true;
				}
			}
			item.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Codes 1–3 come from the storage permission requests. Granted means setRingtone runs with
		// the stored index; denied or empty results do nothing. The pending fields are reset for
		// every code, including ones passed to the superclass.
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
			 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
			 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
			 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1; // reset
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart. Status EXPANDED triggers a fresh expansion
		// and SAVED reloads the file with a one-day maximum age; other statuses leave the list as
		// is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast9893_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				requestExpandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1L * 24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set just before the superclass hands over its retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending lookup item is saved so onCreate can show dialog 3 again and restart it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The live scroll position is read only while the info dialog is showing and its scroll
		// view is found. Otherwise no offset is written and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound rather than started here. Binding is skipped when already
		// bound or a bind is in flight.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT, so it outlives the
		// binding. When already bound, it is re-pointed at this activity's cache files.
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast9893_cache.dat");
		}

		// Each receiver is created and registered only if the field is null, which onStop
		// restores, so every start registers exactly one of each.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver=new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, to avoid
		// starting a second write of the same file.
		if (playlistExpandable && !Podcast9893_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the services go away, because it reads both of them.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if bound or if a bind is still in flight; otherwise the connection would stay
		// registered after the activity stops.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		// The adapter is detached from the cache service before unbinding, so rows stop reading
		// from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStatusSource(null);
		// Saving is requested while cacheService is still set; it becomes null a few lines below.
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

		// Cached view references are dropped; setStatusText looks the title view up again on next
		// use.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Index of the first fully visible row; -1 (no row fully visible) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			// Uses the activity's private preferences. commit writes synchronously before onPause
			// returns.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds the same playlist, which does not by itself mean audio is
		// playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(final int trackPosition) {
		if (playlist != null) {
			// The local index moves even when the service is unbound, so the list can show the
			// selection.
			playlist.setCurrentIndex(trackPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
		// The item is taken from the adapter at the same position; a missing adapter or item skips
		// playback.
		final AudioItem selectedItem = adapter != null ? adapter.getItem(trackPosition) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackPosition);
			// A stored resume position of 0 or more is sent as SEEK_TO, so playback resumes where
			// it stopped.
			if (cacheService != null) {
				final int progress = cacheService.getProgress(selectedItem.uri);
				if (progress >= 0)
					i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
			}

			startService(i);

			trackTitleView = null;

			// If unbound, the same play intent is also used to bind, so the activity gets the
			// service reference once it connects.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Compares against Environment.MEDIA_MOUNTED; any other state, including read-only, counts
		// as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings()
	{
		// Below Android M (API 23), writing system settings needs no runtime grant, so the method
		// returns true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isPhoneAvailable()
	{
		// Only a PHONE_TYPE_NONE device counts as having no phone; a missing TelephonyManager
		// still counts as available.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;
		return result;
	}

	private static String analyticsEventName()
	{
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getRepeatMode() {
		// A null playlist or repeat mode counts as OFF.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private boolean isCachedFileAvailable(final AudioCacheService cacheService, final String path) {
		// A null or empty cache file name counts as missing; otherwise the name is resolved
		// through the cache service and checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Sets a playlist item as ringtone, notification or alarm sound. External storage, a playlist
	 * and a valid item are required. Live streams are refused, and a ringtone is refused on a
	 * device with no phone. SetRingtoneService does the work and answers with broadcasts.
	 */
	private void setRingtone(final int position, final int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else { // the service downloads and sets the file in the background
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String ringtoneTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
	}

	private void loadPlaylist(final long maxStalenessMilliSecs)
	{
		// Asks the manager to load the saved JSON if it is no older than maxStalenessMilliSecs.
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
		// triggers an expansion.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.action.LOAD", null, this, Podcast9893_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast9893_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStalenessMilliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.action.SAVE", null, this, Podcast9893_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast9893_playlist.json");
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static setter before the service starts.
		Podcast9893_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void requestExpandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9893_PlaylistManager.class);
		// Publishes an empty template with the same name, source, modes and detail class used in
		// onCreate. The manager fills it from the resource arrays whose ids are passed below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast9893/podcast_playlist_93";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast9893_Episode";
		Podcast9893_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9893_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9893_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9893_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9893_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast9893_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // save the expanded list for next time
		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	private void refreshList() {
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as all four listeners, and
		// cacheService may still be null. Later calls swap in the playlist and attach the cache
		// service if it is bound.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast9893));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheStatusSource(cacheService);
			}
		}
		// Scroll is restored after the adapter has data, so the saved row exists.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean isSame;
			// Autoplay here requires the service to be preparing or paused on another playlist, a
			// different test from onServiceConnected's. Each request is cleared once checked.
			if (autoPlayTrack >= 0) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;
		// Falls back from the playlist to the service and then to SEQUENTIAL.
		if (playlist != null) {
			result = playlist.shuffleMode;
		} else if (audioService != null) {
			result = audioService.getShuffleMode();
		} else {
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void startCacheSync() {
		// Each call creates a new task, and cacheSyncTask keeps the latest. AsyncTask.execute
		// queues the tasks on its serial executor.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	// Copies the playback position from the audio service's playlist into a newly loaded one, then hands it to the service
	private void syncPlaylistWithService(final Playlist newlist) {
		if (audioService != null && newlist != null) {
			Playlist oldlist = audioService.getPlaylist();
			if (oldlist != null) {
				Playlist.ensureInitialized();
				// When the service's list matches the activity's current playlist, the index step
				// is skipped and only the state is copied. A service list unrelated to the new one
				// ends the method without handing anything over.
				if (!oldlist.matches(playlist)) {
					if (!oldlist.isSamePlaylist(newlist)) {
						return;
					}
					int index = oldlist.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is found in the new list by identity, then by uri.
					// Example: the service plays uri u, and the new list holds u at position 2, so
					// the new index is 2.
					if (index == -1 || !AudioItem.areSame(oldlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newlist.indexOf(item);
							if (index == -1)
								index = newlist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					if (newlist.isValidIndex(index)) {
						newlist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state and is then installed as the
				// service's playlist.
				newlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newlist);
			audioService.playerType = 2;
		}
	}

	private void fillTrackInfo(final AudioItem item, final DownloadResult metaData) {
		String shoutcast;
		// Real metadata appends the stream's song title after a blank line and builds the listener
		// block: online or offline, current and unique listeners, peak, maximum and bitrate. A
		// status of 0 reads as offline.
		if (metaData != null && metaData != DownloadResult.empty()) {
			final String LINE_SEPARATOR = System.getProperty("line.separator");
			if (metaData.getSongTitle().length() > 0)
				trackTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + metaData.getSongTitle();
			else
				trackTitle = item.title;
			shoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + LINE_SEPARATOR
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + LINE_SEPARATOR
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + LINE_SEPARATOR
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are cleared, so those dialog sections are hidden for every lookup
		// handled here.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called when a lookup ends, possibly off the UI thread. Lookup state is cleared at once; the
	 * dialog swap is posted to the UI handler, where the progress dialog is removed and the info
	 * dialog shown with scroll reset to 0.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metaData) {
		pendingTask = null; // done
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Podcast9893.this.removeDialog(3);
					fillTrackInfo(item, metaData);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showRefreshProgress() {
		// Without a menu item, progressActive becomes true so onCreateOptionsMenu can start the
		// indicator later. With one, the action view expands and the flag ends false.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressActive = (refreshMenuItem == null);
	}

	private void hideRefreshProgress() {
		// Always ends with progressActive false, so a later menu rebuild does not restart the
		// spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	private void setStatusText(String status) {
		statusText = status;
		// The view is looked up lazily, because onStop clears the cached reference.
		if (trackTitleView == null)
			trackTitleView = (TextView)(findViewById(R.id.track_title));
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void setTimeCurrentText(String text) {
		// Looked up lazily and then cached.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)(findViewById(R.id.time_current));
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		// The mode goes to the service, the playlist and a named preferences file, where it is
		// stored by enum name under "REPEAT_MODE".
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		// An empty or null message shows no toast, which is how the options-menu variants stay
		// silent.
		if (msg != null && msg.length() > 0) {
			// Reuse one toast so messages don't queue up
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void requestWriteSettings(final int type, final int trackIndex) {
		// Store request details for later
		pendingRingtoneType = type;
		// The request is stored first so onActivityResult can resume it after the settings screen
		// closes.
		pendingTrackIndex = trackIndex;
		// Present a dialog to allow user to grant permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings page for this package; the result returns
					// with request code 50.
					intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
					// onActivityResult checks the permission again
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, while back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Handles cache broadcasts. STATUS_CHANGE redraws the list, DELETED shows a toast when the uri
	 * is in this playlist, LOADED for either cache file name starts a sync and redraws, and ERROR
	 * shows a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives Intents from local broadcasters.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String lastUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (lastUri != null && lastUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(lastUri);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String lastUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (lastUri != null && lastUri.length() > 0) {
					if (playlist != null) {
						final int n = playlist.indexOfUri(lastUri);
						if (n != -1) {
							Toast.makeText(Podcast9893.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the shared cache file and this activity's cache file trigger a sync; other
				// files loaded by the service are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast9893_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				// not handled
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast9893.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles audio service broadcasts, but only while the service holds this playlist. State
	 * changes redraw the list, position updates move the seek bar, and errors become status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives Intents from local broadcasters.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// not handled
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// not handled
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Registered for both RINGTONE_SET and ERROR broadcasts, but neither changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives Intents from local broadcasters.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Handles manager broadcasts. A loaded or expanded list replaces the current one while keeping
	 * its repeat and shuffle modes, is synced with the service and shown. NOT_LOADED starts an
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives Intents from local broadcasters.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the same one. In that case the new list is handed to the service below.
				final boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast9893_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// A freshly loaded list is saved again straight away; the expanded branch
					// skips this because the expand request already asked the manager to save.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestExpandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast9893_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_EXPANDING:
							// On error, turn off the indicator
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
    // Interface implementations

	@Override
	public void onItemClick(final int position) {
		// Open the episode detail view
		if (position < 0)
			return;
		// Negative positions are ignored. The episode screen opens with CLEAR_TOP after any
		// interstitial ad, via ActivityLaunchAction, and gets the playlist through the manager's
		// static setter.
		final Intent intent = new Intent(this, Podcast9893_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast9893_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}
}
