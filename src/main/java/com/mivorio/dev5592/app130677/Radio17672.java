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
 * Acts as the click listener for the player buttons, as the list's item-click and context-menu
 * listener, and as the adapter's callbacks. Its lifecycle methods bind and unbind AudioService and
 * register and unregister three local broadcast receivers as a pair.
 */
public class Radio17672 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistListener.ItemClickListener,
	PlaylistListener.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener,
	PlaylistAdapter.AdapterContextListener {
	private static boolean keepScreenFlag = true;

	/**
	 * A static instance shared by every instance of this activity; isParentReachable asks it about
	 * this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	private int swatchColor;
	int accentColor = -1;
	/**
	 * A pending sound request: a code of 1, 2 or 3 means ringtone, notification or alarm, plus the
	 * list position. Both stay -1 when nothing is pending; every cancel, denial or completion path
	 * resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheService audioCacheService;
	private boolean cacheConnected;
	private CacheStatusSource cacheObserver;

	private Toast toast = null;

	/**
	 * The starting value is kept only if applyToolbarTheme gets -1 and no toolbar_theme attribute
	 * resolves; otherwise it is replaced by the resolved or explicit title color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested blocks a second
	 * bindService while a bind is still outstanding, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/** Current visibility phase of the blinking time display. */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/** Toggles the visibility of the current time display. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * These three flags are written to the saved state and restored in onCreate, so the refresh
	 * action and its spinner survive recreation.
	 */
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private String statusText;
	private boolean autoStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Holds the item whose track info is being fetched while progress dialog 3 is up. It is saved
	 * as a parcelable under "GettingTrackInfo", and when onCreate restores it, the playlist is
	 * reloaded with no age allowance.
	 */
	AudioItem pendingItem;
	TrackInfoTask loadTask;
	/**
	 * The URI of the last live stream whose metadata download came back null or empty. It is
	 * written from the download callback, and isUnseenHtml compares against it so the same address
	 * is not fetched again straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * These fields are filled just before showDialog(2) and read by onPrepareDialog. All of them
	 * go into the saved state, so a recreated activity can show the same info dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	private int lastRotation = -1;
	/**
	 * A track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * -1 means no request, and it goes back to -1 once it has been acted on or skipped.
	 */
	private int autoPlayIndex = -1;

	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;

	/**
	 * Binding callbacks for AudioService. On connect it adopts or supplies the playlist and then
	 * carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();

			// If the service is paused on this screen's playlist, blinking is stopped so the time
			// display stays put.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// If the service has no tracks, it takes this screen's playlist. If the service
			// already holds an equivalent playlist, this screen switches to the service's instance
			// and points the adapter at it, so both sides share one object and one current index.
			// A different, non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service does not have a playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setActive(false);
				} else {
					// Keep the service's playlist instance if it is equivalent to ours.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setActive(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The service counts as idle when stopped, or when paused on some other playlist;
				// `&&` binds tighter than `||`. For example, if it is paused on this same
				// playlist, serviceIdle is false and nothing restarts, but the auto-play request
				// is still cleared.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoStart = false;
				} else if (autoStart) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. On connect it selects the "audio_cache.dat" file
	 * and loads the per-activity cache file through the service's loadCacheFileIfNotMarked.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheConnected = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Radio17672_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheObserver = null;
		}
	};

	/**
	 * Updates the seek bar and time text from the service position, with -1 shown as "0:00". It
	 * posts itself again after 1000 ms only while the service reports playing, so pausing or
	 * stopping ends the loop. The loop posts on the seek bar when it exists and on the time view
	 * otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for the given item.
	 *
	 * @param item
	 */
	private String formatTrackLabel(AudioItem item) {
		// Builds "title (artist, album, year)", leaving out empty parts and their commas, then
		// appends " " and the URI for remote items. With no title, the URI alone is used, and a
		// null item gives an empty name. The result always goes through the listening_to string
		// resource.
		String nameString = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			nameString = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.date;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			// Worked example: title "Song", artist empty, album "LP", year "1999" takes the album
			// branch and gives "Song (LP, 1999)". With only a year, it gives "Song (1999)".
			if (haveArtist || haveAlbum || haveYear) {
				nameString += " (";
				if (haveArtist) {
					nameString += artist;
					if (haveAlbum) {
						nameString += ", " + album;
					}
					if (haveYear) {
						nameString += ", " + year;
					}
				} else if (haveAlbum) {
					nameString += album;
					if (haveYear) {
						nameString += ", " + year;
					}
				} else {
					nameString += year;
				}
				nameString += ")";
			}
			if (item.isRemote()) {
				if (nameString.length() > 0) {
					nameString += " ";
				}
				nameString += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			nameString = item.uri;
		}
		return getString(R.string.listening_to, nameString);
	}

	// region Menu handling

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		// The refresh item is kept only when a refresh action is needed, so startRefreshAnimation
		// can expand it. If a spinner was requested before the menu existed
		// (startProgressWhenReady), it is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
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
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// `handled` decides whether super also sees the item. The shuffle cases leave it false,
		// and the repeat cases set it only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				// Share text comes first from the active service: its now-playing text, unless
				// that is the no_track placeholder, plus the URI of a remote current item. Without
				// an active service it comes from this playlist's current item. If both give
				// nothing, the app name is shared instead.
				if (audioService != null && audioService.isActive()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = formatTrackLabel(currentItem);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Stopping goes through a service intent carrying the service's own stop action, not a
			// direct method call.
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before a forced re-expansion. expandPlaylist also starts
			// the refresh spinner, and the PLAYLIST_EXPANDED or ERROR broadcast stops it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio17672");
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	// endregion

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu group ids pick the action in onContextItemSelected: 6 track info, 1 ringtone (only
		// when the device has a phone), 2 notification, 3 alarm, 4 share. The list position is
		// used as the item id so the handler can recover the index.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem current = playlist.getItem(position);
				if (current != null) {
					menu.setHeaderTitle(current.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no list position, so it goes to the default handling.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// The enabled flags are checked again on selection. Setting a system sound needs the
		// WRITE_SETTINGS grant first; without it, the request is parked in the pending fields and
		// finished in onActivityResult.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String shareText = formatTrackLabel(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName
									(this, accentColor));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// The item is kept in pendingItem and the progress dialog is shown.
						// onPrepareDialog for id 3 starts the actual fetch.
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it once it is cached.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Only remote items that are not live streams can be downloaded. The
							// PLAY PendingIntent carries the track index, playlist id, manager
							// prefix, optional title and a nested PendingIntent that reloads the
							// saved playlist JSON, so the service can start playback once the
							// cache finishes. Each PendingIntent gets its own code from
							// RequestCodes.next().
							int downloadRequestCode = RequestCodes.next();
							String trackName = trackItem.title;
							final Intent autoPlayIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Radio17672_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackName);
							}
							Intent retrieverIntent = Radio17672_PlaylistManager.createLoadIntent(this, "Radio17672_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								RequestCodes.next(), retrieverIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, autoPlayIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service gets the request directly. Otherwise an
								// equivalent DOWNLOAD intent with AUTOPLAY true starts
								// AudioCacheService.
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
								} else {
									final Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio17672");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							final Intent downloadIntent;
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false);
							} else {
								downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; without one this case does
					// nothing.
					if (audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio17672");
				break;
			case 16:
				// Pause and stop act only when the service's playlist is this one and the chosen
				// row is its current track.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setActive(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setActive(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Rewind the track to the start.
				if (audioService != null && playlist != null) {
					// `clear` records whether any state changed, so the adapter is redrawn only
					// then. The current track is sought to 0 in the service, and its stored cache
					// progress is reset when the cache service is bound. For any other track only
					// the cache progress is reset, and only with a bound cache service.
					boolean clear = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						clear = true;
						audioService.playerType = 3;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							clear = true;
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					}
					if (clear) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the item as handled, even when its guard conditions let
		// nothing happen.
		return true;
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
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	// region Dialogs

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info; both OK and cancel clear showingTrackInfo, so the saved state
		// will not ask for it again. Dialog 3 is the indeterminate progress shown while info
		// loads.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and forgets the
						// item. removeDialog drops the cached instance so the next showDialog(3)
						// builds it fresh. With no task running, the cancel has no extra effect.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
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

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs call this on every showDialog. For id 2 it fills the views from the
		// track* fields; for id 3 it starts the metadata fetch.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle != null && trackTitle.length() > 0 ?
						trackTitle : getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field section follows the same rule: a null or empty value hides the
				// heading, divider and text with GONE, so no blank space is left. Any other value
				// shows all three.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog has laid out
						// its text. trackInfoScrollY is 0 for new info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
							.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The item is copied to a final local so the callbacks keep it even after pendingItem
			// is cleared. Live streams fetch stream status with Downloader. Asset items read the
			// asset file with AssetInfoTask. Everything else uses RemoteInfoTask on the URI. Each
			// path stores its task in loadTask so cancelling and onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live item: fetch the stream metadata unless this address already failed.
					if (isUnseenHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener downloadCallback = new Downloader.DownloadListener() {
							public void processStart() {
							}

							@Override
							public void onDownloadComplete(DownloadResult result) {
								// A null or empty result records this URI as failed, so the next
								// request for it skips the download; any real result clears the
								// record.
								if (result != null && result != DownloadResult.empty()) {
									lastBadHtml = null;
								} else {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						};
						Downloader downloader = new Downloader(downloadCallback);
						loadTask = downloader;
						downloader.execute(new String[]{item.uri});
						return;
					}
					// Reached for a live item whose URI is null or matches the last failure. The
					// dialog opens at once with an empty result, showing just the title and
					// description.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				pendingItem = item;
				Radio17672TrackInfoLoadedCallback trackInfoCallback = new Radio17672TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
					loadTask = task;
					try {
						String assetName = item.uri;
						String assetDirectory = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes the asset name. For example, folder "radio"
						// and uri "a.mp3" open "radio/a.mp3"; a null or empty folder opens "a.mp3"
						// as is.
						if (assetDirectory != null && !"".equals(assetDirectory)) {
							assetName = assetDirectory + "/" + assetName;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackDescription = item.description;
									trackTitle = item.title;
									trackArtist = item.artist;
									trackAlbum = item.album;
									trackYear = item.date;
									trackShoutcast = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
				loadTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is simply
			// removed on the next loop pass.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * The loading state is cleared right away, and the dialog swap is posted to `handler`, which
	 * belongs to the thread that built the activity, so the view work runs there whatever thread
	 * reports the result.
	 */
	void showTrackInfo(AudioItem item, final DownloadResult result) {
		loadTask = null;
		pendingItem = null;
		Runnable runner;
		if (handler != null) {
			final AudioItem finalItem = item;
			runner = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String info = "";
					// A real result fills the title and a multi-line status block: online or
					// offline (status non-zero means online), current and unique listeners, peak,
					// max and bitrate. Artist, album and year are always blanked for this path.
					if (result != null && result != DownloadResult.empty()) {
						info = System.getProperty("line.separator");
						// Example: item title "Station" with song title "News" gives "Station",
						// two line separators, then "News". An empty song title leaves just
						// "Station".
						trackTitle = result.getSongTitle().length() > 0 ?
							finalItem.title + info + info + result.getSongTitle() : finalItem.title;

						info = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						info += System.getProperty("line.separator") + getString(R.string
							.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners);
						info += System.getProperty("line.separator") + getString(R.string
							.metadata_peak_listeners, result.peakListeners);
						info += System.getProperty("line.separator") + getString(R.string
							.metadata_max_listeners, result.maxListeners);
						info += System.getProperty("line.separator") + getString(R.string
							.metadata_bitrate, result.bitrate);

					} else {
						trackTitle = finalItem.title;
					}
					trackShoutcast = info;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isUnseenHtml(finalItem.uri);
				}
			};
		} else {
			runner = null;
		}
		if (runner != null) {
			handler.post(runner);
		}
	}

	/**
	 * True only for a non-null URI that differs from the last failed one. A null URI gives false,
	 * so a live item with no URI never starts a download.
	 */
	private boolean isUnseenHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The same listener serves OK and Cancel. Callers tell them apart by the `which` argument, and
	 * the separate cancel listener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// endregion

	// region Style

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		// A swatch of -1 means no color, so the controls keep their current background. The title
		// color is applied in either case.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	private void applyToolbarTheme(int titleTextColor) {
		// Without an explicit color, take the default from the toolbar theme.
		if (titleTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleTextColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				primaryColor = titleTextColor;
			}
		} else {
			primaryColor = titleTextColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	// endregion

	// region Audio operations

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio17672_activity_title);
	}

	/**
	 * Returns "radio_event", the lower-cased type followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: super sets the content view, the stub must be inflated before the
		// buttons can be looked up, and the RecyclerView must exist before refreshList or
		// loadPlaylist can fill it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio17672_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The stub becomes the radio_controls layout. With NO_ID as the inflated id, the
			// inflated root keeps the id from that layout instead of taking the stub's.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean recreation = false;
		// Restores the dialog and status state. A pending info fetch counts as a recreation even
		// when no dialog was showing, which later forces a reload with no age allowance.
		if (savedInstanceState != null) {
			recreation = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = recreation;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				recreation = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotating the screen does not replay an
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-starting track 0 is allowed only on a fresh launch that did not come from the
		// notification.
		autoStart = savedInstanceState == null && !fromNotification;

		// If the manager is idle, an expandable playlist is loaded through it (a day's allowance,
		// 86400000 ms, or 0 when restoring info). Otherwise the playlist is built in place from
		// the resource arrays and shown right away. If the manager is busy, its broadcast will
		// deliver the playlist; the spinner is shown if it is expanding.
		if (!Radio17672_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array
				.Radio17672_track_types, R.array.Radio17672_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload immediately when restoring track info, otherwise accept a playlist up to a day old.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || recreation) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio17672/radio_playlist_128";
				expander = expander.addTracks(this, R.array.Radio17672_track_files, R.array
						.Radio17672_track_titles, R.array.Radio17672_track_descriptions, R.array
						.Radio17672_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array
					.Radio17672_track_types, R.array.Radio17672_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio17672_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation time is stored in lastRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes the controls take their colors from the toolbar theme before any swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
		// grant is now present, the parked sound request resumes through setAsSound, which still
		// checks storage permission. Otherwise the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionItem != -1) {
					setAsSound(pendingRequestCode, pendingPermissionItem);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled so its callback does not post dialog work for a destroyed
		// activity, and blinking stops.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playlist state are saved every time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog's scroll offset is read from the live view at save time, so it is current
		// rather than the value from when the dialog opened.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. A manager status of EXPANDED
		// triggers a new expansion; SAVED reloads with a one-day allowance; any other status
		// leaves the playlist as is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Radio17672_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is reread from the podcast preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent uses the START action with player type 3. bindRequested is set first so
		// a later playTrack does not bind a second time.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// it back to null, so every start and stop pair registers exactly once.
		if(audioServiceReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Set up a receiver for handling intents returned by SetRingtoneService
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Set up a receiver to get intents from PlaylistManager
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio17672_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens even if the connection never completed, which also drops a bind that
		// is still pending.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The cached view references are cleared so the next update looks them up and sets the
		// title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// endregion

	private void playTrack(int index) {
		// The playlist's current index moves even when nothing ends up playing. The item comes
		// from the adapter, so with no adapter or a null row, only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter itemAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
		final AudioItem item = itemAdapter != null ? itemAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setActive(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind, and the UI
			// updates when the connection arrives; otherwise it updates at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlayerUi();
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with the row layout, and later calls swap the
		// playlist into it. The saved scroll position is then applied.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio17672));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play runs here only when the service is already connected; otherwise
		// onServiceConnected handles it. The idle test is stopped, or paused on another playlist.
		// Both the index and the autoStart request are spent once they have been considered.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!autoStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoStart = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode comes from this screen's playlist, then the service, and falls back to
		// SEQUENTIAL.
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

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved position the list scrolls to row 0.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.action.LOAD", null, this,
			Radio17672_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio17672_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio17672_PlaylistManager.class);
		// The expander builds an empty playlist shell with this screen's name, modes and class. It
		// is handed over through the manager's static slot before the service starts, and the
		// resource ids tell the manager which arrays to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio17672/radio_playlist_128";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = getClass().getName();
		Radio17672_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio17672_track_files);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio17672_track_titles);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio17672_track_descriptions);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio17672_track_types);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio17672_playlist.json");
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/** Starts the refresh indicator, or remembers to start it once the menu item exists. */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		// startProgressWhenReady stays true only when the menu item did not exist yet, so
		// onCreateOptionsMenu can start the spinner later.
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is pushed to the service and the playlist, then stored by name under
		// "REPEAT_MODE" with a synchronous commit. A toast appears only when a message is given;
		// the menu passes null.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode status, String info) {
		// Both this playlist and the service's playlist get the new mode, which is stored by name
		// under "PLAYLIST_MODE".
		if (playlist != null) {
			playlist.shuffleMode = status;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = status;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", status.name());
				ed.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created lazily and reused; each message only replaces its text
			// before showing it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// region User interface updates

	private String getSoundTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the ringtone, notification and alarm types have labels; any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The request is parked first. Confirming opens the system write-settings screen for this
		// package with request code 50, and declining or cancelling clears the parked request.
		pendingRequestCode = requestCode;
		pendingPermissionItem = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	private void setAsSound(final int requestCode, final int position) {
		// Stored first because the rationale dialog and onRequestPermissionsResult read these
		// fields, not the arguments.
		pendingRequestCode = requestCode;
		pendingPermissionItem = position;
		// Set ringtone if file storage permission has been approved
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog reads pendingRequestCode when it fires, so it asks with the
				// same 1, 2 or 3 code that onRequestPermissionsResult maps back to a sound type.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio17672.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// With storage permission already granted, the code maps straight to a
				// RingtoneManager type and the parked request is cleared.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		}
	}

	private void setRingtone(int position, int ringtoneType) {
		// The checks run in order: external storage is mounted, a playlist exists, the index is
		// valid, the item is not a live stream, and a ringtone is not set on a device without a
		// phone. Only then does SetRingtoneService receive the item, the playlist folder and the
		// type; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			String errorMessage;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) :
					null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType ==
						RingtoneManager.TYPE_RINGTONE) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so this is always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void updatePlayerUi() {
		// Nothing changes unless the service is playing this screen's playlist. An inactive
		// service just shows "0:00". An active one sets the title (only when the title view
		// reference was cleared), shows the position and restarts the progress loop while playing.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (!audioService.isActive()) {
				setCurrentTime("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					setCurrentTime("0:00");
				}
				// This starts the one-second progress loop. It continues only while the service is
				// playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int resId = v.getId();

		// Play hands this playlist to the service and starts its current index, or 0 when there is
		// no playlist.
		if (resId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
					: 0);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio17672");
			}
		} else if (resId == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (resId == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (resId == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service.
			// Otherwise only the local cursor moves and the list is redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (resId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (resId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
					.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
					.audio_shuffle_is_off));
			}
		} else if (resId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. A null mode or
			// missing playlist counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
						.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
						.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
						.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/** Stores the list scroll position and the playlist state. */
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, meaning no row is fully visible, is saved
			// as 0. The playback state name and current track are stored with it when a playlist
			// exists.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the shown title so onSaveInstanceState can restore it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing this playlist.
		boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String time) {
		// The time view is looked up on first use and cached; the blinker only acts once it is
		// set.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// endregion

	// region Other callbacks

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist is equivalent to this one. Menu
		// actions, receivers and UI updates use it as a guard.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// An empty result array, which happens when the request is interrupted, counts as denied.
		// The position comes from pendingPermissionItem because the callback does not carry it.
		boolean granted = grantResults.length > 0 && grantResults[0] ==
			PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case 1:
				if (granted) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (granted) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (granted) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is cleared after every result, including codes that belong to the
		// superclass.
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	} // endregion

	// region ItemClickListener

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio17672");
	}

	// endregion

	// region Receivers

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.action.SAVE", null, this, Radio17672_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio17672_playlist.json");
		// The playlist goes to the manager through its static slot before the SAVE intent starts.
		Radio17672_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Hands the loaded playlist to the service, keeping the service's current track position. */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service has no playlist, the loaded one is handed over as is. When the
		// service's playlist neither matches this one nor is equivalent to the loaded one, the
		// method returns and the service is left alone.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				// When the service's playlist matches this one, only its playback state is copied.
				// Otherwise the service's current index is carried over to the loaded playlist.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service list's index is kept when it points at the service's current
					// item. Otherwise the item is found in the loaded list by identity, then by
					// URI. Example: index -1 with the current item at loaded row 5 sets the loaded
					// index to 5; a miss leaves the index unchanged.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = loadedPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded playlist takes the service's playback state before replacing the
				// service's playlist, so the UI keeps showing the right state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Synchronizes the download cache states with the playlist and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The `activity` field must be set before execution, because the background work reads all
		 * its state through it. The task returns a Boolean that onPostExecute uses to redraw the
		 * list.
		 */
		Radio17672 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Needs both a playlist and the cache service. Each cached URI is checked against its
			// file on disk: a pinned entry whose file is gone is unpinned; a DOWNLOADED entry is
			// pinned if the file exists and reset to NONE if not.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheReady = StorageUtils.isExternalStorageAvailable();
				boolean wifiAvailable = StorageUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// sameItem is only acted on together with samePlaylist, so items are matched
					// against the service's current item only when the service plays this
					// playlist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean sameItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								// A file counts as present only when storage is available, the
								// entry has a non-empty file name and that path exists.
								boolean fileExists = cacheReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									// URL was pinned, but cached file has been removed.
									activity.audioCacheService.setPinned(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									// Downloaded file should be marked as pinned.
									activity.audioCacheService.setPinned(url, true);
								} else {
									// Cached file has been removed.
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// When downloads are allowed, QUEUED remote, non-live items start
							// downloading. A PLAYING or STREAMING entry that is not the service's
							// current item is set to STOPPED.
							if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
								// Sync service and cache state.
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED to match
						// the service; a stopped service leaves it unchanged.
						if (samePlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else
				{
					// Without a service, only the file and pin checks run.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								boolean fileExists = cacheReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setPinned(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									// Downloaded file should be marked as pinned.
									activity.audioCacheService.setPinned(url, true);
								} else {
									// Cached file has been removed.
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// Preparing and Playing show the pause button and start blinking. Stopped resets the
			// bar and time and blanks the title unless it is the no_track placeholder. Paused
			// stops blinking. The list is redrawn after every state change.
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						// The seek bar is looked up only here; the other handlers update it only
						// after that has happened.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0 ms.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While the service is stopped, any
				// other text is blanked unless the placeholder is already showing, matching the
				// Stopped handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check runs before the playlist field is replaced, so it compares the
				// service's list with the old playlist; a service without a playlist always needs
				// the update.
				boolean playerNeedsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the swap, so the loaded playlist keeps the old
				// playlist's setting, while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio17672_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// After the sync the list is refreshed, which may also use up a pending
					// auto-play, and the adopted playlist is saved straight away.
					refreshList();
					savePlaylist();
					if (playerNeedsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt by expansion, and
				// PLAYLIST_EXPANDED delivers the result.
				expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case, without an explicit save, since expandPlaylist
				// asked the manager to save after expanding.
				boolean playerNeedsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio17672_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playerNeedsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no expanded playlist arrived.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been saved
			} else if ("com.mivorio.dev5592.app130677.Radio17672.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING has a visible effect, stopping the refresh spinner;
					// other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// endregion

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
