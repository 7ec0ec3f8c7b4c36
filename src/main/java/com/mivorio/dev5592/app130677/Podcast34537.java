/*
 * Runs a podcast episode list screen. It shows a playlist in a RecyclerView, lets the user play,
 * download, share or set episodes as sounds, and sends playback commands to AudioService as
 * intents. The playlist is either built here from resource arrays or, when expandable, loaded,
 * expanded and saved by Podcast34537_PlaylistManager, which reports back by local broadcast and
 * hands lists over through its static shared slot. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop unbinds and unregisters them.
 * CacheSyncTask matches cache records against files on disk and against what the service is
 * playing, then redraws the list. Track details use two managed dialogs: a progress dialog whose
 * preparation starts a metadata fetch, then an info dialog filled from the trackInfo fields.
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

public class Podcast34537 extends MivorioActivity
		implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * The cache service makes CACHE_FILE its current index file and loads MY_CACHE_FILE unless it
	 * is already marked; the cache LOADED broadcast starts a new sync only for one of these two
	 * names.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String MY_CACHE_FILE = "Podcast34537_cache.dat";
	/**
	 * Name under which the playlist manager loads, expands and saves this screen's playlist;
	 * download-and-play pending intents also carry a load intent for it.
	 */
	private static final String PLAYLIST_FILE = "Podcast34537_playlist.json";
	/**
	 * Sentinel for no track, used for autoPlayTrack and for index lookups in syncServicePlaylist.
	 */
	private static final int NO_TRACK = -1;

	/**
	 * Managed dialog ids. TRACK_ITEM_DIALOG_ID is the 'getting track info' progress dialog whose
	 * preparation starts the fetch. TRACK_INFO_DIALOG_ID is the result dialog that replaces it.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_ITEM_DIALOG_ID = 3;
	/**
	 * Request code for the system write-settings screen. It differs from the RingtoneType values 1
	 * to 3, which are the runtime permission request codes, so onActivityResult and
	 * onRequestPermissionsResult never act on each other's requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Maximum age of a saved playlist passed to the playlist manager: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_REFRESH_MILLISECS = 86400000L;
	/**
	 * Extra naming the index the episode screen opens on; the list itself travels through the
	 * manager's shared playlist slot.
	 */
	private static final String PARM_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Intent extra read only on a fresh creation. A value of 0 or more is played once, by
	 * whichever of the service connection or refreshTrackList handles it first.
	 */
	private static final String INTENT_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
	/**
	 * The bundle keys below carry the info dialog state, a pending fetch item and the refresh
	 * flags across recreation. onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Keys in this activity's own preferences, written together by saveListPosition.
	 */
	private static final String LIST_INDEX_PREF_KEY = "listIndex";
	private static final String PLAYER_STATE_PREF_KEY = "playerState";
	private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

	/**
	 * Texts shown by the track info dialog; onPrepareDialog hides any section whose text is null
	 * or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null only while the progress dialog's fetch
	 * is pending, and it is saved in the bundle so a recreated activity still knows it.
	 */
	AudioItem trackInfoItem = null;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * isNewHtml compares this value with a live stream's URI. A match skips the server fetch and
	 * shows the item with an empty result. The field is volatile so a write from one thread is
	 * seen by others.
	 */
	volatile String lastBadHtml;
	/**
	 * Static, so every instance shares it; when false, the download entries are left out of the
	 * context menu.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * One checker shared by all instances through a static field.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist comes from the playlist manager rather than from the resource arrays
	 * in onCreate. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private String statusText;
	private CacheStatusSource cacheSource;

	/**
	 * Set by audioServiceConnection and cleared in onDestroy. Every use checks for null because
	 * binding completes asynchronously.
	 */
	private AudioService audioService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	/**
	 * Starts at NO_TRACK, so onCreate replaces it with AppUtils.getAccentColor. It is later passed
	 * to AppUtils.getAppName for the fallback share text.
	 */
	int artIndex = NO_TRACK;
	/**
	 * Latest cache sync task. Each service connection or cache LOADED broadcast starts a new one,
	 * and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * needRefresh keeps the refresh menu item. refreshSpinning records a spinner start that was
     * asked for before that item existed.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
	/**
	 * When true and no explicit track was requested, track 0 is played on service connection or
	 * list refresh.
	 */
	private boolean autoPlayFirst;
	/**
	 * One reused toast, so repeated toggles replace its text instead of queueing new toasts.
	 */
	private Toast toast;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Bound means the connection has arrived. BindRequested means bindService was called and the
	 * connection may still be pending. onStart binds only when both are false, and onStop unbinds
	 * when either is true.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private View trackInfoView;
	/**
	 * True while the info dialog is up. The dialog's button or cancel clears it, and it is saved
	 * so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;

    private boolean retainingInstance;
	/**
	 * Ringtone type and track index carried across a permission prompt; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;

	private int shadowColor = -536870913;
	private int highlightColor = -536870913;
	private int toolbarColor;
	int trackInfoScrollY;
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Gates for the ringtone, notification and alarm context actions and for the share entries;
	 * only the two share flags start true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Main-thread handler; the metadata listeners post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code because
	 * the platform reuses an existing PendingIntent when the code and the intent's action,
	 * component and data match, and extras alone don't distinguish two tracks.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
	                                             Playlist playlist,
	                                             int trackIndex,
	                                             String trackTitle,
	                                             int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds an AudioService PLAY intent for one track. It carries the index, player type 2, the
	 * playlist id when known, the manager's action prefix, the title when non-empty, and a nested
	 * PendingIntent that asks the playlist manager to load PLAYLIST_FILE under its own
	 * RequestCodes.next() code.
	 */
	private static Intent createPlayIntent(Context context,
	                                       Playlist playlist,
	                                       int trackIndex,
	                                       String trackTitle) {
		Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast34537_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
		Intent plIntent = Podcast34537_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
				RequestCodes.next(), plIntent, 0));
		return playIntent;
	}

	/**
	 * Builds 'listening to' share text from the title, an optional parenthesised album, artist and
	 * formatted date, then the URI. Title Intro, album Season, artist Host and no date give 'Intro
	 * (Season, Host) ' followed by the URI. With no title only the URI is used, and with neither,
	 * an empty string is formatted in.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one extra field exists, so a bare title
				// never gets '()'.
				if (hasAlbum || hasArtist || hasYear) {
					String separator = ", ";

					itemTitle += " (";

					if (hasAlbum) {
						itemTitle += album;

						if (hasArtist) {
							itemTitle += separator + artist;
						}
					} else if (hasArtist) {
						itemTitle += artist;
					}

					if (hasYear) {
						if (hasAlbum || hasArtist) {
							itemTitle += separator;
						}

						// DateParser turns the stored date string into a Date, which is then
						// formatted for the device locale as an abbreviated date.
						Date date = DateParser.parse(year);
						itemTitle += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					itemTitle += ")";
				}

				// The title is non-empty at this point, so this adds the space before the URI.
				if (itemTitle.length() > 0)
					itemTitle += " ";

				trackName = itemTitle + item.uri;
			} else {
				String audioUri = item.uri;

				if (audioUri != null && audioUri.length() > 0)
					trackName = item.uri;
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Records the pending request, then sets the sound at once if storage writing is already
	 * granted. Otherwise it asks for WRITE_EXTERNAL_STORAGE with the ringtone type as request
	 * code, showing a rationale dialog first when the platform says one is due.
	 * onRequestPermissionsResult then finishes the request using pendingPermissionItem.
	 */
	private void requestRingtoneSet(final int ringtoneType, final int index) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionGroup still holds ringtoneType here, so the
								// same 1 to 3 code reaches onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Podcast34537.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair, so a later result can't act
								// on a stale track.
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Podcast34537.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the local type constants to RingtoneManager types. An unknown type does
			// nothing, but the pending pair is still cleared below.
			switch (ringtoneType) {
				case RingtoneType.RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case RingtoneType.NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RingtoneType.ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILE, accepting a saved copy no older
	 * than maxAgeMillis. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.LOAD", null, this,
				Podcast34537_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows track info in a dialog. If the result carries server info, status,
	 * listener counts and bitrate are shown as well.
	 *
	 * @param item - the item to show information about
	 * @param result - result from server fetch
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clearing the task and item first marks the fetch finished, so onSaveInstanceState no
		// longer saves the item.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Dialog changes are posted to the main-thread handler so they run on the UI thread
			// whichever thread the caller used.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// remove 'Getting Track Info' dialog
					removeDialog(TRACK_ITEM_DIALOG_ID);
					String status = "";
					String description;

					// An absent or empty result, which is what a URI matching lastBadHtml
					// produces, shows only the item's own title and description.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						description = item.description;
					} else {
						String nl = System.getProperty("line.separator");
						String itemDescription = item.description;

						// A non-empty song title from the server goes two line breaks below the
						// item title. Item 'Radio' and song 'Tune' give 'Radio', a blank line,
						// then 'Tune'.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status block lists online or offline, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line.
						if (result.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						status += nl + getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners);
						status += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
						status += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
						status += nl + getString(R.string.metadata_bitrate, result.bitrate);
						description = itemDescription;
					}

					trackInfoShoutcast = status;
					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the scroll position resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its enum name under
	 * REPEAT_MODE in the preferences file named after SoundBoardActivity. It shows toastMessage
	 * only when that text is non-empty, so menu callers pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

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
	 * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
	 * its which argument. Dismissing with back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener okClickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		dialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Returns true for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the pending request and offers to open the system write-settings screen for this
	 * package. When that screen returns, onActivityResult continues through requestRingtoneSet if
	 * access was granted.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
						Podcast34537.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Local sound kinds that also serve as runtime permission request codes; RingtoneManager's own
	 * TYPE_ constants are used only when the sound is actually set.
	 */
	private static class RingtoneType {
		static final int RINGTONE = 1;
		static final int NOTIFICATION = 2;
		static final int ALARM = 3;

		private RingtoneType() {}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34537_activity_title);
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
		// Delegates to the shared static checker with the 'material' key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Resumes a pending ringtone request once the write settings screen returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// Both the pending type and the pending item must be set, so a result that arrives
				// after the pair was cleared starts nothing.
				if (canWriteSettings()) {
					if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
						requestRingtoneSet(pendingPermissionGroup, pendingPermissionItem);
					}
				} else {
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the activity's playlist to the service and starts its current index, or 0
			// when there is no playlist, with player type 2.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					getPodcastEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34537");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the list's own cursor moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on getPlaybackOrder. Only the
				// playlist field changes; the service isn't told here.
				Playlist.ShuffleMode sequential = getPlaybackOrder();
				String stateText;

				if (sequential == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					stateText = getString(R.string.audio_shuffle_is_on);
					if (playlist != null)
						playlist.shuffleMode = mode;
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					stateText = getString(R.string.audio_shuffle_is_off);
					if (playlist != null)
						playlist.shuffleMode = mode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(stateText);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each menu item carries the track index as its item id and the action as its group id, as
		// added in onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		boolean handled = false;

		if (trackIndex != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();

			// Group 6 opens the track info flow. Groups 1 to 4 are ringtone, notification, alarm
			// and share, and 11 to 19 are cache and playback actions. Every group ends as handled
			// except those the inner switch doesn't know, which go to the base class.
			if (groupId != 6) {
				switch (groupId) {
					case 1: { // set as ringtone
						// Each sound action needs its allowed flag. Without write-settings access
						// it first goes through the settings screen, then through the storage
						// permission, before setRingtone runs.
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestRingtoneSet(RingtoneType.RINGTONE, trackIndex);
							} else {
								requestWriteSettingsPermission(RingtoneType.RINGTONE, trackIndex);
							}
						}
						break;
					}

					case 2: { // set as notification sound
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestRingtoneSet(RingtoneType.NOTIFICATION, trackIndex);
							} else {
								requestWriteSettingsPermission(RingtoneType.NOTIFICATION, trackIndex);
							}
						}
						break;
					}

					case 3: { // set as alarm sound
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestRingtoneSet(RingtoneType.ALARM, trackIndex);
							} else {
								requestWriteSettingsPermission(RingtoneType.ALARM, trackIndex);
							}
						}
						break;
					}

					case 4: { // share
						if (contextShareEnabled) {
							Intent shareIntent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);

								if (audioItem != null) {
									String trackDescription = describeTrack(audioItem);

									// Falls back to naming the app when the description comes back
									// empty.
									if (trackDescription.length() == 0) {
										trackDescription = getString(R.string.listening_to,
												AppUtils.getAppName(this, artIndex));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}

						break;
					}

					default:
						Intent intent;

						switch (groupId) {
							case 11: { // download and play
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										// Download-and-play applies only to remote, non-live
										// items. The cache service fires the pending intent built
										// here after the download, which starts AudioService on
										// this track. A bound cache service is called directly;
										// otherwise the same request is sent as a DOWNLOAD intent.
										if (audioItem.isRemote()) {
											if (!audioItem.type.isLiveStream()) {
												int requestCode = RequestCodes.next();
												PendingIntent pi = createPlayPendingIntent(
														this, playlist, trackIndex, audioItem.title, requestCode);

												if (pi != null) {
													if (audioCacheService != null) {
														audioCacheService.startDownload(audioItem.uri,
																false, true, pi);
													} else {
														intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(), AudioCacheService.class);
														intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
														intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
														intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
														startService(intent);
													}
													getPodcastEventName();
													getActivityTitleForAnalytics();
													Analytics.trackEvent("Podcast", "Play", "Podcast34537");
												} else {
													Toast.makeText(this, R.string.error_unable_to_start_audio_service,
															Toast.LENGTH_LONG).show();
												}
											}
										}
									}
								}
								break;
							}

							case 12: { // download
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										if (audioItem.isRemote()) {
											if (!audioItem.type.isLiveStream()) {
												// A plain download makes the same remote and
												// non-live checks, with autoplay off.
												if (audioCacheService != null) {
													audioCacheService.download(audioItem.uri, false);
												} else {
													intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(), AudioCacheService.class);
													intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
													intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
													startService(intent);
												}
											}
										}
									}
								}
								break;
							}

							case 13: { // cancel download
								// Cancelling needs a bound cache service; without one, nothing is
								// sent.
								if (playlist != null && audioCacheService != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
									}
								}
								break;
							}

							case 14: // stream
							case 15: // play
								playTrackAt(trackIndex);
								getPodcastEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast34537");
								break;

							// Pause and stop act only when the service holds this playlist and
							// this track is its current one; the service is marked active with
							// player type 2 first.
							case 16: // pause
								if (audioService != null && playlist != null &&
										playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(trackIndex)) {
									handled = true;
									audioService.playerType = 2;
									audioService.setActive(true);
									intent = new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass());
									startService(intent);
								}
								break;

							case 17: // stop
								if (audioService != null && playlist != null &&
										playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(trackIndex)) {
									handled = true;
									audioService.playerType = 2;
									audioService.setActive(true);
									intent = new Intent(audioService.getStopAction(), null,
											this, audioService.getClass());
									startService(intent);
								}
								break;

							// Rewind on the playing track seeks to 0 and clears its saved cache
							// progress. For any other track only the saved progress is reset, so
							// the next play starts from the beginning. The list redraws only when
							// something changed.
							case 18: { // rewind
								if (audioService != null && playlist != null) {
									if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(trackIndex)) {
										handled = true;
										audioService.playerType = 2;
										audioService.setActive(true);
										audioService.seekTo(0);

										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
										}
									} else if (audioCacheService != null) {
										handled = true;
										audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
									}

									if (handled) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							}

							case 19: { // delete file
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										// Without a bound cache service the deletion is sent as a
										// DELETE intent. With one, it is done directly and the
										// break skips startService.
										if (audioCacheService == null) {
											intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
										} else {
											audioCacheService.deleteCachedFile(audioItem.uri);
											break;
										}
										startService(intent);
									}
								}
								break;
							}

							default:
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else {
				// Group 6 stores the item and shows the progress dialog, whose onPrepareDialog
				// starts the metadata fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(TRACK_ITEM_DIALOG_ID);
					}
				}
			}

			handled = true;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast34537_activity_title);

		// The recycler gets its layout manager here; refreshTrackList creates its adapter once a
		// playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (artIndex == -1) {
			artIndex = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;

        // A recreated activity restores the info dialog fields, the refresh flags and the last
        // status text. A saved trackInfoItem means a fetch was pending, which also counts as
        // restoring track info.
        if (savedInstanceState != null) {
	        restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
	        lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
	        trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
	        if (trackInfoItem != null)
		        restoringTrackInfo = true;
	        trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
	        trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
	        trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
	        trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
	        trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
	        trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
	        trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

	        if ((statusText = savedInstanceState.getString("StatusText")) != null)
	        setTrackTitle(statusText);
	        refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
	        needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
	        playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
	        restoringTrackInfo = false;
        }

	    Intent intent = getIntent();

	    // The auto-play extra is read only on a fresh start, so recreation never replays the
	    // track.
	    if (intent != null && savedInstanceState == null) {
		    autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK_INDEX, NO_TRACK);
		    intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
	    }

	    autoPlayFirst = false;

	    // When the playlist manager isn't busy, the list is either requested from it or built here
	    // from the resource arrays. When it is busy, its pending broadcast supplies the list and
	    // only the expandable flag and spinner state are set up.
	    if (!Podcast34537_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34537_track_types,
			        R.array.Podcast34537_track_files);

	        if (playlistExpandable) {
		        needRefresh = true;
		        // a fresh start may use a cached playlist up to a day old
	            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DEFAULT_REFRESH_MILLISECS : 0L);
	        } else {
		        // A non-expandable list is built at once from the file, title, description and
		        // type arrays, with repeat off and the current shuffle order, and shown
		        // immediately.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.name = "Podcast34537/podcast_playlist_37";
		        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast34537_track_files,
				        R.array.Podcast34537_track_titles, R.array.Podcast34537_track_descriptions,
				        R.array.Podcast34537_track_types);
		        tracks.source = Playlist.PlaylistSource.MANUAL;
		        tracks.shuffleMode = getPlaybackOrder();
		        tracks.repeatMode = Playlist.RepeatMode.OFF;
		        tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34537_Episode";
		        playlist = tracks.build();
		        refreshTrackList();
	        }
	    } else {
		    if (savedInstanceState == null) {
			    needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34537_track_types,
					    R.array.Podcast34537_track_files);
		    }

		    if (Podcast34537_PlaylistManager.isExpanding(this))
			    startRefreshSpinner();
	    }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
    }

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// OK or cancel clears showingTrackInfo, which stops onPrepareDialog filling the
				// dialog and onSaveInstanceState restoring it.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}

			case TRACK_ITEM_DIALOG_ID: {
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);

				dialog = gettingInfoDialog;
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch, clears it and removes
				// the dialog, so a later request builds the dialog fresh.
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_ITEM_DIALOG_ID);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When enabled, the share action is forced onto the toolbar with a share icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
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

		// The refresh item exists only when needRefresh is set, which onCreate does for
		// manager-backed lists. Keeping the reference lets the spinner start, and a start
		// requested before the menu existed runs now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and drops the references held for it before the base class
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;

		switch (item.getItemId()) {
			// Opens the episode screen on the playing track only when the service holds this
			// playlist and the list has a current index; the list travels through the manager's
			// shared slot. Otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();

					if (sameList && currentIndex != -1) {
						intent = new Intent(this, Podcast34537_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(PARM_TRACK_INDEX, currentIndex);
						Podcast34537_PlaylistManager.setSharedPlaylist(playlist);
					}
				}

				if (intent == null)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// Refresh saves the scroll position, then asks the manager to expand the playlist
			// again; PLAYLIST_EXPANDED brings the new list back.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getPodcastEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast34537");
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			// Share text prefers the service's now-playing text plus the current item's URI, then
			// a description of the list's current item, then the app name.
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, text);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					String tmpText = describeTrack(playlist.getCurrentItem());
					if (tmpText.length() > 0)
						shareText = tmpText;
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, artIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			// Shuffle menu entries change the playlist and return unhandled, so the base class
			// also sees the selection.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
					playlist.shuffleMode = mode;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
					playlist.shuffleMode = mode;
				handled = false;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(stopIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		// Any entry that produced an intent counts as handled and launches it.
		if (intent != null) {
			handled = true;
			startActivity(intent);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the first fully visible row and the playback state each time the screen leaves the
		// foreground.
		saveListPosition();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// Fills the info dialog from the trackInfo fields. Artist, album, year, server
				// status and description each show their heading, divider and text only when the
				// text is non-empty; otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView;
					TextView descriptionView;
					View heading;
					View line;
					TextView bodyView;

					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle;

						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (bodyView != null) {
							bodyView.setText(trackInfoArtist);
							bodyView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (bodyView != null)
							bodyView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (bodyView != null) {
							bodyView.setText(trackInfoAlbum);
							bodyView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (bodyView != null)
							bodyView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (bodyView != null) {
							bodyView.setText(trackInfoYear);
							bodyView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (bodyView != null)
							bodyView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (bodyView != null) {
							bodyView.setText(trackInfoShoutcast);
							bodyView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (bodyView != null)
							bodyView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after layout, restoring the
								// saved offset or 0 for a new result.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case TRACK_ITEM_DIALOG_ID: {
				// Preparing the progress dialog starts the fetch. Live streams query the server
				// through Downloader unless their URI equals lastBadHtml, asset items read tags
				// from the packaged file, and other items use RemoteInfoTask. The task is stored
				// so that cancelling the dialog can stop it.
				final AudioItem myTrackInfoItem = trackInfoItem;

				if (myTrackInfoItem != null) {
					if (myTrackInfoItem.type.isLiveStream()) {
						if (isNewHtml(myTrackInfoItem.uri)) {
							trackInfoItem = myTrackInfoItem;
							Downloader.DownloadListener listener = new Podcast34537TrackInfoDownloadListener(this, myTrackInfoItem);
							Downloader downloader = new Downloader(listener);

							trackInfoTask = downloader;
							downloader.execute(new String[] { myTrackInfoItem.uri });
						} else {
							showTrackInfo(myTrackInfoItem, DownloadResult.empty());
						}
					} else {
						trackInfoItem = myTrackInfoItem;

						// Shared by the asset and remote tasks. Each tag falls back to the item's
						// own value when empty, the server status section is cleared, and the
						// progress dialog is replaced by the info dialog on the main thread.
						final TrackInfoTask.Listener metaDataCompleteListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// remove 'Getting Track Info' dialog
											removeDialog(TRACK_ITEM_DIALOG_ID);
											trackInfoTitle = (title != null && title.length() > 0) ? title : myTrackInfoItem.title;
											trackInfoArtist = (artist != null && artist.length() > 0) ? artist : myTrackInfoItem.artist;
											trackInfoAlbum = (album != null && album.length() > 0) ? album : myTrackInfoItem.album;
											trackInfoYear = (year != null && year.length() > 0) ? year : myTrackInfoItem.date;
											trackInfoDescription = myTrackInfoItem.description;
											trackInfoShoutcast = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						};

						if (myTrackInfoItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(metaDataCompleteListener);
							trackInfoTask = assetInfoTask;
							try {
								String filename = myTrackInfoItem.uri;
								String folder = playlist != null ? playlist.folder : null;

								// Asset paths are relative to the playlist folder: folder 'ep' and
								// URI 'a.mp3' open 'ep/a.mp3', while a null or empty folder leaves
								// the URI as is.
								if (folder != null && !"".equals(folder))
									filename = folder + "/" + filename;

								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// remove 'Getting Track Info' dialog
											removeDialog(TRACK_ITEM_DIALOG_ID);
											trackInfoTitle = myTrackInfoItem.title;
											trackInfoDescription = myTrackInfoItem.description;
											trackInfoArtist = myTrackInfoItem.artist;
											trackInfoAlbum = myTrackInfoItem.album;
											trackInfoYear = myTrackInfoItem.date;
											trackInfoShoutcast = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metaDataCompleteListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { myTrackInfoItem.uri });
						}
					}
				} else {
					// remove 'Getting Track Info' dialog
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_ITEM_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump-to-current item is visible only under the same conditions onOptionsItemSelected
		// checks before opening the episode.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

		if (gotoItem != null) {
			boolean show = false;

			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				show = sameList && currentIndex != -1;
			}
			gotoItem.setVisible(show);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the RingtoneType values sent by requestRingtoneSet. A grant
		// sets the sound for pendingPermissionItem, and the pending pair is cleared afterwards
		// whatever the outcome.
		switch (requestCode) {
			case RingtoneType.RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RingtoneType.NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case RingtoneType.ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the background re-syncs a manager-backed list. An EXPANDED status starts
		// a fresh expansion, SAVED reloads the file with the one-day age limit, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast34537_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_REFRESH_MILLISECS);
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
		// Set when the activity is retained across a configuration change; the next onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch item is saved so the recreated activity still knows what to fetch;
		// onCreate treats it as restoring track info.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing. Otherwise the key isn't written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

	    // Binds AudioService unless a binding is already connected or pending.
	    if (!audioServiceBound && !audioServiceBindRequested) {
		    audioServiceBindRequested = true;

		    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
				    this, AudioService.class);

		    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }

	    // The cache service is started as well as bound, so it keeps running outside the binding.
	    // If the connection already exists, its cache files are set again instead.
	    if (!cacheBound && !cacheBindRequested) {
		    cacheBindRequested = true;
		    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
				    getApplicationContext(), AudioCacheService.class);

		    startService(cacheIntent);
		    bindService(cacheIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
	    } else if (cacheBound && audioCacheService != null) {
		    audioCacheService.setCurrentFile(CACHE_FILE);
		    audioCacheService.loadCacheFileIfNotMarked(MY_CACHE_FILE);
	    }

	    // Each receiver is registered only when its field is null. onStop unregisters and nulls
	    // all four, so every start registers them afresh.
	    if (audioCacheReceiver == null) {
		    IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
		    cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
		    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new AudioCacheServiceReceiver();

		    if (audioCacheReceiver != null)
			    localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
	    }

	    if (audioServiceReceiver == null) {
		    IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();

		    if (audioServiceReceiver != null)
			    localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
	    }

	    if (setRingtoneReceiver == null) {
		    IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
		    setRingtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
		    setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();

		    if (setRingtoneReceiver != null)
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.ERROR");
		    playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();

		    if (playlistManagerReceiver != null)
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	    }
    }

	@Override
	public void onStop() {
		super.onStop();

		// A manager-backed list is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast34537_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter drops its cache source and the cache is asked to save before the cache
		// service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so they are looked up again after the next start, and the
		// spinner stops with refreshSpinning cleared.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// A swatch colour of -1 leaves toolbarColor unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Track to play once, set only from a fresh launch intent.
	 */
	private int autoPlayTrack = NO_TRACK;

	private int displayRotation = -1;
	/**
	 * On connect, the activity and the service settle on one playlist. If the service holds a
	 * non-empty copy of this list, the activity adopts the service's object and gives it to the
	 * adapter. If the service has no list or an empty one, it receives the activity's list. A
	 * different non-empty list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, whose reference yields the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;

						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					audioService.setActive(true);
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// The service counts as idle when it is stopped, or paused on another playlist. A
				// pending auto-play index, such as 3 from the launching intent, plays only then
				// and is cleared either way, so a later reconnection won't replay it.
				// autoPlayFirst plays track 0 under the same rule.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = NO_TRACK;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (serviceIdle) {
						playTrackAt(0);
					}
					autoPlayFirst = false;
				}
			}

			// Rebuilds the menu so the jump-to-current item reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Makes CACHE_FILE current and loads MY_CACHE_FILE unless it is already marked; the
			// resulting LOADED broadcast starts another sync in AudioCacheServiceReceiver.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILE);
			audioCacheService.loadCacheFileIfNotMarked(MY_CACHE_FILE);
			// A cache connection also reactivates the audio service when it holds this playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCacheStatusSource(null);
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. The first run hides it
	 * because timeVisible starts false.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time every second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has none, which is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposts itself every 1000 ms only while playing, so the loop ends by itself
					// when playback stops or pauses.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast34537.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles cache service broadcasts. Status changes redraw the list, deletions toast only for
	 * URIs in this playlist, a load of either cache file starts a new sync and redraws, and errors
	 * show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast34537.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

				if (filename != null &&
						(filename.equals(CACHE_FILE) || filename.equals(MY_CACHE_FILE))) {
					Podcast34537.this.cacheSyncTask = new CacheSyncTask();

					if (Podcast34537.this.cacheSyncTask != null)
						Podcast34537.this.cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast34537.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the bound service holds this playlist, so another
			// list's playback can't move this screen's seek bar or title.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time text; without a seek bar, the
				// time text isn't updated either.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors replace the track title and are stored in statusText, so they survive
				// recreation.
				String errorText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and finds the title view lazily because
	 * onStop and playTrackAt drop the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Receives the ringtone service's result broadcasts; neither outcome changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list is taken from the manager's
	 * shared slot with repeat off and the current shuffle order, synced to the service and shown.
	 * A failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// play is true when the service is bound and holds either no playlist or this one,
				// checked against the list shown before the swap. A bound service on another
				// playlist gives false and keeps its own list.
				boolean play = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast34537.this.getPlaybackOrder();

				Playlist sharedPlaylist = Podcast34537_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					Podcast34537.this.playlist = sharedPlaylist;
					Podcast34537.this.playlist.repeatMode = repeatMode;
					Podcast34537.this.playlist.shuffleMode = shuffleMode;
					Podcast34537.this.syncServicePlaylist(Podcast34537.this.playlist);
					Podcast34537.this.refreshTrackList();
					// The loaded list is written back through savePlaylistToFile. The expanded
					// branch doesn't do this because expandPlaylist asks the manager to save after
					// expanding.
					Podcast34537.this.savePlaylistToFile();

					if (play) {
						audioService.setPlaylist(Podcast34537.this.playlist);
						audioService.playerType = 2;
					}
					Podcast34537.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast34537.this.expandPlaylist();
			} else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast34537.this.getPlaybackOrder();

				Playlist sharedPlaylist = Podcast34537_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					Podcast34537.this.playlist = sharedPlaylist;
					Podcast34537.this.playlist.repeatMode = repeatMode;
					Podcast34537.this.playlist.shuffleMode = shuffleMode;
					Podcast34537.this.syncServicePlaylist(Podcast34537.this.playlist);
					Podcast34537.this.refreshTrackList();

					if (play) {
						audioService.setPlaylist(Podcast34537.this.playlist);
						audioService.playerType = 2;
					}
					Podcast34537.this.supportInvalidateOptionsMenu();
				}

				// The spinner stops whether or not the shared slot held a list.
				Podcast34537.this.stopRefreshSpinner();
			} else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name the enum doesn't define.
					// Only ERROR_EXPANDING changes anything, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							Podcast34537.this.stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds a list that isSamePlaylist accepts as this
		// one.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			return true;
		return false;
	}

	// Hands the new playlist to the audio service, keeping the position of the track it is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// matches is checked against the playlist field, which both callers have already
				// set to newPlaylist. When it fails and the service holds a different list,
				// nothing is handed over. When it holds the same list, the playing index is
				// carried across.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int playingIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item there is the one it is
					// serving. Otherwise that item is looked up in the new list by equality, then
					// by URI. Example: service index -1, serving URI X, and X at index 4 in the
					// new list, so the new list's current index becomes 4.
					if (playingIndex == NO_TRACK ||
							!AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem servingItem = audioService.getCurrentItem();

						if (servingItem != null) {
							playingIndex = newPlaylist.indexOf(servingItem);
							if (playingIndex == NO_TRACK) {
								playingIndex = newPlaylist.indexOfUri(servingItem.uri);
							}
						} else {
							playingIndex = NO_TRACK;
						}
					}

					// An index that isn't found leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// Reached when the lists match or are the same playlist; copying the service's
				// playback state lets the rows show the right play state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use; otherwise it swaps in the current playlist and cache
	 * source. It then restores the saved scroll row, and with a playlist and a bound service it
	 * handles a pending auto-play request under the same idle rule as the service connection.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast34537));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheStatusSource(audioCacheService);
			}
		}
		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = NO_TRACK;
		} else if (autoPlayFirst) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * Moves the list cursor, then starts playback only if the adapter has an item at that index
	 * and the service is bound. A saved cache progress of 0 or more is sent as SEEK_TO so a partly
	 * heard episode resumes; a stored progress of 90000 is passed on unchanged.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;

		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);

				if (progress >= 0) {
					serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
				}
			}

			startService(serviceIntent);
			// Clearing the view reference makes setTrackTitle look the view up again.
			trackTitleView = null;

			// If the service connection is gone, the play intent is reused to bind again.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Takes the playlist's shuffle mode first, then the service's, and otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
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

    private void restoreListPosition() {
	    // Scrolls to the row saved under listIndex, or to 0 when none was saved.
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    int topRow = 0;

	    if (preferences != null) {
		    topRow = preferences.getInt(LIST_INDEX_PREF_KEY, 0);

		    if (layoutManager != null)
			    layoutManager.scrollToPosition(topRow);
	    }
    }

	private void saveListPosition() {
		if (layoutManager != null) {
			// Records the first fully visible row; RecyclerView reports NO_POSITION when there is
			// none, which is stored as 0. The playback state and current index are stored
			// alongside when a playlist exists.
			int lastVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastVisibleRow == RecyclerView.NO_POSITION) {
				lastVisibleRow = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF_KEY, lastVisibleRow);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23, apps need no runtime grant to write system settings, so this returns true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean timeVisible = false;

	private static boolean isExternalStorageMounted() {
		// True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Counts the device as a phone when it has telephony or when no TelephonyManager is
		// available; only PHONE_TYPE_NONE counts as not a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks everything before handing off to SetRingtoneService: external storage must be
	 * mounted, a playlist present, the index valid and the item not a live stream, and a ringtone
	 * needs a phone device. Each refusal shows a toast. An unknown type throws
	 * IllegalArgumentException when a refusal message has to name it.
	 */
	private void setRingtone(int position, int ringtoneType) {
		Playlist pl = playlist;

		if (isExternalStorageMounted()) {
			if (pl != null) {
				AudioItem item = pl.isValidIndex(position) ? pl.getItem(position) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						int resId;

						switch (ringtoneType) {
							case RingtoneManager.TYPE_NOTIFICATION:
								resId = R.string.notification_sound;
								break;

							case RingtoneManager.TYPE_ALARM:
								resId = R.string.alarm_sound;
								break;

							case RingtoneManager.TYPE_RINGTONE:
								resId = R.string.ringtone;
								break;

							default:
								throw new IllegalArgumentException("Invalid type: " + ringtoneType);
						}

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getString(resId)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder for resolving its
						// path, and the type; its outcome comes back to SetRingtoneReceiver.
						Intent actionIntent = new Intent(this, SetRingtoneService.class);

						actionIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
						actionIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", pl.folder);
						actionIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(actionIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorText = "";
			int resId;

			switch (ringtoneType) {
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				case RingtoneManager.TYPE_ALARM:
					resId = R.string.alarm_sound;
					break;

				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}

			errorText = getString(R.string.unable_to_set_no_external_storage,
					getString(resId));

			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	private static String getPodcastEventName() {
		// Lower-cases 'Podcast' and appends '_event', giving 'podcast_event'.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's shared slot with a list carrying this playlist's name, source, shuffle
	 * order, repeat off and detail activity. It then asks the manager to fill that list from the
	 * resource arrays and save it to PLAYLIST_FILE. PLAYLIST_EXPANDED returns the result and stops
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		Intent plIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast34537_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Podcast34537/podcast_playlist_37";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34537_Episode";

		Podcast34537_PlaylistManager.setSharedPlaylist(expander.build());

		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast34537_track_files);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast34537_track_titles);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast34537_track_descriptions);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast34537_track_types);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);
		startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		// Expands the refresh item's action view as a spinner when the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// the menu isn't ready yet, so start once it is created
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Checks the cache record of every playlist item off the main thread and reports whether
	 * anything changed, which makes onPostExecute redraw the list. Pinned items lose their pin
	 * when the file is gone or external storage is unavailable. Unpinned DOWNLOADED items are
	 * pinned if the file exists and otherwise reset to NONE.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... parms) {
			Playlist activePlaylist = playlist;
			// The service fields are read once, since the main thread may null them while this runs.
			AudioService audioService = Podcast34537.this.audioService;
			AudioCacheService audioCacheService = Podcast34537.this.audioCacheService;
			boolean changed = false;

			if (activePlaylist != null && audioCacheService != null) {
				boolean checkForDeletions = StorageUtils.isExternalStorageAvailable();
				boolean fileTypeCached = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = activePlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activePlaylist.size();

					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activePlaylist.getItem(i);

						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							boolean isKnown = audioCacheService.isTracked(itemUri);

							if (isKnown) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);

								if (cacheItem.pinned) {
									boolean keep = false;

									if (checkForDeletions &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										keep = new File(audioCacheService
												.getFilePath(cacheItem.fileName)).exists();
									}
									if (!keep) {
										audioCacheService.setPinned(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;

									if (checkForDeletions &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										keep = new File(audioCacheService
												.getFilePath(cacheItem.fileName)).exists();
									}
									if (keep) {
										audioCacheService.setPinned(itemUri, true);
									} else {
										audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads restart when downloads are allowed and the item
								// is remote and not live. A PLAYING or STREAMING record for an
								// item that isn't the service's current one is set to STOPPED.
								if (fileTypeCached && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.download(item.uri, false);
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									audioCacheService.setState(itemUri,
											audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the pin and file checks run.
					int trackCount = activePlaylist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activePlaylist.getItem(i);

						if (item != null) {
							String itemUri = item.uri;
							boolean isKnown = audioCacheService.isTracked(itemUri);

							if (isKnown) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);

								if (cacheItem.pinned) {
									boolean keep = false;

									if (checkForDeletions &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										keep = new File(audioCacheService
												.getFilePath(cacheItem.fileName)).exists();
									}
									if (!keep) {
										audioCacheService.setPinned(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = false;

									if (checkForDeletions &&
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										keep = new File(audioCacheService
												.getFilePath(cacheItem.fileName)).exists();
									}
									if (keep) {
										audioCacheService.setPinned(itemUri, true);
									} else {
										audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistToFile() {
		// Puts the current list in the manager's shared slot before asking the manager to save it,
		// since the intent carries only the file name.
		Intent plIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34537.PlaylistManager.action.SAVE", null,
				this, Podcast34537_PlaylistManager.class);
		plIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Podcast34537_PlaylistManager.setSharedPlaylist(playlist);
		startService(plIntent);
	}

	@Override
	public final void onItemClick(int index) {
		// Ignores negative indexes; otherwise opens the episode screen on that index after any
		// interstitial ad, sharing the list through the manager's slot.
		if (index < 0)
			return;

		Intent intent = new Intent(this, Podcast34537_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(PARM_TRACK_INDEX, index);
		Podcast34537_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
	                                int trackIndex) {
		// Builds the per-track menu with the group ids onContextItemSelected handles and the track
		// index as item id. Cache and playback entries need a bound cache service; share is added
		// for any valid index when enabled.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean currentTrack = true;

				// Remote items not yet downloaded get cache actions. Download-and-play appears
				// unless the item is streaming, and download appears when it is not queued,
				// downloading, downloaded or playing. Cancel appears while downloading, and stream
				// appears when the item is not streaming, downloading, downloaded or playing.
				if (item != null &&
						item.isRemote() &&
						!item.isLocalFile() &&
						!audioCacheService.isDownloaded(item.uri)) {
					if (cacheMenuEnabled) {
						CacheItem.CacheState state;
						boolean canDownload = audioCacheService != null &&
								(state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;

						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null &&
							audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState;
					boolean canStream = audioCacheService != null &&
							(streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;

					if (canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// The track is current only when the service holds this playlist and the index
					// is its current one. Then pause shows while playing, stop shows while playing
					// or paused, and rewind shows when the position is past 0. Otherwise rewind
					// appears when the saved progress is above 0.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(trackIndex)) {
						currentTrack = false;
					}

					if (currentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local, non-remote or already downloaded items use the playlist's own
					// playback state. Play shows unless the current track is Playing, pause while
					// Playing or Preparing, and stop unless Stopped. Delete shows when a
					// downloaded copy exists.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(trackIndex)) {
						currentTrack = false;
					}

					AudioService.PlaybackState state = playlist.playbackState;

					if (!currentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (contextShareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
