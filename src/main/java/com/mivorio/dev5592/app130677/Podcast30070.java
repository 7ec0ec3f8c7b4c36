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
 * Implements the PlaylistListener and PlaylistAdapter callback interfaces, so refreshRecycler can
 * pass this activity three times to the PlaylistAdapter constructor as its click and context-menu
 * listener.
 */
public class Podcast30070 extends MivorioActivity
    implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * The list shown on screen. It is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded list, and it is swapped for the service's own instance when the service
     * already holds the same playlist. It stays null until one of those paths, or the direct build
     * in onCreate, runs.
     */
    private Playlist playlist;

    /**
     * Gates the download and download-and-play entries in the item context menu. Because the field
     * is static, its value is shared by every instance of this activity.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Remembers which set-as-sound request (one of the PERMISSION_GROUP constants) and which
     * playlist index are waiting on a permission answer. A value of -1 in both fields means
     * nothing is pending. The values must survive the round trip through the system permission
     * prompt or the write-settings screen, and they are reset to -1 when the request completes or
     * is declined.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Inflated layout of the track-info dialog (dialog id 2). It is kept so that onPrepareDialog
     * can fill it and onSaveInstanceState can read its current scroll offset.
     */
    private View infoView;
    /**
     * Scroll offset and text sections shown in the track-info dialog. fillTrackInfo fills them,
     * and they are saved to and restored from the instance-state bundle so the dialog reappears
     * with the same content after the activity is recreated.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True while the track-info dialog is meant to be visible. Its OK button and its cancel
	 * listener clear the flag, and onPrepareDialog skips filling the view when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * A single Toast reused for the shuffle and repeat messages, so rapid taps replace the shown
	 * text instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Asks the playlist manager to load the saved playlist, unless it is older than the given age.
	 */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager reads Podcast30070_playlist.json and answers with either PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, both handled in PlaylistManagerReceiver. A NOT_LOADED answer leads
        // to a fresh expansion from the resource arrays.
        Intent startIntent = new Intent("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.action.LOAD", null, this, Podcast30070_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30070_playlist.json");
		// onCreate passes 0 to force a reload, or 24*3600*1000 = 86,400,000 ms (one day)
		// otherwise. onRestart passes the same one-day value.
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(startIntent);
	}

	private int lastPosition = -536870913;
	private int lastDuration = -536870913;

    /**
     * Called when a track-info lookup finishes. Clearing backgroundTask and pendingItem first
     * marks the lookup as complete, so a later cancel of the progress dialog or onDestroy does not
     * try to cancel a task that has already finished.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        backgroundTask = null;	// Completed
        pendingItem = null;

        // The dialog work is posted to uiHandler, which runs on the main thread, so this method
        // can be called from a lookup callback on another thread.
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // results dialog appears.
                    removeDialog(3);
                    fillTrackInfo(Podcast30070.this, item, result);
                    // Resets the scroll position so a new result opens at the top. onPrepareDialog
                    // scrolls the description view to this value.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Copies lookup results into the activity's info fields. A null result, or
     * DownloadResult.empty(), leaves only the item's title and description, and the stats text is
     * set empty so that onPrepareDialog hides that section. Artist, album and year are cleared
     * unconditionally here, so those rows are hidden for any info filled by this method.
     */
    private static void fillTrackInfo(Podcast30070 podcast, AudioItem item, DownloadResult result) {
        String shoutcastText;
        if(result != null && result != DownloadResult.empty()) {
            String line = System.getProperty("line.separator");
            // The song title follows the track title after one blank line, for example "Title",
            // empty line, "Song".
            podcast.infoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
            // The stats block has five lines: online or offline (a status of 0 counts as offline),
            // current and unique listeners, peak, maximum and bitrate. Each line is formatted from
            // a string resource and separated by the platform line separator.
            shoutcastText = podcast.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    podcast.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                    podcast.getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                    podcast.getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                    podcast.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            podcast.infoTitle = item.title;
            shoutcastText = "";
        }
        podcast.infoShoutcast = shoutcastText;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoDescription = item.description;
    }
	
    /**
     * Receivers and the prev/next buttons use this check to decide whether a command should go to
     * the service, or whether it should only move the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
    	// Nothing to show if not playing or if playing something else
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Receives notifications from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped while the service plays another playlist or nothing at
            // all, so position and error updates from a different list never reach this screen.
            if(!isPlayingCurrentPlaylist()) {
            	// Nothing to show if not playing or if playing something else
            	return;
            }
            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's indicator, so the whole adapter is redrawn
                // rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null. While it is null, the new position is not shown.
                if(seekBar != null) {
                    // The same value moves the seek bar and, through formatTime, updates the
                    // elapsed-time label.
                    int newValue = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newValue);
                    setCurrentTime(formatTime(newValue));
                } else {
                    isVerbose();
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
            	// The error text replaces the title view's text. It is also stored in statusText,
            	// so it survives recreation through onSaveInstanceState.
            	String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            	if(error != null) {
            		setTrackTitle(error);
            	}
            }
        }
    }

	/**
	 * Reacts to AudioCacheService broadcasts. Unlike AudioServiceReceiver, it does not first check
	 * which playlist is playing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			final String action = intent.getAction();
			// A cache status change can affect any row's download indicator, so all rows are
			// redrawn.
			if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					// The toast appears only when the deleted file belongs to an item of this
					// playlist, because indexOfUri returns -1 for a URI that is not in the list.
					if(playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast30070.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				// LOADED arrives for either cache file this activity selects in onStart and
				// cacheConnection: the shared audio_cache.dat or this screen's
				// Podcast30070_cache.dat. Both cases start a cache sync so that row states match
				// the freshly loaded data, and then redraw the list.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if(filename != null) {
					if(filename.equals("audio_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if(filename.equals("Podcast30070_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
				// Null and empty error messages are dropped without a toast.
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast30070.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, startPlaylistExpand and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// against the old on-screen list. It is true when the service has no playlist yet,
				// or when it holds the same playlist as the one on screen.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode is reset to the fixed default, OFF. Shuffle is carried over from the
				// current list, else from the service, else SEQUENTIAL (see getShuffleMode).
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast30070_PlaylistManager.getCurrentPlaylist();
				if(newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the redraw and the save so that the service's current track
					// keeps its place in the new list.
					updateServicePlaylist(playlist);
					refreshRecycler();
					// Writing the list back right after loading stores it with its new repeat and
					// shuffle modes.
					savePlaylist();
					if(wasPlaying) {
						// Handing the list over again also covers the case where
						// updateServicePlaylist returned early because the service's list was not
						// the same playlist as the new one.
						audioService.setPlaylist(playlist);
						// Each hand-over of a playlist to the service in this class also sets
						// playerType to 2, which matches the PLAYER_TYPE extra put on this
						// activity's service intents.
						audioService.playerType = 2;
					}
					isAutoRefreshEnabled();
					isVerbose();
					isCacheEnabled();
                    supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved list (missing, or older than the requested age), so the
				// list is rebuilt from the resource arrays instead.
				startPlaylistExpand();
			} else if("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as the loaded case, except that nothing is saved here, since the
				// expand request already asked the manager to save after expanding.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast30070_PlaylistManager.getCurrentPlaylist();
				if(newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshRecycler();
					if(wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
                    supportInvalidateOptionsMenu();
				}
				// Placed outside the null check so that the refresh spinner stops whether or not a
				// list came back.
				hideRefreshProgress();
			} else if("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
				if(status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for any name that is
					// not one of its constants.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						// Only an expansion failure needs UI work here, to stop the refresh
						// spinner. Other error statuses are ignored.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the track that is currently playing selected.
	 */
	private void updateServicePlaylist(Playlist newList) {
		// Needs both a bound service and a list. Otherwise nothing is handed over and the service
		// keeps whatever list it had.
		if(audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null) {
				Playlist.ensureInitialized();
				// When the service's list already matches the on-screen list, no index remapping
				// is needed and only the playback state is copied.
				if(!oldList.matches(playlist)) {
					// A service list that belongs to a different playlist is left alone, and the
					// method returns without touching the service.
					if(!oldList.isSamePlaylist(newList)) {
						return;
					}
					// When the old list's current index still points at the service's current
					// item, that same index is applied to the new list. Only when it does not (or
					// is -1) is the item searched for in the new list, first with indexOf and then
					// by URI. Example: with an old index of -1 and the playing item at index 5 of
					// the new list, position becomes 5.
					int position = oldList.getCurrentIndex();
					if(position == -1 || !AudioItem.areSame(oldList.getItem(position), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							position = newList.indexOf(audioItem);
							if(position == -1) {
								// Couldn't find the same item
								position = newList.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// A position of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if(newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// Copies the service's playback state so the new list reports the same playing or
				// paused state as before.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
	 * value so that several pending play requests do not collapse into a single PendingIntent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String cacheFilename, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, index, cacheFilename);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	/**
	 * Builds the PLAY command for AudioService with the track index, player type 2 and, when a
	 * list is given, its id. It also carries a PendingIntent for the playlist manager's load of
	 * Podcast30070_playlist.json under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, final String cacheFilename) {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast30070_PlaylistManager.getActionPrefix());
		// The cacheFilename argument travels as the TITLE extra, and the caller in this class
		// passes the item's title. Null and empty strings are left out.
		if(cacheFilename != null && cacheFilename.isEmpty() == false) {
			intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", cacheFilename);
		}
		Intent loadIntent = Podcast30070_PlaylistManager.createLoadIntent(context, "Podcast30070_playlist.json");
		// Each call takes a new request code, so this load PendingIntent stays distinct from
		// earlier ones.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

    /**
     * Request permission to save a file before setting it as a sound.
     */
    private void requestSavePermission(int permissionGroup, int itemId) {
        // Stored first, because the answer arrives later in the rationale dialog listener or in
        // onRequestPermissionsResult, and both read these fields.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemId;
        boolean hasCustomPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // There are three paths. If permission is already granted, setAsSound runs at once. If a
        // rationale is due, a dialog is shown and the request waits for OK. Otherwise the system
        // prompt appears directly. The permission group doubles as the request code, so
        // onRequestPermissionsResult can tell which sound type was asked for.
        if(hasCustomPermission == false) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the method argument, because
                                // this listener runs later, when the user taps OK.
                                ActivityCompat.requestPermissions(Podcast30070.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            // Cancel, or any button other than OK, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, positiveListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionGroup);
            }
        } else {
            // With permission granted, the group picks the RingtoneManager type. Example:
            // PERMISSION_GROUP_ALARM (3) leads to setAsSound(itemId, TYPE_ALARM).
            switch(permissionGroup) {
                case PERMISSION_GROUP_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_GROUP_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_GROUP_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete at this point, so the pending state is cleared.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }
    /**
     * The values 1 to 3 serve both as switch keys and as permission request codes.
     */
    private static final int PERMISSION_GROUP_RINGTONE = 1;
    private static final int PERMISSION_GROUP_NOTIFICATION = 2;
    private static final int PERMISSION_GROUP_ALARM = 3;

    /**
     * Applies the mode to the service and to the list, then stores its enum name under REPEAT_MODE
     * in the preferences file named after SoundBoardActivity. A null or empty toast message skips
     * the toast, which is how the options-menu items call this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is stored before the method returns.
				edit.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			// The shared toast is created only once and reused by later calls.
			if(toast == null && toastMessage != null && toastMessage.length() > 0)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with Back or an outside tap goes
     * to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog rationaleDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        rationaleDialog.show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not different.
     * onPrepareDialog uses this to skip a new download for a stream equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String fromUrl) {
        return (fromUrl != null && fromUrl.equals(lastBadHtml) == false);
    }

    /**
     * volatile, so a value written on one thread is visible to reads on another. It is saved to
     * and restored from the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Unlike requestSavePermission, this always shows the rationale first. OK opens the system
     * write-settings screen for this package, and the result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with requestSavePermission.
     */
    private void requestWriteSettingsPermission(int permissionGroup, int itemId) {
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemId;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, positiveListener, cancelListener);
    }
	
	private String statusText;
	private TextView trackTitleView;
    /**
     * statusText is set even when the view cannot be found, so onSaveInstanceState still keeps the
     * text. The view is looked up once and cached, and onStop and playTrackAt reset the cache so
     * it is looked up again.
     */
    private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if(trackTitleView != null) {
        	trackTitleView.setText(trackTitle);
        }
    }

    /**
     * cacheBindRequested is set when bindService is called, and cacheBound is set when the
     * connection arrives. onStart checks both flags so it binds only once, and onStop unbinds if
     * either one is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private CacheStatusSource cacheStatus;

    /**
     * Checks whether the cached file exists on disk at the path the service gives for the name.
     * Returns false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

	/**
	 * Brings the cache states of the playlist items in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read by the task's own isCachedFilePresent, which shadows the activity method of the
		 * same name inside this class.
		 */
		private AudioCacheService syncService;

		public CacheSyncTask() {
		}

		/**
		 * Same as the activity's check, but uses the service this task started with.
		 */
		private boolean isCachedFilePresent(String filename) {
			return syncService != null && filename != null && filename.length() > 0
					&& new File(syncService.getFilePath(filename)).exists();
		}

        @Override
        protected void onCancelled() {

        }
		@Override
		protected Object doInBackground(Object[] params) {
			// onStop clears the field on the UI thread, so this task keeps its own reference.
			final AudioCacheService cacheService = Podcast30070.this.cacheService;
			syncService = cacheService;
			boolean wasChanged = false;
			// Nothing is checked without both a list and a cache service, and the result is then
			// false, so onPostExecute does not redraw.
			if(playlist != null && cacheService != null) {
				// Both flags are read once per run. When isPermitted is false, every file check
				// fails, so pinned items are unpinned and unpinned DOWNLOADED items are reset to
				// NONE. isDownloadWifiOnly, taken from StorageUtils.isDownloadAllowed, gates the
				// resuming of QUEUED downloads below.
				boolean isPermitted = StorageUtils.isExternalStorageAvailable();
				boolean isDownloadWifiOnly = StorageUtils.isDownloadAllowed();
				// With a bound audio service, the loop also reconciles the PLAYING, STREAMING and
				// PAUSED states with the player. Without one, the else branch runs only the
				// on-disk checks.
				if(audioService != null) {
					boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, no row here should count as current, so
					// AudioItem.empty() becomes the comparison target.
					AudioItem audioItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
					int audioItemCount = playlist.size();
					// isCancelled is checked on every pass so that the cancel(true) call in onStop
					// ends the loop early.
					for(int index = 0; index < audioItemCount && isCancelled() == false; index++) {
						AudioItem item = playlist.getItem(index);
						if(item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isSelected = item.isSameAs(audioItem);
						if(cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = cacheService.getItem(fromUri);
							// A pinned item loses its pin when its file is gone or storage is
							// unavailable. An unpinned item marked DOWNLOADED is pinned if its
							// file exists, or reset to NONE if it does not. Either outcome counts
							// as a change.
							if (cacheItem.pinned) {
								boolean isFileOk = isPermitted && isCachedFilePresent(cacheItem.fileName);
								if(isFileOk == false) {
									cacheService.setPinned(fromUri, false);
									wasChanged = true;
								}
							} else {
								if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFileOk = isPermitted && isCachedFilePresent(cacheItem.fileName);
									if(isFileOk) {
										cacheService.setPinned(fromUri, true);
									} else {
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									wasChanged = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED remote item that is not a live stream is handed to download
							// when isDownloadWifiOnly allows it. In the other case, a PLAYING or
							// STREAMING mark on a row that is not the player's current item is
							// downgraded to STOPPED.
							if(isDownloadWifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
								boolean isDownloadable = item.isRemote() && item.type.isLiveStream() == false;
								if(isDownloadable) {
									cacheService.download(item.uri, false);
								}
							} else {
								if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if(playingList == false || isSelected == false) {
										cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										wasChanged = true;
									}
								}
							}
						}
						// Finally, the current row's state is taken from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// state as it is.
						if(playingList && isSelected) {
							if(audioService.isPlaying()) {
								CacheItem.CacheState newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								cacheService.setState(fromUri, newState);
								wasChanged = true;
							} else if(audioService.isPaused()) {
								cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								wasChanged = true;
							}
						}
					}
				} else {
					int audioItemCount = playlist.size();
					for(int index = 0; index < audioItemCount && isCancelled() == false; index++) {
						AudioItem item = playlist.getItem(index);
						if(item == null) {
							continue;
						}
						String fromUri = item.uri;
						if(cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = cacheService.getItem(fromUri);
							if(cacheItem.pinned) {
								boolean isFileOk = isPermitted && isCachedFilePresent(cacheItem.fileName);
								if(isFileOk == false) {
									cacheService.setPinned(fromUri, false);
									wasChanged = true;
								}
							} else {
								if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFileOk = isPermitted && isCachedFilePresent(cacheItem.fileName);
									if(isFileOk) {
										cacheService.setPinned(fromUri, true);
									} else {
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									wasChanged = true;
								}
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = cacheService;
			}
			// Auto-boxed into a Boolean and unboxed again in onPostExecute. True means at least
			// one cache state was changed during the run.
			return wasChanged;
		}
		
		@Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
			if(isCancelled()) {
				return;
			}
            // A single redraw happens after the whole loop, rather than one per changed item.
            if(changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
            }
        }
	}

	/**
	 * Only the most recently started task is kept in cacheTask, and that is the one onStop
	 * cancels.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}
	
    /**
     * Set from onToolbarSwatchReady whenever a foreground color other than -1 is reported.
     */
    private int toolbarSwatch;

    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager.
     * It decides whether the list is loaded and saved through the manager, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
	
	private void startPlaylistExpand() {
		// Start up the background task to expand the playlist
		Intent startIntent = new Intent("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30070_PlaylistManager.class);
		// Publishes a list built by PlaylistExpander without adding any tracks as the manager's
		// current playlist, then sends EXPAND with the resource ids of the four track arrays. The
		// PLAYLIST_EXPANDED broadcast brings back the filled list, and SAVE_AFTER_EXPANDING asks
		// the manager to also write Podcast30070_playlist.json.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast30070/podcast_playlist_31";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30070_Episode";
		Podcast30070_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30070_track_files);
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30070_track_titles);
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30070_track_descriptions);
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30070_track_types);
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30070_playlist.json");
		startIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
		// If the menu is not built yet, this only sets refreshInProgress, and onCreateOptionsMenu
		// shows the spinner later.
		showRefreshProgress();
	}
	
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and is saved in the instance state.
	 */
	private boolean needRefreshAction;
	
    /**
     * Creates the adapter on first use. Later calls point the existing adapter at the current list
     * and cache service. Both paths then restore the saved scroll position.
     */
    private void refreshRecycler() {
        if(recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30070));
        } else {
            final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
                if(cacheService != null) {
                	adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();

        // Auto-play: an explicit AUTO_PLAY_TRACK index wins over autoStartPending, which plays
        // track 0. Either one plays only when the service is stopped, or paused on another list,
        // so a track already playing from this list is not restarted. Example: launched with
        // AUTO_PLAY_TRACK=4 while the service is stopped, track 4 plays and autoPlayTrack returns
        // to -1.
        if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && playingList == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoStartPending) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && playingList == false)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
        }
    }

	/**
	 * Takes the shuffle mode from the on-screen list, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
	/**
	 * Scrolls to the first-visible index that saveListPosition stored under listIndex, or to 0 if
	 * none was saved. getPreferences is per activity, so this key belongs to this screen only.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Request code for the write-settings screen. It arrives in onActivityResult, apart from the
	 * permission-group codes 1 to 3 that onRequestPermissionsResult receives.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	
    private TextView currentTimeView;

    /**
     * Like setTrackTitle, it caches the view after the first lookup and does nothing while the
     * view is missing.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
        	currentTimeView.setText(currentTime);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

	/**
	 * Handles the transport and mode buttons. Play gives the service the current list and starts
	 * it at the list's current index, or at 0 without a list.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast30070");
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// When the service plays this list, prev and next go to the service as intents.
			// Otherwise only the list's current index moves and the rows are redrawn, so the next
			// Play starts from the new position.
			if(isPlayingCurrentPlaylist()) {
				// If the song is playing, then use the notification method
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				// If the song is playing, then use the notification method
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes SEQUENTIAL. Only
			// the list is changed here. The service is not told and nothing is persisted.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String toastMessage;
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			if(playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			// The shared toast is created on first use and its text is replaced on later taps.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toastMessage);
			toast.show();
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing list
			// or mode counts as OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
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

	/**
	 * The manager takes the list to write from its static current playlist, so that is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.action.SAVE", null, this, Podcast30070_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30070_playlist.json");
		Podcast30070_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example a single
     * row taller than the screen), together with the playback state name and the current index, in
     * this activity's preferences.
     */
    private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstItem == -1) {
				// No fully visible items
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
    
    private SeekBar seekBar;

    private boolean showShareAction = true;
    int accentColor = -1;
	
	/**
	 * LocalBroadcastManager delivers broadcasts only within this app's process, and every receiver
	 * in this class is registered through it.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Reads the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 is passed to the seek
     * bar as is, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar == null) {
                isVerbose();
                return;
            }

            int currentProgress = audioService.getPosition();
            if(currentProgress != -1) {
                seekBar.setProgress(currentProgress);
                setCurrentTime(formatTime(currentProgress));
            } else {
                seekBar.setProgress(currentProgress);
                setCurrentTime("0:00");
            }
            
            if(audioService.isPlaying()) {
                // Request position every second
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Remembers a requested spinner until the refresh menu item exists. It is saved in the
     * instance state under START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Expanding the action view shows the progress. Once the item has been expanded, the deferred
     * request is fulfilled, so the flag is cleared.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
	        refreshInProgress = true;
        }
    }
    /**
     * The flag is cleared even when there is no menu item, so a deferred spinner is not shown
     * later.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Sets the list's current index. If the adapter has an item at that index and the service is
     * bound, it then hands over the list and sends PLAY with that index. A saved cache progress of
     * 0 or more goes along as SEEK_TO, so playback resumes where it stopped, while a negative
     * value sends no seek.
     */
    private void playTrackAt(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = null;
        if (playlistAdapter != null) {
			item = playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if(cacheService != null) {
                String fromUri = item.uri;
                int seekPosition = cacheService.getProgress(fromUri);
                if(seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When no connection exists yet, the same PLAY intent is also used to bind the
            // service.
            if(serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * -1 means no request. It is set from the AUTO_PLAY_TRACK extra on first creation and consumed
     * by refreshRecycler or onServiceConnected, whichever first finds both the list and the
     * service.
     */
    private int autoPlayTrack = -1;
	private boolean autoStartPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Shared by all instances, and isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 

    /**
     * Each run flips the elapsed-time label between visible and invisible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id is the action, and onContextItemSelected reads both back. Remote items that are not
     * downloaded get the download and stream entries. Other items get play, pause, stop, rewind
     * and delete entries, chosen from the list's stored playback state.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if(playlist == null || playlist.isValidIndex(index) == false) return;
        
        final AudioItem audioItem = playlist.getItem(index);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        if(cacheService != null) {
            if(audioItem != null && audioItem.isRemote() && audioItem.isLocalFile() == false
                    && cacheService.isDownloaded(audioItem.uri) == false) {
                if (cacheMenuEnabled) {
                    CacheItem.CacheState state = cacheService.getState(audioItem.uri);
                    // An item can be queued unless it is already QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING. Download-and-play is also left out while the item is STREAMING.
                    boolean isQueueable = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if(isQueueable) {
                        if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(LIST_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(LIST_CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = cacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = cacheService.getState(audioItem.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean isStreamable = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (isStreamable) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // isSelected requires the service to be playing this very list and the row to be
                // that list's current index.
                boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSelected = isCurrentPlaylist && playlist.isCurrentIndex(index);
                // Pause appears only while playing. Stop appears while playing or paused, and
                // rewind appears when the player is past position 0. A row that is not selected
                // still gets rewind if the cache remembers progress above 0.
                if (isSelected && audioService.isPlaying()) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(LIST_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSelected = isCurrentPlaylist && playlist.isCurrentIndex(index);
                // This branch reads the state stored on the list instead of asking the service.
                // Play is offered unless the row is the current one and its state is Playing.
                AudioService.PlaybackState currentState = playlist.playbackState;
                if(!isSelected || currentState != AudioService.PlaybackState.Playing) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if(isSelected) {
                    // Pause also appears while the state is Preparing.
                    if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                        menu.add(LIST_CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if(currentState != AudioService.PlaybackState.Stopped) {
                        menu.add(LIST_CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(LIST_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                if(audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                    menu.add(LIST_CONTEXT_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added for any valid row, independent of the cache service.
        if(shareEnabled) {
            menu.add(LIST_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Group ids that double as the action code read by onContextItemSelected.
     */
    private static final int LIST_CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int LIST_CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int LIST_CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int LIST_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int LIST_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int LIST_CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int LIST_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int LIST_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int LIST_CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int LIST_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int LIST_CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int LIST_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int LIST_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int LIST_CONTEXT_MENU_GROUP_REWIND = 18;

    /**
	 * Asks SetRingtoneService to use the selected track as a ringtone, notification or alarm sound.
	 */
	private void setAsSound(int index, int ringtoneType) {
		// Each failure path ends with a toast: external storage not mounted, no playlist, no item
		// at the index, or a live stream.
		boolean isStorageReady = isExternalStorageMounted();
		if(isStorageReady == false) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		boolean isAudioItemRemote = false;
		AudioItem audioItem = null;
		if(playlist != null) {
			audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if(audioItem != null) {
				// isAudioItemRemote holds whether the item is a live stream, and only non-live
				// items continue.
				isAudioItemRemote = audioItem.type.isLiveStream();
				if(isAudioItemRemote == false) {
					// On a device whose phone type is NONE, a ringtone cannot be set, but
					// notification and alarm sounds are still allowed.
					if(isPhoneAvailable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch(soundType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}


    /**
     * Yields "podcast_event": the literal in lower case followed by the suffix.
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isVerbose() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    /**
     * Returns a constant true, so audioService.setActive(isCacheEnabled()) activates the service.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isAutoRefreshEnabled() {
        return false;
    }

    /**
     * Used whenever a loaded or expanded list arrives, so repeat mode is reset to OFF each time,
     * whatever value setRepeatMode stored in the preferences.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

	/**
	 * Like the cache flags, serviceBindRequested marks a bind in progress and serviceBound marks
	 * an established connection. onStart and onStop check both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the running AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Podcast30070.this.serviceBound = true;
			isVerbose();
			// If the service already holds a non-empty list for the same playlist, the activity
			// adopts the service's instance, so both share one object with one current index and
			// state. If the service has no list or an empty one, it gets the activity's list. A
			// different non-empty list in the service is left alone.
			if(playlist != null && audioService != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				if(playlistFromService != null && playlistFromService.size() != 0) {
					if(playlist.isSamePlaylist(playlistFromService)) {
						playlist = playlistFromService;
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}
				isCacheEnabled();
				startCacheSync();
				// Idle means stopped, or paused on another list. A pending auto-play starts only
				// then, so playback already under way is not interrupted.
				boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if(autoPlayTrack >= 0) {
					if(serviceIdle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if(autoStartPending) {
					if(serviceIdle) {
						playTrackAt(0);
					}
					autoStartPending = false;
				}
			}
			// Rebuilds the options menu so the goto_current_track visibility reflects the newly
			// connected service.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared audio_cache.dat as the current file and asks, through
            // loadCacheFileIfNotMarked, for Podcast30070_cache.dat. The resulting LOADED broadcast
            // starts another sync.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast30070_cache.dat");
			isCacheEnabled();
            // Reactivates the service when it is playing this screen's list.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Listen for updates from the cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
                adapter.setCacheStatusSource(cacheService);
			}
			startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set here, and only onStop clears it.
            cacheBound = false;
			cacheStatus = null;
			isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    /**
     * Keys for the instance-state bundle and the start intent. These strings are stored in saved
     * state, so changing one loses any value saved under the old key.
     */
    private static final String STARTED_FROM_NOTIFICATION = "fromNotification";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    AudioItem pendingItem;
    TrackInfoTask backgroundTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved so that a lookup in progress can be resumed. onCreate treats a
        // restored pendingItem as an open info panel and reloads the list at once.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                infoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	/**
	 * Before API 23 (M) there is no write-settings permission to check, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
            boolean isSystemWritable = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isSystemWritable = Settings.System.canWrite(this);
            }
            return isSystemWritable;
        }
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}
	
		/**
		 * Assumes a phone when the TelephonyManager service is unavailable. Only PHONE_TYPE_NONE
		 * reports false.
		 */
		private boolean isPhoneAvailable() {
			boolean isAvailable = true;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null) {
				if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
					isAvailable = false;
				}
			}
			return isAvailable;
		}

	private boolean shareEnabled = true;

    /**
     * A tap opens the episode screen for that row, and negative indexes are ignored. The list
     * travels through the manager's static current playlist rather than the intent, and the launch
     * goes through AdLoader.showInterstitial with an ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int index) {
        if(index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30070_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity in the task to the front,
        // clearing the activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast30070_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

	/**
	 * Sets up the list view and restores the saved info-dialog and refresh state. It then obtains
	 * the playlist in one of three ways: it waits if the manager is already loading or expanding,
	 * asks the manager to load an expandable list, or builds a fixed list directly from the
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30070_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been read yet.
		if(accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

        boolean isShowingInfoPersisted = false;
        if (savedInstanceState != null) {
            isShowingInfoPersisted = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingInfoPersisted;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup in progress counts as an open info panel for the reload decision below.
            isShowingInfoPersisted = (pendingItem != null) ? true : isShowingInfoPersisted;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
		// AUTO_PLAY_TRACK is read only on a fresh start, with no saved state, so an auto-play
		// request is not repeated after recreation.
		if(startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
			startIntent.getBooleanExtra(STARTED_FROM_NOTIFICATION, false);
		}
		// Auto-start of track 0 is turned off here, so only an explicit AUTO_PLAY_TRACK index can
		// start playback.
		autoStartPending = false;

        // If the manager is still busy, no new request is sent, and only the spinner is restored
        // when an expansion is running.
        if(Podcast30070_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // First time
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30070_track_types,
                        R.array.Podcast30070_track_files);
                // On a first start the refresh item is shown exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            if(Podcast30070_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30070_track_types,
                    R.array.Podcast30070_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // If the activity is being recreated or it has an information panel open, load them immediately
                // Otherwise wait 1 day before reloading
                loadPlaylist((isShowingInfoPersisted || showingTrackInfo) ? 0 : 24 * 3600 * 1000);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast30070/podcast_playlist_31";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast30070_track_files,
                                                    R.array.Podcast30070_track_titles,
                                                    R.array.Podcast30070_track_descriptions,
                                                    R.array.Podcast30070_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30070_Episode";
                playlist = tracks.build();
                refreshRecycler();
            }
        }
		
		// Makes the hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the last rotation setting
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            // Stores the display rotation at creation time in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        // A foreground color of -1 leaves the previous swatch in place.
        if(foregroundColor != -1) {
            toolbarSwatch = foregroundColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries loading the banner into the same content layout as onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track-info panel and dialog 3 is the "getting track info" progress. The info
     * view is inflated here, and onPrepareDialog fills it each time showDialog is called.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		switch(id) {
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			return alertDialog;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and discards the dialog.
			// The removal happens only while a task is set.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(backgroundTask != null) {
						backgroundTask.cancel(true);
						backgroundTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2:
			// Nothing is filled while the panel is not meant to be shown or the view has not been
			// inflated.
			if(showingTrackInfo == false || infoView == null) {
				return;
			}
			TextView textView = null;
			TextView titleTextView = (TextView)infoView.findViewById(R.id.title_text);
			if(titleTextView != null) {
				// An empty or null title falls back to the track_has_no_title string.
				String displayText = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
				titleTextView.setText(displayText);
			}
			
			// Each of the five sections (artist, album, year, stats, description) is shown with
			// its heading and divider only when its text is non-empty. Otherwise all three views
			// are set to GONE so that no empty space remains.
			View artistTextHeading = infoView.findViewById(R.id.artist_heading);
			View artistTextLine = infoView.findViewById(R.id.artist_line);
			textView = (TextView)infoView.findViewById(R.id.artist_text);
			if(infoArtist != null && infoArtist.length() > 0) {
				if(artistTextHeading != null) {
					artistTextHeading.setVisibility(View.VISIBLE);
				}
				if(artistTextLine != null) {
					artistTextLine.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(infoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistTextHeading != null) {
					artistTextHeading.setVisibility(View.GONE);
				}
				if(artistTextLine != null) {
					artistTextLine.setVisibility(View.GONE);
				}
				if(textView != null) {
                    textView.setVisibility(View.GONE);
				}
			}
			
			View albumTextHeading = infoView.findViewById(R.id.album_heading);
			View albumTextLine = infoView.findViewById(R.id.album_line);
			textView = (TextView)infoView.findViewById(R.id.album_text);
			if(infoAlbum != null && infoAlbum.length() > 0) {
				if(albumTextHeading != null) {
					albumTextHeading.setVisibility(View.VISIBLE);
				}
				if(albumTextLine != null) {
					albumTextLine.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(infoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumTextHeading != null) {
					albumTextHeading.setVisibility(View.GONE);
				}
				if(albumTextLine != null) {
					albumTextLine.setVisibility(View.GONE);
				}
				if(textView != null) {
                    textView.setVisibility(View.GONE);
				}
			}
			
			View yearTextHeading = infoView.findViewById(R.id.year_heading);
			View yearTextLine = infoView.findViewById(R.id.year_line);
			textView = (TextView)infoView.findViewById(R.id.year_text);
			if(infoYear != null && infoYear.length() > 0) {
				if(yearTextHeading != null) {
					yearTextHeading.setVisibility(View.VISIBLE);
				}
				if(yearTextLine != null) {
					yearTextLine.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(infoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearTextHeading != null) {
					yearTextHeading.setVisibility(View.GONE);
				}
				if(yearTextLine != null) {
					yearTextLine.setVisibility(View.GONE);
				}
				if(textView != null) {
                    textView.setVisibility(View.GONE);
				}
			}
			
			View shoutcastTextHeading = infoView.findViewById(R.id.shoutcast_heading);
			View shoutcastTextLine = infoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if(infoShoutcast != null && infoShoutcast.length() > 0) {
				if(shoutcastTextHeading != null) {
					shoutcastTextHeading.setVisibility(View.VISIBLE);
				}
				if(shoutcastTextLine != null) {
					shoutcastTextLine.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(infoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastTextHeading != null) {
					shoutcastTextHeading.setVisibility(View.GONE);
				}
				if(shoutcastTextLine != null) {
					shoutcastTextLine.setVisibility(View.GONE);
				}
				if(textView != null) {
                    textView.setVisibility(View.GONE);
				}
			}

			View descriptionTextHeading = infoView.findViewById(R.id.description_heading);
			View descriptionTextLine = infoView.findViewById(R.id.description_line);
			textView = (TextView)infoView.findViewById(R.id.description_text);
			if(infoDescription != null && infoDescription.length() > 0) {
				if(descriptionTextHeading != null) {
					descriptionTextHeading.setVisibility(View.VISIBLE);
				}
				if(descriptionTextLine != null) {
					descriptionTextLine.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(infoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, when the scroll view knows its
					// content height. Only the description branch restores infoScrollY.
					final ScrollView view = ((ScrollView) infoView.findViewById(R.id.scrollview));
					if (view != null) {
						view.post(new Runnable() {
							public void run() {
								view.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if(descriptionTextHeading != null) {
					descriptionTextHeading.setVisibility(View.GONE);
				}
				if(descriptionTextLine != null) {
					descriptionTextLine.setVisibility(View.GONE);
				}
				if(textView != null) {
                    textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Preparing dialog 3 starts the info lookup for pendingItem.
			final AudioItem purchaseItem = pendingItem;
			// Without a pending item there is nothing to look up, so the dialog's removal is
			// posted to run after this preparation returns.
			if (purchaseItem == null) {
				if(uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			// Live streams go through Downloader and TrackDownloadListener. A stream equal to
			// lastBadHtml skips the download and shows the info with DownloadResult.empty(), which
			// gives only the title and description.
			if (purchaseItem.type.isLiveStream()) {
				if(isDifferentFromLastBad(purchaseItem.uri)) {
					pendingItem = purchaseItem;
					Downloader.DownloadListener listener = new TrackDownloadListener(this, purchaseItem);
					Downloader downloader = new Downloader(listener);
					backgroundTask = downloader;
					downloader.execute(new String[]{purchaseItem.uri});
				} else {
					showTrackInfo(purchaseItem, DownloadResult.empty());
				}
				return;
			}
			pendingItem = purchaseItem;
			TrackInfoTask.Listener listener = new TrackInfoLoadedCallback(this, purchaseItem);
			// Asset items are read through an AssetFileDescriptor. The path is the playlist
			// folder, a slash and the item URI, or the URI alone when no folder is set. Example:
			// folder "podcasts" and URI "ep1.mp3" open "podcasts/ep1.mp3".
			if(purchaseItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				backgroundTask = assetTask;
				try {
					String filename = purchaseItem.uri;
					String storageFolder = playlist != null ? playlist.folder : null;
					String pathname;
					if(storageFolder != null && "".equals(storageFolder) == false) {
						pathname = storageFolder + "/" + filename;
					} else {
						pathname = filename;
					}
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
				} catch (IOException e) {
					e.printStackTrace();
					backgroundTask = null;	// Completed
					pendingItem = null;
					if(uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(Podcast30070.this, R.string.problem_getting_stream_information, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				return;
			}
			// Any other item is looked up with RemoteInfoTask using its URI.
			RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
			backgroundTask = remoteTask;
			remoteTask.execute(new String[]{purchaseItem.uri});
			break;
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return getString(R.string.Podcast30070_activity_title);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
	
	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }
	
	 @Override protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Share is pinned to the action bar when showShareAction is set, and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set. Its reference is stored for
	 * showRefreshProgress, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service plays this list and the list has a
		// current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if(menuItem != null) {
			boolean visible = false;
			if(playlist != null && audioService != null) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if(playingList && trackIndex != -1) {
					visible = true;
				}
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The share text prefers the service's now-playing text (ignored when it equals no_track),
	 * followed by the current item's URI, joined by a space. Failing that, it uses the list's
	 * current item through getListeningText. The last fallback is listening_to with the app name.
	 * Example: now-playing "Episode 4" with URI U gives the listening_to text for Episode 4, a
	 * space, then U.
	 */
	private void startShareAction() {
        String message = "message";
        if(audioService != null && audioService.isActive()) {
            String trackInfo = audioService.getNowPlayingText();
            String x = "";
            if(trackInfo != null && trackInfo.length() > 0 && trackInfo.equals(getString(R.string.no_track)) == false) {
                x = getString(R.string.listening_to, trackInfo);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if(audioItem != null) {
                if(x.length() > 0) {
                    x += " ";
                }
                x += audioItem.uri;
            }
            message = x;
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
			message = getListeningText(playlist.getCurrentItem());
        } else {
            message = "";
        }
        if(message.length() == 0) {
            message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
    }
	
	/**
	 * Returns true for handled items. The repeat items count as handled only when a list exists,
	 * and the two shuffle items do not set consumed, so they are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
            consumed = true;
		} else if(id == R.id.goto_current_track) {
			consumed = true;
			boolean playingList = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int trackIndex = playingList ? playlist.getCurrentIndex() : -1;
			if(playingList && trackIndex != -1) {
				Intent intent = new Intent(this, Podcast30070_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
                Podcast30070_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.refresh) {
			consumed = true;
			saveListPosition(); // Save the current list position first
			// Starts a fresh expansion. The new list arrives through PLAYLIST_EXPANDED, and the
			// list position saved just before is restored by refreshRecycler.
			startPlaylistExpand();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast30070");
		} else if(id == R.id.share) {
            consumed = true;
            startShareAction();
		} else if(id == R.id.preferences) {
            consumed = true;
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else if(id == R.id.repeat_mode_off) {
			if(playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if(id == R.id.repeat_mode_single) {
			if(playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if(id == R.id.shuffle_mode_on) {
			if(playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
		} else if(id == R.id.shuffle_mode_off) {
			if(playlist != null) {
				playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return consumed || super.onOptionsItemSelected(item);
	}

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	
    /**
     * Binds both services and registers the four local receivers, each step guarded so that a
     * repeated onStart does not bind or register twice. The cache service is also started, so it
     * keeps running after onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on each start so that a change made in the preferences screen takes effect on
        // return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if(serviceBound == false && serviceBindRequested == false) {
            // Connect to the audio player remote control
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheBound == false && cacheBindRequested == false) {
            // Start and connect to the audio cache
            cacheBindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);

            // BIND_IMPORTANT raises the cache service's priority to that of this activity while it
            // is bound.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startIntent, cacheConnection, flags);
        } else if(cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFileIfNotMarked("Podcast30070_cache.dat");
		}

        if(cacheReceiver == null) {
            // Capture audio cache changes
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioServiceReceiver == null) {
            // Capture audio track changes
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
        if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app130677.Podcast30070.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
    }
	
	@Override
    public void onPause() {
		super.onPause();

        saveListPosition();

        // Cleared here and set again only if the activity is torn down for a configuration change.
        retainingInstance = false;
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Applies to expandable lists only. An EXPANDED status from the manager reruns the
		// expansion. A SAVED status reloads from file with the one-day limit of 86,400,000 ms. Any
		// other status leaves the list as it is.
		if(playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast30070_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Tears down in order: save the list unless the manager is already saving or expanding, cancel
	 * the sync task, unbind the audio service, detach the adapter from the cache service, ask the
	 * cache service to save and then unbind it, and finally unregister the receivers.
	 */
	@Override
    public void onStop() {
        super.onStop();

		if(playlistExpandable) {
			if (Podcast30070_PlaylistManager.isSavingOrExpanding(this)) {
			} else {
				savePlaylist();
			}
		}
		
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        if(serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
		
		// The adapter is detached before cacheService becomes null, so it stops reading cache
		// states from a service this activity no longer holds.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusSource(null);
		}

		// Requested while cacheService is still set, before the unbind below clears it.
		AudioCacheService.requestSaveCache(this, cacheService);

        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
			cacheService = null;
        }
		
		if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so that they are looked up again. Until then, receivers and
		// progressRunnable skip seek updates.
		trackTitleView = null;
		seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup still running, so its callback does not post dialogs for a
        // destroyed activity.
        if(backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id is the row index and the group id is the action (see onCreateItemContextMenu).
     * Service commands are collected in startIntent and sent after the switch, together with any
     * toast and the play analytics event.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        }
        int permissionGroup = item.getGroupId();
        // Track info stores the item and shows dialog 3, whose preparation starts the lookup.
        if(permissionGroup == LIST_CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        String message = null;
        Intent startIntent = null;
        boolean trackPlay = false;
        switch (permissionGroup) {
            case LIST_CONTEXT_MENU_GROUP_SET_RINGTONE:
                // Set-as-sound first needs write-settings access. With that access the storage
                // permission is checked next, and without it the write-settings rationale is
                // shown. Each of the three actions is also gated by its enabled flag.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_GROUP_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_GROUP_RINGTONE, id);
                    }
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_GROUP_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_GROUP_NOTIFICATION, id);
                    }
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PERMISSION_GROUP_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_GROUP_ALARM, id);
                    }
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
					Intent intent = null;
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										AppUtils.getAppName(Podcast30070.this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							message = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						message = getString(R.string.error_no_playlist);
					}
					if(intent != null) {
						startActivity(intent);
					}
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // With the cache service bound, the download starts directly with the play
                    // PendingIntent to fire when the download is ready. Otherwise a DOWNLOAD
                    // intent carrying AUTOPLAY and the PendingIntent starts the cache service.
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        // Start preparing the file and play as soon as it's ready
						int requestCode = RequestCodes.next();
						// The item's title is passed as the cacheFilename argument, and
						// buildPlayIntent sends it as the TITLE extra.
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
						if(pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
								startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
							}
							trackPlay = true;
						} else {
							message = getString(R.string.error_unable_to_start_audio_service);
						}
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        if(cacheService != null) {
							cacheService.download(audioItem.uri, false);
						} else {
							startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
						}
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play share playTrackAt. For a remote item it starts playback without
            // downloading first.
            case LIST_CONTEXT_MENU_GROUP_STREAM:
            case LIST_CONTEXT_MENU_GROUP_PLAY:
				playTrackAt(id);
				trackPlay = true;
                break;
            case LIST_CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only on the current row of the list the service is playing.
                // For any other row nothing is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case LIST_CONTEXT_MENU_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean shouldRefresh = false;
                    // For the current row, the player seeks to 0 and the saved progress is zeroed.
                    // For any other row only the saved progress is zeroed, so the next playTrackAt
                    // passes SEEK_TO 0 and starts from the beginning.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        shouldRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
						// With the cache service bound, the file is deleted directly. Otherwise a
						// DELETE intent starts the service to do it, and the DELETED broadcast
						// then shows a toast.
						if(cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
						}
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
		if(message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		if(startIntent != null) {
			startService(startIntent);
		}
		if(trackPlay) {
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast30070");
		}
        // Every handled group returns true, including cases where a missing list or item meant
        // nothing was done.
        return true;
    }

    /**
     * These flags gate the set-as-sound actions in onContextItemSelected, and all three start
     * false.
     */
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    private CacheSyncTask cacheTask;

	/**
	 * Called when the user returns from the write-settings screen. If access was granted and a
	 * request is pending, the flow continues at the storage-permission step. Otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if(canWriteSettings()) {
                    if(pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestSavePermission(pendingPermissionGroup, pendingPermissionItem);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission group, so it picks the sound type. Example: code 2
        // with a grant runs setAsSound(pendingPermissionItem, TYPE_NOTIFICATION). The pending
        // state is then cleared in every case, including a denial or the empty result array of an
        // interrupted request.
        switch(requestCode) {
            case PERMISSION_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Builds "title (album, artist, date) uri" with only the parts that are present inside the
	 * parentheses, and no parentheses when none is present, then wraps the result in the
	 * listening_to string. The date comes from DateParser and is shown abbreviated. Example: title
	 * T and artist A with no album or date give "T (A) " followed by the URI. An untitled item
	 * uses only its URI, and a null item gives listening_to with an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean isAlbum = (album != null && album.length() > 0);
				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isYear = (year != null && year.length() > 0);
				if(isAlbum || isArtist || isYear) {
					title += " (";
					if(isAlbum) {
						title += album;
						if(isArtist) {
							title += ", " + artist;
						}
						if(isYear) {
							Date date = DateParser.parse(year);
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
						}
					} else if(isArtist) {
						title += artist;
						if(isYear) {
							Date date = DateParser.parse(year);
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
						}
					} else if(isYear) {
						Date date = DateParser.parse(year);
						int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
						title += DateUtils.formatDateTime(this, date.getTime(), flags);
					}
					title += ")";
				}
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String episode = item.uri;
				if(episode != null && episode.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

}
