/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, track info and
 * ringtone assignment for those episodes through two bound services. onStart binds the audio
 * service and the cache service and registers four local broadcast receivers; onStop saves state,
 * cancels the cache refresh, unbinds and unregisters them, so the service references only hold
 * values between those calls. The playlist is either built at once from string-array resources or
 * loaded or expanded by a playlist manager service, which answers with broadcasts that make the
 * activity sync the playlist with the audio service and rebind the adapter. Context-menu entries
 * are chosen from each episode's cache and playback state, and their group ids route the
 * selection. A background task reconciles cached states with files on storage and with the track
 * the service is playing.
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

/**
 * Activity for one podcast playlist; it is its own click, context-menu and adapter listener, so
 * list rows call back into onItemClick and onCreateItemContextMenu here.
 */
public class Podcast35814 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	
	/**
	 * Static, so the setting is shared by every instance; when false, onCreateItemContextMenu
	 * leaves out both download entries.
	 */
	private static boolean downloadOptionEnabled = true;
	/**
	 * Episode list; onCreate gives it a LinearLayoutManager, and updateAdapter later attaches a
	 * PlaylistAdapter once a playlist exists.
	 */
	protected RecyclerView episodeList;
	/**
	 * Kept as a field so restoreScrollPosition and savePlaylistState can read and set the scroll
	 * position.
	 */
	protected LinearLayoutManager listLayoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
	private CacheStatusSource cacheStatusSource;
	/**
	 * -1 means unset; onCreate fills it from AppUtils.getAccentColor, and the share fallbacks pass
	 * it to AppUtils.getAppName.
	 */
	int colorIndex = -1;
	/**
	 * The ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer; -1
	 * means nothing is pending, and every outcome path resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track waiting to become a ringtone; kept in step with
	 * pendingRequestCode and reset together with it.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int colorMaskOne = -536870913;
	private int colorMaskTwo = -536870913;
	private int toolbarColor;

	/**
	 * serviceBound turns true once the connection reports in; serviceBinding marks that
	 * bindService was issued, so onStart does not bind twice and onStop still unbinds a bind that
	 * has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Same pair of flags for the cache service connection.
	 */
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
	private boolean ringtoneGrantPending = false;
	private boolean notificationGrantPending = false;
	private boolean alarmGrantPending = false;

	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuShown = true;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner and clears it.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh menu item is kept; set in onCreate for expandable playlists and
	 * carried through instance state.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Static checker shared by all instances, queried by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();
	private CacheRefreshTask cacheRefreshTask;

    /**
     * True while the track info dialog (id 2) is up; saved across recreation, and in onCreate it
     * forces a playlist load age of 0.
     */
    boolean trackInfoShowing;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3); saved as a parcelable so a
	 * recreated activity fetches it again.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI compared by isNewHtml; volatile so a value written on one thread is seen by others.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private String statusText;
	private TextView trackTitleView;

	private boolean timeBlinkState = false;
	/**
	 * Each tick flips timeBlinkState, so the current-time text alternates between visible and
	 * invisible on successive runs.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Reads the service position into the seek bar and time label, then reposts itself one second
	 * later only while the service is playing, so the loop ends on its own after pause or stop, or
	 * when the seek bar or service is gone.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			AudioService service = audioService;
			if (service != null) {
				if (seekBar != null) {
					int position = service.getPosition();
					// -1 means the service has no position; the label then shows 0:00 instead of a
					// formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						// The label is looked up lazily and cached; onStop does not clear it,
						// unlike the seek bar and title view.
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(position));
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed once, either when the audio service connects or in updateAdapter, and then reset.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * Request to start the first track; both consumers clear it after checking.
	 */
	private boolean playFirstPending;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * On connection: when the service already has a non-empty playlist that is the same as ours,
	 * adopt the service's copy so its current index and state show in the list; when the service
	 * has no playlist or an empty one, hand it ours; when it has a different playlist, leave it
	 * alone. Then refresh cache states and run any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; its get() may yield null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Cache states depend on which item the service is playing, so they are recomputed
				// once the service is known.
				startCacheRefresh();
				// Idle means stopped, or paused on a different playlist; only then does auto-play
				// start. Example: service paused on this same playlist, autoPlayTrack 3:
				// serviceIdle is false, nothing plays, and autoPlayTrack is still reset to -1.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrackAt(autoPlayTrack);
					}
					// Reset even when nothing played, so a later reconnect cannot replay the same
					// request.
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					if (serviceIdle) {
						playTrackAt(0);
					}
					playFirstPending = false;
				}
			}
			// The goto_current_track item depends on audioService, so the menu is rebuilt after
			// each connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection: select the cache files, mark the audio service active if it is playing our
	 * playlist, give the adapter the service as its cache status source and reconcile cache
	 * states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Sets audio_cache.dat as current before the podcast-specific cache file is loaded;
			// the LOADED broadcast for either file name restarts the cache refresh.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast35814_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(audioCacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Adapter and field drop the status source together so rows stop querying a
			// disconnected service.
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusSource(null);
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Android matches pending intents by action,
	 * data, component and request code but not extras, and flag 0 returns an existing match
	 * unchanged, so callers pass a fresh request code to keep each track's extras.
	 */
	static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String desc, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, index, desc);
		PendingIntent pending = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pending;
	}

	/**
	 * Builds the play intent for the audio service: track index, player type 2, playlist id when
	 * there is a playlist, the playlist manager prefix, a title when non-empty, and a
	 * PendingIntent for the manager's load of Podcast35814_playlist.json in the
	 * PLAYLIST_LOAD_INTENT extra.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String desc) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast35814_PlaylistManager.getPrefix());

		if (desc != null && !desc.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", desc);
		}

		Intent loadIntent = Podcast35814_PlaylistManager.buildLoadIntent(context, "Podcast35814_playlist.json");
		// RequestCodes.next gives this inner pending intent its own request code for the same
		// matching reason as in pendingPlayIntent.
		PendingIntent onLoaded = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", onLoaded);
		return playIntent;
	}

	/**
	 * Builds the share text as title, optional "(artist, album, date)" and the URI, wrapped in the
	 * listening_to string. Example: title Intro, artist Kai, album Live, URI u gives "Intro (Kai,
	 * Live) u"; title only gives "Intro u"; no title gives just u; a null track formats an empty
	 * description.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String name = track.title;
			if (name != null && name.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String date = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses are added only when at least one of artist, album or date is
				// present.
				if (hasArtist || hasAlbum || hasDate) {
					name = name + " (";
					if (hasArtist) {
						name = name + artist;
						if (hasAlbum) {
							name = name + ", " + album;
						}
						if (hasDate) {
							Date songDate = DateParser.parse(date);
							name = name + ", " + DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						name = name + album;
						if (hasDate) {
							Date songDate = DateParser.parse(date);
							name = name + ", " + DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date songDate = DateParser.parse(date);
						name = name + DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name = name + ")";
				}
				if (name.length() > 0) {
					description = name + " ";
				}
				description = description + track.uri;
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					description = track.uri;
				}
			}
		}
		// Every path ends here, so the result always carries the listening_to wording even when
		// the description is empty.
		String message = getString(R.string.listening_to, description);
		return message;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35814_activity_title);   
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

	/**
	 * Asks the shared checker whether the "material" parent is reachable from this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return featureChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases the literal, giving podcast_event.
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Records the ringtone kind and track, then checks storage write permission. Without it, shows
	 * a rationale dialog or requests the permission directly, using requestCode as the permission
	 * request code so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone types; with it,
	 * calls setAsRingtone at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the field, which holds the same requestCode stored above,
								// because the dialog callback runs later.
								ActivityCompat.requestPermissions(Podcast35814.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							// Declining or dismissing clears the pending values so a later result
							// cannot act on a stale track.
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast35814.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes outside 1 to 3 do nothing here but still clear the pending values.
			switch (requestCode) {
				case 1: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	/**
	 * Stores the pending ringtone request and asks the user to allow changing system settings; the
	 * positive button opens the system manage-write-settings screen for this package with request
	 * code 50, which onActivityResult checks to resume the request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Applies the repeat mode to the service and playlist and persists its enum name under
	 * REPEAT_MODE with a synchronous commit. The single Toast is reused so repeated taps replace
	 * its text instead of queuing toasts; a null or empty message, as the options menu passes,
	 * shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences userState = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
		if (userState != null) {
			SharedPreferences.Editor editor = userState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony when the type is a ringtone. Each failing check shows its own
	 * toast and returns; otherwise SetRingtoneService is started with the item, playlist folder
	 * and type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Devices reporting no phone type cannot take a ringtone, but notification and
					// alarm sounds still proceed.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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

	/**
	 * Maps the three RingtoneManager types to their label strings; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String ringtoneTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Builds the row's context menu: the item id is the list position and the group id selects the
	 * action in onContextItemSelected. Action entries are added only while the cache service is
	 * bound; the share entry depends only on shareEnabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			boolean valid = playlist.isValidIndex(position);
			if (valid) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (audioCacheService != null) {
					// Remote, not a local file and not yet downloaded: offer download, cancel,
					// stream, pause, stop and rewind as the states allow; otherwise the item plays
					// from storage and gets play, pause, stop, rewind and delete.
					if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
						if (downloadOptionEnabled) {
							String url = item.uri;
							boolean downloadAllowed = false;
							if (audioCacheService != null) {
								CacheItem.CacheState state = audioCacheService.getState(url);
								// Download is offered unless the item is already queued,
								// downloading, downloaded or playing.
								downloadAllowed = state != CacheItem.CacheState.QUEUED
										&& state != CacheItem.CacheState.DOWNLOADING
										&& state != CacheItem.CacheState.DOWNLOADED
										&& state != CacheItem.CacheState.PLAYING;
							}
							if (downloadAllowed) {
								CacheItem.CacheState state = audioCacheService.getState(item.uri);
								// While an item streams, download-and-play is hidden but plain
								// download stays.
								if (state != CacheItem.CacheState.STREAMING) {
									menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, position, 0, R.string.audio_context_menu_download);
							}
						}
						String url = item.uri;
						boolean isDownloading = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getState(url);
							if (state == CacheItem.CacheState.DOWNLOADING) {
								isDownloading = true;
							}
						}
						if (isDownloading) {
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}

						boolean isStreamAllowed = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getState(item.uri);
							// Streaming is offered only when the item is not already streaming,
							// downloading, downloaded or playing.
							isStreamAllowed = state != CacheItem.CacheState.STREAMING
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
						}
						if (isStreamAllowed) {
							menu.add(14, position, 0, R.string.audio_context_menu_stream);
						}

						// Playback controls apply only when the service is playing this playlist
						// and this row is its current index.
						boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isPlayable && audioService.isPlaying()) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						// Stop covers playing and paused; rewind needs a position above 0. For any
						// other row, rewind depends on the progress stored in the cache service
						// instead.
						if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null) {
								int currentPosition = audioService.getPosition();
								if (currentPosition > 0) {
									menu.add(18, position, 0, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							int progress = audioCacheService.getProgress(item.uri);
							if (progress > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// This branch reads the playlist's own playbackState rather than querying
						// the service. Play is offered unless this row is current and Playing;
						// pause for Playing or Preparing; stop unless Stopped.
						boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						AudioService.PlaybackState playbackState = playlist.playbackState;
						if (!isPlayable || playbackState != AudioService.PlaybackState.Playing) {
							menu.add(15, position, 0, R.string.audio_context_menu_play);
						}
						if (isPlayable) {
							if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
								menu.add(16, position, 0, R.string.audio_context_menu_pause);
							}
							if (playbackState != AudioService.PlaybackState.Stopped) {
								menu.add(17, position, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null) {
								int currentPosition = audioService.getPosition();
								if (currentPosition > 0) {
									menu.add(18, position, 0, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							int progress = audioCacheService.getProgress(item.uri);
							if (progress > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
						// Delete appears only when the cache service reports the file downloaded.
						if (item != null) {
							if (audioCacheService.isDownloaded(item.uri)) {
								menu.add(19, position, 0, R.string.audio_context_menu_delete);
							}
						}
					}
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to pick
	 * between a live-stream download and an empty result.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Whether the cached file for the given path exists on storage.
	private boolean cachedFileExists(String path) {
		// Short-circuits so a missing service or empty name gives false without touching storage.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Remembers the text for onSaveInstanceState and caches the title view lookup; playTrackAt and
	 * onStop clear the cached view so the next call looks it up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist to index first, then, only when the adapter has that item and the service
	 * is connected, gives the service the playlist and sends it a play intent. Without a service
	 * or item only the index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		AudioItem track;
		if (adapter != null) {
			track = adapter.getItem(index);
		} else {
			track = null;
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(track.uri);
				// Stored progress of 0 or more is sent as SEEK_TO so playback resumes there; a
				// negative value sends no offset.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binds if the connection dropped, so the list keeps receiving service state.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Takes over the service's current track and state when it plays the same playlist.
	private void syncWithService(Playlist incomingPlaylist) {
		if (audioService != null && incomingPlaylist != null) {
			Playlist oldActivePlaylist = audioService.getPlaylist();
			if (oldActivePlaylist != null) {
				// Called before comparing playlists with matches.
				Playlist.ensureInitialized();
				// When the service's playlist matches the current one, its index is already right;
				// otherwise continue only if it is the same playlist as the incoming one, and
				// realign the incoming index.
				if (!oldActivePlaylist.matches(playlist)) {
					if (!oldActivePlaylist.isSamePlaylist(incomingPlaylist)) {
						return;
					}
					int currentIndex = oldActivePlaylist.getCurrentIndex();
					// Recomputed when the service's index is -1 or its item differs from the
					// service's current item: first by item, then by URI. Example: the service
					// plays an episode at index 4 and the incoming list has one new episode at the
					// top; indexOf returns 5.
					if (currentIndex == -1 || !AudioItem.areSame(oldActivePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem activeTrack = audioService.getCurrentItem();
						if (activeTrack != null) {
							currentIndex = incomingPlaylist.indexOf(activeTrack);
							if (currentIndex == -1) {
								currentIndex = incomingPlaylist.indexOfUri(activeTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid, such as -1, leaves the incoming playlist's own
					// index unchanged.
					if (incomingPlaylist.isValidIndex(currentIndex)) {
						incomingPlaylist.setCurrentIndex(currentIndex);
					}
				}
				incomingPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service has no playlist, when it matched, or after realigning; the
			// early return above keeps an unrelated service playlist.
			audioService.setPlaylist(incomingPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Each call starts a new task; it is called from both service connections and from the cache
	 * LOADED broadcast, and onStop cancels only the one last stored here.
	 */
	private void startCacheRefresh() {
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.execute(new Void[0]);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. Resumes only if the permission is
		// now granted and both pending values are still set; otherwise the pending values are
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service; prev and next go to the
	 * service only when it plays this playlist, otherwise they just move the playlist's index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		RecyclerView.Adapter listAdapter;
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is told to play index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast35814");

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						listAdapter = episodeList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						listAdapter = episodeList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode;
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode; the toast
				// reuses the single Toast field.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap gives
				// ONE_TRACK; taps then cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The item id carries the list position and the group id the action, as set in
	 * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		int listPosition = item.getItemId();
		int groupId = item.getGroupId();
		if (listPosition != -1) {
			switch (groupId) {
				// Groups 15 (play) and 14 (stream) both go through playTrackAt; the audio service
				// decides how the item plays.
				case 15: {
					playTrackAt(listPosition);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast35814");
					break;
				}
				// Download without auto-play: called directly on the bound cache service,
				// otherwise sent as a DOWNLOAD intent that starts it. Live streams and local items
				// are ignored.
				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(listPosition);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(track.uri, false);
							}
						}
					}
					break;
				}
				// Cancel needs the bound service; there is no intent fallback here.
				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem track = playlist.getItem(listPosition);
							if (track != null) {
								String url = track.uri;
								audioCacheService.cancelDownload(url);
							}
						}
					}
					break;
				}
				case 14: {
					playTrackAt(listPosition);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast35814");
					break;
				}
				// Groups 1 to 3 pass their number as the ringtone kind; when system settings
				// cannot be written, the user is first asked through requestWriteSettings. Each
				// runs only when its grant-pending flag is set.
				case 1: {
					if (ringtoneGrantPending) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(1, listPosition);
						} else {
							requestWriteSettings(1, listPosition);
						}
					}
					break;
				}
				case 2: {
					if (notificationGrantPending) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(2, listPosition);
						} else {
							requestWriteSettings(2, listPosition);
						}
					}
					break;
				}
				case 3: {
					if (alarmGrantPending) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(3, listPosition);
						} else {
							requestWriteSettings(3, listPosition);
						}
					}
					break;
				}
				// Download-and-play: the cache service receives a PendingIntent from
				// pendingPlayIntent with a fresh request code, plus auto-play true, either
				// directly or through a DOWNLOAD intent.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(listPosition);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent playOnDownloaded = pendingPlayIntent(this, playlist, listPosition, track.title, requestCode);
							if (playOnDownloaded != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, playOnDownloaded);
								} else {
									Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playOnDownloaded);
									startService(intent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast35814");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Delete goes through the bound service when present, otherwise through a DELETE
				// intent.
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(listPosition);
						if (track != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
				}
				// Shares describeTrack's text as plain text; the app-name fallback applies only if
				// that text is empty.
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareTrack = playlist.getItem(listPosition);
							if (shareTrack != null) {
								String text = describeTrack(shareTrack);
								if (text.length() == 0) {
									String color = AppUtils.getAppName(this, colorIndex);
									text = getString(R.string.listening_to, color);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					break;
				}
				// Pause and stop act only on the row the service is currently playing in this
				// playlist; other rows are ignored.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewind: on the current row the service seeks to 0 and the stored progress is
				// cleared; on any other row only the stored progress is reset. The list redraws so
				// the row's progress display updates.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String url = playlist.getUri(listPosition);
								audioCacheService.setProgress(url, 0);
							}
							updateList = true;
						} else if (audioCacheService != null) {
							String url = playlist.getUri(listPosition);
							audioCacheService.setProgress(url, 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = episodeList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts
				// the actual fetch.
				case 6: {
					if (playlist != null) {
						AudioItem clickedTrack = playlist.getItem(listPosition);
						if (clickedTrack != null) {
							pendingTrack = clickedTrack;
							showDialog(3);
						}
					}
					break;
				}
				default: {
					processed = super.onContextItemSelected(item);
				}
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}


	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads auto-play from
	 * the launching intent and decides how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35814_activity_title);
		episodeList = (RecyclerView) findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(listLayoutManager);

		
		// Only the initial -1 triggers the lookup.
		if (this.colorIndex == -1) {
			this.colorIndex = AppUtils.getAccentColor(this);
		}
		boolean pendingRestart = false;

		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a fetch was interrupted; this also forces a load age of
			// 0 below.
			if (pendingTrack != null) {
				pendingRestart = true;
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent startingIntent = getIntent();
		// Read only on a fresh launch, so recreation after rotation does not auto-play again.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is already loading, no new load starts; its broadcast will deliver the
		// playlist, and the spinner is restored if it is expanding.
		boolean hasSavedState = Podcast35814_PlaylistManager.isLoading(this);
		if (!hasSavedState) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35814_track_types, R.array.Podcast35814_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Fresh start gives DateUtils.DAY_IN_MILLIS (86,400,000 ms) as MAX_AGE_MILLISECS;
				// if the info dialog was showing or a fetch was pending, 0 is sent instead.
				long maxAge = !trackInfoShowing ? !pendingRestart ? DateUtils.DAY_IN_MILLIS : 0 : 0;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from the four string arrays with no
				// manager round trip, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast35814/podcast_playlist_84";
				expander = expander.addTracks(this, R.array.Podcast35814_track_files, R.array.Podcast35814_track_titles, R.array.Podcast35814_track_descriptions, R.array.Podcast35814_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35814_Episode";
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35814_track_types, R.array.Podcast35814_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Podcast35814_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Records the current display rotation in displayRotation.
		WindowManager displayManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = displayManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int color) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	/**
	 * Id 2 is the track info dialog, id 3 the indeterminate fetch progress; other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// the next showDialog(3) builds and prepares it afresh; nothing happens
						// when no task is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							Podcast35814.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	/**
	 * Pins or removes the share item, and keeps the refresh item only when a refresh action is
	 * needed; its reference lets startRefreshProgress expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (refreshProgressPending) {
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
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels any info fetch and drops the track and service references; unbinding is left to
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and expands the playlist again; the repeat items set the
	 * mode without a toast; goto_current_track opens the episode screen for the current index;
	 * share builds a text from what is playing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePlaylistState();
				refreshPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast35814");
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				// Shuffle items set the mode locally and still pass the item to the superclass.
				processed = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				processed = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.goto_current_track: {
				boolean opened = false;
				if (playlist != null && audioService != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playlistMatches && currentIndex != -1) {
						// The episode screen receives the index in the intent and the playlist
						// through the manager's static current playlist.
						intent = new Intent(this, Podcast35814_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast35814_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						opened = true;
					}
				}
				if (!opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.share: {
				String recommendation = "";
				// Share text prefers the active service's now-playing text plus item URI, then the
				// playlist's current item, then the app name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder text is not treated as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						recommendation = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (recommendation.length() > 0) {
							recommendation = recommendation + " ";
						}
						recommendation = recommendation + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					recommendation = describeTrack(playlist.getCurrentItem());
				}
				if (recommendation.length() == 0) {
					String color = AppUtils.getAppName(this, colorIndex);
					recommendation = getString(R.string.listening_to, color);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, recommendation);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				processed = super.onOptionsItemSelected(item);
			}
			break;
		}
		return processed;
	}

	/**
	 * Persists scroll position and playback state on each pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields; id 3 starts fetching info for
	 * pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (trackInfoShowing) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String theTitle;
						// An empty title shows the track_has_no_title string; every other section
						// is hidden, with its heading and divider, when its text is empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							theTitle = trackInfoTitle;
						} else {
							theTitle = getString(R.string.track_has_no_title);
						}
						titleView.setText(theTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after the new text is laid out;
								// scrolling immediately would be clamped to the old content
								// height.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
					return;
				}
			}
		} else if (id == 3) {
			// Copied to a final local so the callbacks below keep this track even if the field is
			// cleared meanwhile.
			final AudioItem safeTrack = pendingTrack;
			if (safeTrack != null) {
				// Live streams are fetched with Downloader unless their URI equals lastBadHtml, in
				// which case the dialog shows an empty result directly.
				if (safeTrack.type.isLiveStream()) {
					boolean newHtml = isNewHtml(safeTrack.uri);
					if (newHtml) {
						pendingTrack = safeTrack;
						Downloader.DownloadListener listener = new Podcast35814TrackInfoDownloadListener(this, safeTrack);
						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(safeTrack.uri);
					} else {
						showTrackInfo(safeTrack, DownloadResult.empty());
					}
				} else {
					pendingTrack = safeTrack;
					TrackInfoTask.Listener listener = new Podcast35814TrackInfoLoadedCallback(this, safeTrack);
					// Assets are read through a file descriptor; other items are fetched by URI
					// with RemoteInfoTask.
					if (safeTrack.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String assetPath = safeTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder audio and
							// URI ep1.mp3 open audio/ep1.mp3.
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(safeTrack, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(safeTrack.uri);
					}
				}
			} else {
				// With no track there is nothing to fetch, so the progress dialog is removed on a
				// later turn of the handler rather than during its own prepare.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only under the same test its handler uses: the service plays
	 * this playlist and a current index exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean processed = true;
		MenuItem locationItem = menu.findItem(R.id.goto_current_track);
		if (locationItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playlistMatches && currentIndex != -1) {
					visible = true;
				}
			}
			locationItem.setVisible(visible);
		}
		processed = super.onPrepareOptionsMenu(menu);
		return processed;
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission; a grant sets the stored track as
	 * the matching type. Pending values are cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, uses the manager's stored status: EXPANDED triggers a new
	 * expansion, SAVED a load with a one-day age limit, other statuses nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast35814_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate; the scroll offset is captured only while the info dialog
	 * is up.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with BIND_AUTO_CREATE; the cache service is also started, so it
	 * keeps running after onStop unbinds it. Each receiver is registered only when its field is
	 * null, and onStop nulls them, so every start registers each once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadCacheFileIfNotMarked("Podcast35814_cache.dat");
				}
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the cache refresh,
	 * unbinds both services and unregisters all four receivers, then drops view references and
	 * stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast35814_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter stops querying the cache service before the reference is released below.
		PlaylistAdapter listAdapter = (PlaylistAdapter) episodeList.getAdapter();
		if (listAdapter != null) {
			listAdapter.setCacheStatusSource(null);
		}
		// Called before unbinding so the live service reference can still be passed.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sends LOAD to the playlist manager with the JSON file name and age limit; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.LOAD", null, this, Podcast35814_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35814_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Puts a new playlist with this list's name, modes and detail class into the manager's static
	 * slot, then sends EXPAND with the four array resource ids and save-after-expanding set. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void refreshPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35814_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast35814/podcast_playlist_84";
		expander.source = Playlist.PlaylistSource.MANUAL;
		Playlist.ShuffleMode shuffle = getPlaybackMode();
		expander.shuffleMode = shuffle;
		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
		expander.repeatMode = repeat;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35814_Episode";
		// This local shadows the field; the activity's playlist changes only when the expanded
		// result is broadcast.
		Playlist playlist = expander.build();
		Podcast35814_PlaylistManager.setCurrentPlaylist(playlist);

		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35814_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35814_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35814_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35814_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35814_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshProgress();
	}

	/**
	 * Negative positions are ignored; the episode screen opens after the interstitial, with the
	 * playlist handed over through the manager's static slot.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast35814_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast35814_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Creates the adapter on first call and otherwise rebinds playlist and cache source, restores
	 * the scroll position, then consumes a pending auto-play request.
	 */
	private void updateAdapter() {
		boolean playNow;
		if (episodeList == null) {
			return;
		}
		if (episodeList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast35814);
			episodeList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so this means preparing, or paused on another
				// playlist. Example: service paused on this same playlist gives false and nothing
				// plays.
				playNow = this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist;
				if (playNow) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				playNow = this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist;
				if (playNow) {
					playTrackAt(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Order of sources: the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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
	 * Scrolls to the index saved under listIndex in the activity's private preferences, 0 when
	 * none.
	 */
	private void restoreScrollPosition() {
		SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
		if (appState != null) {
			int pos = appState.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is) plus the playlist's playback state name
	 * and current index.
	 */
	private void savePlaylistState() {

		if (listLayoutManager != null) {
			int pos = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences appState = getPreferences(Context.MODE_PRIVATE);
			if (appState != null) {
				SharedPreferences.Editor editor = appState.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Before Android M changing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so setAsRingtone does not block
	 * ringtones in that case.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony;
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String extState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extState);
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylistToFile() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.action.SAVE", null, this, Podcast35814_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35814_playlist.json");
		Podcast35814_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * If the refresh item does not exist yet, the pending flag stays set and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshProgress() {
		refreshProgressPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2, so callers on any thread end up running dialog work
	 * through uiHandler.
	 */
	void showTrackInfo(AudioItem track, final DownloadResult result) {
		final AudioItem localTrack = track;
		infoTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A null result and the shared empty result both give the plain title and an
					// empty stream section.
					if (result != null && result != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						// A song title is added after two line separators, e.g. "Episode", blank
						// line, "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = localTrack.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = localTrack.title;
						}
						// A non-zero status selects the online text; the section then lists
						// status, current and unique listeners, peak, maximum and bitrate, one per
						// line.
						int shoutStrId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String online = getString(shoutStrId);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						String metaData = online + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
						trackInfoShoutcast = metaData;
					} else {
						trackInfoTitle = localTrack.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = localTrack.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(localTrack.uri);
				}
			});
		}
	}

	/**
	 * Background pass over the playlist that brings cached states in line with storage and the
	 * service, returning whether anything changed so onPostExecute can redraw.
	 */
	final class CacheRefreshTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... args) {
			Boolean dirty = false;
			AudioCacheService audioCacheService = Podcast35814.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean canCache = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					dirty = false;
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSameAudioFile = item.isSameAs(currentItem);

							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// A pinned item keeps its pin only if storage is available and
									// its file exists; otherwise it is unpinned.
									boolean leaveAlone = canCache && cachedFileExists(cacheItem.fileName);
									if (!leaveAlone) {
										audioCacheService.setPinned(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item whose file exists gets pinned; one whose
									// file is gone falls back to NONE.
									boolean pin = canCache && cachedFileExists(cacheItem.fileName);
									if (pin) {
										audioCacheService.setPinned(url, true);
									} else {
										audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when downloads are allowed, except
								// live streams and local items.
								boolean shouldDownload = canDownload && state == CacheItem.CacheState.QUEUED;
								if (shouldDownload) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else {
									boolean isStreaming = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
									boolean isPlayable = isSamePlaylist && isSameAudioFile;
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current one becomes STOPPED.
									if (isStreaming && !isPlayable) {
										audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current item takes its state from the service on every pass:
							// streaming, playing or paused.
							if (isSamePlaylist && isSameAudioFile) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// With no audio service only the pin and DOWNLOADED checks run; the continue
					// statements skip the dirty flag when nothing changed.
					int trackCount = playlist.size();
					dirty = false;
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean leaveAlone = canCache && cachedFileExists(cacheItem.fileName);
									if (!leaveAlone) {
										audioCacheService.setPinned(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = canCache && cachedFileExists(cacheItem.fileName);
									if (keep) {
										audioCacheService.setPinned(url, true);
									} else {
										audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								dirty = true;
							}
						}

					}
				}
			} else if (playlist != null) {
			}
			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws only for a finished, uncancelled pass that changed something.
		 */
		@Override
		protected void onPostExecute(Object data) {
			Boolean dirty = (Boolean) data;
			if (!isCancelled()) {
				if (dirty) {
					if (episodeList != null) {
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, deletions of an item in
	 * this playlist show a toast, loading either cache file restarts the refresh, and errors show
	 * their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(intentName)) {
				RecyclerView.Adapter listAdapter = episodeList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(intentName) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentName)) {
				String sourceUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0 && playlist != null) {
					playlist.indexOfUri(sourceUrl);
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(intentName)) {
				String sourceUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (sourceUrl != null && sourceUrl.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(sourceUrl);
					if (trackIndex != -1) {
						Toast.makeText(Podcast35814.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(intentName)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (cacheFileName != null) {
					// Only the two cache files selected at connection count; other files' LOADED
					// broadcasts are ignored.
					boolean mainCache = cacheFileName.equals("audio_cache.dat");
					boolean podcastCache = cacheFileName.equals("Podcast35814_cache.dat");
					if (mainCache || podcastCache) {
						startCacheRefresh();
						RecyclerView.Adapter listAdapter = episodeList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(intentName)) {
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(intentName)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast35814.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist; state changes redraw
	 * the list, position changes update the seek bar and time, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			boolean isSamePlaylist = isPlayingThisPlaylist();
			if (!isSamePlaylist) {
				return;
			}
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(intentName)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter listAdapter = episodeList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(intentName)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(intentName)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(intentName)) {
				String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
	 * repeat OFF and the current shuffle mode, sync it with the service and rebind the adapter;
	 * NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			boolean playerWasActive;
			Playlist.RepeatMode loadedRepeatMode;
			Playlist.ShuffleMode loadedShuffleMode;
			Playlist incomingPlaylist;
			if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or one that is the same as the old list.
				playerWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				loadedRepeatMode = Playlist.RepeatMode.OFF;
				loadedShuffleMode = getPlaybackMode();
				incomingPlaylist = Podcast35814_PlaylistManager.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncWithService(playlist);
					updateAdapter();
					// A loaded playlist is written back to file at once; an expanded one is
					// already saved by the manager's SAVE_AFTER_EXPANDING flag.
					savePlaylistToFile();

					if (playerWasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
				playerWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				loadedRepeatMode = Playlist.RepeatMode.OFF;
				loadedShuffleMode = getPlaybackMode();
				incomingPlaylist = Podcast35814_PlaylistManager.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncWithService(playlist);
					updateAdapter();

					if (playerWasActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Expansion ended, so the spinner stops even when no playlist came back.
				stopRefreshProgress();
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast35814.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus local = PlaylistStatus.valueOf(status);
					switch (local) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
	 * onReceive only compares the action name.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
				"com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(intentName);
			}
		}
	}

}
