/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart loads the track, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. Each receiver acts only on broadcasts about
 * the shown episode, matched by its URI from getCurrentFile or by track index, and updates the
 * status text, seek bar, play/pause buttons and menu visibility. playEpisode chooses between
 * playing a local or cached file, streaming, or starting a download. The fields trackIndex,
 * playlist, audioService and audioCacheService are shared by all of these paths, and the two
 * service references are null whenever the services are unbound, so most methods check for null
 * first.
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

public class Podcast36416_Episode extends MivorioActivity {

	/**
	 * Controls whether the download entries appear in the context menu and whether the
	 * download-related options menu items can be shown; no code in this class reassigns it.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * One checker shared by every instance; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// player type used by the audio service for podcast episodes
	private static final int PLAYER_TYPE_PODCAST = 2;
	
	/**
	 * Receives playback broadcasts from the audio service through the LocalBroadcastManager
	 * registered in onStart, so only broadcasts sent inside this process arrive here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				// this is called when the state of the player changes (when
				// buffering starts, when playing starts, when it ends, when
				// it's paused or stopped)
				String stateName = intent
						.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
				
				// A state change is applied only when all of these hold: it comes from the podcast
				// player, the shared playlist's current index is the displayed trackIndex, and the
				// broadcast item matches the playlist's current item. For example, if the user
				// views track 3 while the service plays track 5, the else branch runs and the view
				// falls back to the not-playing layout.
				if (playerType == PLAYER_TYPE_PODCAST && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws if stateName is null or is not exactly the name of a
					// PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					// The pause button is shown only for Playing; every other state shows the play
					// button.
					updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
					
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startTitleBlink();
						// If the cache records a state for this URI, that state is shown instead
						// of PLAYING.
						setStatusTextOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
						
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopTitleBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
						
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// A stop puts the seek bar and elapsed time back to 0:00 without reading
						// any progress saved in the cache.
						resetProgress();
						startTitleBlink();
						setStatusTextOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
						
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTitleBlink();
						
						// The buffering message is shown only for a remote track without a local
						// copy; a downloaded track keeps its current status while it prepares.
						if (playlist != null) {
							// check if track is downloaded
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								boolean downloaded = false;
								if (audioCacheService != null 
										&& audioCacheService.isDownloaded(item.uri)) {
									downloaded = true;
								}

								if (!downloaded) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				
					// The go-to-current-track item is refreshed after each Playing state, because
					// the playing index may now differ from the one displayed.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
					
				} else {
					// reset
					resetProgress();
					// The play button comes back, because the service is busy with a different
					// track, playlist or player.
					updateControlButtons(false);
					startTitleBlink();
				}

			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// this is called while playing, to update the elapsed time.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// isCurrentFile rejects null or empty URIs, so a broadcast without a FILE extra is
				// ignored.
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					
					// getSeekBar looks the bar up lazily, because onStop clears the seekBar field.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						// Writing the position back to the cache lets a later visit, or an unbound
						// seek bar, restore the same point.
						audioCacheService.setProgress(fromUri, position);
					}
				}
				
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update

			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the trackIndex field; the value is -1 when the extra is
				// missing.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				
				// This is called when the track changed (ie. it transitioned to
				// the
				// next/previous track, manually or because the current one
				// ended)
				if (trackIndex != Podcast36416_Episode.this.trackIndex && isPlaylistPlaying()) {
					// update the display
					loadTrack(trackIndex);
				}

			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Errors are reported only while the audio service is bound; otherwise the
				// broadcast is dropped.
				if (Podcast36416_Episode.this.audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}

	}

	/**
	 * Handles cache-service broadcasts about loading the cache files and about downloads,
	 * deletions, cancellations and state changes for the episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				// Received this after the service reloaded the requested file from the storage
				
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// Only the two cache file names that this activity selects and loads in onStart
				// and cacheConnection cause a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36416_cache.dat"))) {
					updateMenuItems();
				}
			
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Received this when a file has started downloading
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();	
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Received this when a file has been downloaded (or it was already downloaded)
	
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!fromUri.equals(getCurrentFile())) {
						// ignore
					} else {
						// The progress bar is hidden before the menu is rebuilt, so a finished
						// download shows no leftover bar.
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						
						if (audioCacheService != null && playlist != null) {
							// mark progress and file as downloaded
							int progress = -1;
							// A live position is used only when the service has this exact track
							// loaded and it is playing or paused; isCurrentTrackPlaying being true
							// also ensures audioService is not null.
							if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
								progress = audioService.getPosition();	
							}
							// -1 means "position unknown" because the audio service is not bound,
							// or is not playing or paused on this track.
							// In that case only the state is written, so any progress stored
							// earlier is kept.
							if (progress != -1) {
								audioCacheService.setProgressAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
								
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					// The deleted notice is temporary: after 4500 ms the runnable below puts back
					// a status based on playback or cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// revert the message
					if (handler != null) {
						// The runnable checks both services again when it runs, because either may
						// have been unbound during the delay; if both are null, only the menu is
						// refreshed.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Playing takes priority over paused, and paused over the stored
								// cache state.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
										
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);

									} else if (audioCacheService != null){
										setStatusText(audioCacheService.getState(getCurrentFile()));
									}
									
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
							
						}, 4500);
					}
					
					// The toast appears at once, while the status line shows the deleted notice
					// until the delayed revert.
					Toast.makeText(Podcast36416_Episode.this,	
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					// A cancelled download leaves the cache state visible in the status text until
					// the next state broadcast.
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				// Received this when a download failed
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				boolean updated = false;

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					// A non-empty service message is shown through the error_message format;
					// otherwise the generic ERROR description is used.
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
						updated = true;
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
						updated = true;
					}
					if (updated) {
						updateMenuItems();
					}
				}
				
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Received this when the cache status of a file changes
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				
				// This broadcast carries the URI in the FILE extra rather than FROM_URI, the same
				// as the audio position broadcast.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String statusMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
					if (statusMessage != null) {
						// The STATUS extra must be the exact name of a CacheState constant, or
						// valueOf throws.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusMessage);
						
						setStatusText(status);
						
						updateMenuItems();
					}
				}
			} 
		}
	}

	/**
	 * Receives byte-level progress, cancellation and errors from the downloader for the episode
	 * being shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
					// When the total size is known, the status shows "x of y" and the progress bar
					// is filled. Otherwise only the bytes received so far are shown and the bar is
					// left untouched.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Both values go through the same conversion, so max and progress
							// share one unit and the bar stays in proportion.
							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);
							
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total; for example, a
							// converted progress of 5 out of 5 sets it to GONE.
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, 
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}

			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					
					// The bar is hidden and the menu rebuilt, so the download item can show again
					// once canDownload allows it.
					hideDownloadProgress();
					updateMenuItems();
				}
				
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}		
	}

	/**
	 * The play button uses playerType, which onStart reads from PodcastPreferences, so it may
	 * stream or download depending on that setting.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// start playing
			playEpisode(playerType);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast36416");
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pause
			pausePlayback();
		}
	}
	
	/**
	 * -1 until onCreate looks up this activity's index through AppUtils; loadTrack uses it to name
	 * the activity in its analytics event.
	 */
	int activityId = -1;
	
	// context menu items
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These values identify the context menu entries that addMenuItem adds and
	 * onContextItemSelected dispatches.
	 */
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_STREAM = 14;
	private static final int ID_PLAY = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_REWIND = 18;
	private static final int ID_DELETE = 19;
	
	/**
	 * -1 means no track is loaded; loadTrack sets it to a valid index, and onCreate restores it
	 * from the saved state under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share action is always shown in the toolbar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean showShareOption = true;

	/**
	 * View references are found lazily through findViewById; onStop clears statusText and seekBar
	 * so they are looked up again after a restart.
	 */
	private View buttonsLayout;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	
	/**
	 * Filled in by onCreateOptionsMenu and null until the menu exists, so every visibility update
	 * checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache state wins over the given fallback whenever it is not NONE. For example, a
	 * downloaded file that starts playing shows DOWNLOADED rather than PLAYING; with the cache
	 * service unbound the state is NONE, so the fallback is used.
	 */
	private void setStatusTextOr(String fromUri, CacheItem.CacheState state) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(fromUri);
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			setStatusText(cacheState);
		} else {
			setStatusText(state);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows the description that
	 * CacheState provides.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}

	/**
	 * Shows free text such as buffering, progress or error messages, bypassing the CacheState
	 * descriptions.
	 */
	private void setStatusMessage(String msg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(msg);
		}
	}

	private void playEpisode(PlayerType playMode) {
		// Nothing happens unless a playlist is loaded and trackIndex is valid in it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			int seekPosition = -1;

			if (audioService != null) {
				// assign the playlist to the audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				// Local files and assets are played directly and never go through the cache
				// service.
				if (item.isLocalFile() || item.isAsset()) {
					// play directly
					Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					
					// Playback starts at the seek bar's position, which is also stored as the
					// cached progress for this URI.
					seekPosition = getSeekPosition();
					i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					
					setStatusText(CacheItem.CacheState.PLAYING);
					
					startAndBindAudio(i);
					
				} else if (!item.isLiveStream() && item.isRemote()) {
					// downloadable file
	
					if (audioCacheService != null) {
						// Download the file (or check if it's already downloaded)
						if (audioCacheService.isDownloaded(item.uri)) {
							// A file already in the cache plays from the local copy, whatever the
							// preferred mode is.
							Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

							seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							
							// This first status is a guess: STREAMING only if the service's
							// current item is this file and it reports streaming, otherwise
							// PLAYING. Later STATE_CHANGED broadcasts replace it.
							setStatusText(audioService != null 
									&& isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							
							startAndBindAudio(i);
							
						} else if (playMode == PlayerType.STREAM) {
							// stream it
							Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
							
							seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							
							// this should be updated from the audio service update
							setStatusText(audioService != null 
									&& isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							
							startAndBindAudio(i);
							
						} else {
							// canDownload is false while the file is queued, downloading,
							// downloaded or playing, so repeated taps do not start a second
							// download.
							if (canDownload(item.uri)) {
								// download the file
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0) {
	
									// Downloads need external storage; without it only a toast is
									// shown and no cache state changes.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// The seek position is saved first, so playback of the
										// finished download can start where the bar shows; a false
										// return means the service did not start the download.
										if (!audioCacheService.download(fromUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										
									} else {
										Toast.makeText(this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						
					} else {
						// Reached when the cache service is not bound: a remote file cannot be
						// checked, streamed or downloaded from here.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback() {
		// Pause is sent only when the service holds this same playlist and has this track loaded,
		// so a pause tap on another episode's page does nothing.
		if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex ) {
			if (audioCacheService != null) {
				// The cache state is set to PAUSED before the PAUSE intent goes out, so status
				// lookups already see the new state while the service handles the intent.
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(i);
		}
	}
	
	/**
	 * Created when the activity is constructed and used only for the delayed status revert after a
	 * deletion.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers compare it with
	 * broadcast URIs that they first require to be non-empty, so "" matches no broadcast.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem i = playlist.getItem(trackIndex);
			if (i != null) {
				return i.uri;
			}
		}
		return "";
	}
	
	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateStatus(String fromUri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState(fromUri);
			setStatusText(status);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a stored value above 0 is applied; otherwise the bar keeps whatever resetProgress or
	 * the service set.
	 */
	private void restoreSeekProgress(String fromUri) {
		if (audioCacheService != null) {
			int seek = audioCacheService.getProgress(fromUri);
			if (seek > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seek);
					
					setCurrentTime(TimeFormatter.formatMillis(seek));
				}
			}
		}		
	}
	
	/**
	 * The go-to item is visible when the service is playing this playlist and the playlist's
	 * current index differs from the displayed track. The menu is invalidated only when the
	 * visibility actually changes, which avoids needless menu rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1 
					&& isPlaylistPlaying()
					&& !isCurrentTrack()) {
				shouldBeVisible = true;
			}
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeFormatted) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeFormatted);
		}
	}

	/**
	 * Show/hide menu items depending on downloaded status, etc.
	 */
	private void updateMenuItems() {
		// Set to true by any visibility change, so supportInvalidateOptionsMenu runs once at the
		// end at most.
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means remote and not yet cached. For example, a remote file in
			// DOWNLOADING state is downloadable, so cancel shows and download hides, because
			// canDownload excludes DOWNLOADING.
			boolean downloadable = item != null && item.isRemote() 
					&& !audioCacheService.isDownloaded(fromUri);
			
			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(fromUri);
				
				if (currentlyVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate =  true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows cancel, while onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean shouldBeVisible = downloadable && isDownloading(fromUri);
				
				if (currentlyVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate =  true;
				}
			}
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				// Delete depends only on whether a cached copy exists, not on whether the item is
				// remote.
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFile());
				
				if (currentlyVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate =  true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three download items are hidden,
			// because none of their actions can be checked.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate =  true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate =  true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate =  true;
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTime(String timeFormatted) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeFormatted);
		}
	}
	
	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Load and set the view for each track
	 * 
	 * @param index
	 */
	private void loadTrack(int index) {
		// trackIndex changes only when the index gives a real item, so an invalid index leaves the
		// previous track on screen.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// set the track index as the current track
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				
				// relative date/time
				String dateText = "";
				// A date that DateParser can read is shown relative to now, with minute resolution
				// and abbreviated units; an unreadable one is shown as the raw text.
				if (item.date != null && item.date.length() > 0) {
					// parse the date text
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), 
								now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The track counter is shown one-based. For example, index 0 in a playlist of
					// 12 gives x_of_y with 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1,
									playlist.size());
					
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description string; an empty string is shown
					// as-is.
					descriptionView.setText(description == null ? getString(R.string.no_description) : description);
				}

				String creatorText = item.artist;
				TextView creatorSubtitle = (TextView) findViewById(R.id.artist_heading);
				View creatorSubtitleLine = findViewById(R.id.artist_line);
				TextView creatorView = (TextView) findViewById(R.id.artist_text);
				// The artist heading, divider line and text are shown or hidden together,
				// depending on whether an artist is present.
				if (creatorText != null && creatorText.length() > 0) {
					if (creatorSubtitle != null) {
						creatorSubtitle.setVisibility(View.VISIBLE);
					}
					if (creatorSubtitleLine != null) {
						creatorSubtitleLine.setVisibility(View.VISIBLE);
					}
					if (creatorView != null) {
						creatorView.setText(creatorText);
						creatorView.setVisibility(View.VISIBLE);
					}
				} else {
					if (creatorSubtitle != null) {
						creatorSubtitle.setVisibility(View.GONE);
					}
					if (creatorSubtitleLine != null) {
						creatorSubtitleLine.setVisibility(View.GONE);
					}
					if (creatorView != null) {
						creatorView.setVisibility(View.GONE);
					}
				}
				
				updateStatus(item.uri);
				// The download bar stays visible only while this item is DOWNLOADING, so switching
				// tracks mid-download keeps it for the right file.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The duration is in seconds, while the seek bar counts milliseconds like the
				// POSITION_CHANGED positions. For example, 1800 s gives a max of 1,800,000. A zero
				// or negative duration leaves the previous max and total time.
				if (item.duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(item.duration);
					setTotalTime(totalTime);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The bar is reset before restoring, so a track with no saved progress shows 0:00
				// rather than the previous track's position.
				resetProgress();
				restoreSeekProgress(item.uri);
				
				updateGotoTrackItem();
				updateMenuItems();
				
				// Syncing runs last, after the views are filled, so buttons, blink and status can
				// reflect the service's state for this track.
				syncWithService();
								
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * Bind bookkeeping: a pending flag is set when a bind is requested, and a bound or connected
	 * flag is set in onServiceConnected. onStart checks both to avoid binding twice, and onStop
	 * uses either one to decide whether to unbind.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindPending;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindPending;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Defaults to STREAM until onStart reads the preferred mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; a null result leaves
			// audioServiceConnected false, while audioBindPending stays set so onStop still
			// unbinds.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			
			if (audioService == null) {
				// not good
				return;
			}

			audioServiceConnected = true;
			
			// The bar is set up right away, so an episode already playing shows its live position.
			setupSeekBar();
			
			// check if there's an active playlist - we can update any active playlist
			// while it's playing
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				
				// if there's already a playlist set in the audio service then check
				// if it's the same playlist as ours, then decide what to do
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// can still be the same (and update while playing)
						playlist = serviceList;
						
					} else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
							&& serviceList.playbackState != AudioService.PlaybackState.Playing
							&& serviceList.playbackState != AudioService.PlaybackState.Paused) {
						// otherwise we switch to our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
				} else {
					// use our own playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
				}
				
				// Menu visibility depends on audioService, which has just become available.
				supportInvalidateOptionsMenu();

				// if the audio service has paused this very track
				if (audioService != null 
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopTitleBlink();
					}
				}
			} else {
				// check if there's an active playlist
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null
						&& serviceList.size() > 0
						&& audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
					// check if the service matches the current class
					String ourClass = Podcast36416_Episode.this.getClass().getName();
					if (ourClass.equals(serviceList.activityClassName)
							|| ourClass.contains(serviceList.activityClassName)) {
						playlist = serviceList;
						
						// load the current track
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the connection state is cleared here; the bind itself is released in onStop.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cache state is selected on every connect: audio_cache.dat becomes the current file,
			// and the episode cache file is loaded unless it is already marked as loaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast36416_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						boolean progressRestored = false;
						// When the audio service has this track loaded, its live position is used
						// through setupSeekBar, so the stored cache progress is not applied over
						// it.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							progressRestored = true;
						}
						if (!progressRestored) {
							restoreSeekProgress(item.uri);
						}
					}
					// Runs once the cache service is ready, because download, cancel and delete
					// visibility all depend on it.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also requires the service's loaded track to be the displayed one; despite the name, it does
	 * not check that audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Compares the playlist's own current index with the displayed track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns NONE while the cache service is unbound, which every caller treats as no recorded
	 * state.
	 */
	private CacheItem.CacheState getCacheState(String fromUri) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(fromUri);
		}
		return cacheState;
	}

	/**
	 * STREAMING, PAUSED, CANCELLED and ERROR still allow a download, so a streamed or failed
	 * episode can be saved.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState cacheState = getCacheState(fromUri);
		return cacheState != CacheItem.CacheState.QUEUED
				&& cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED
				&& cacheState != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = getCacheState(fromUri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = getCacheState(fromUri);
		return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean isCurrentFile(String fromUri) {
		return fromUri != null && fromUri.length() > 0
				&& fromUri.equals(getCurrentFile());
	}
	
	/**
	 * On each tick, the runnable toggles the visibility of the elapsed-time text, so the current
	 * time flashes while the timer runs.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
		
	});
	
	/**
	 * Flips on every tick, alternating between visible and invisible; its starting value is false,
	 * so the first tick hides the text.
	 */
	private boolean statusBlinkVisible;
	
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTime, and makes the text
	 * visible at the start of each blink cycle.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeText != null) {
			titleBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering the receivers in onStart and unregistering them in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// set title for analytics and theme
		setToolbarTitle(R.string.Podcast36416_activity_title);
		
		// inflate this (and hide if it's null)
		ViewStub musicControlsSlot = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsSlot != null) {
			// The controls layout is inflated into the stub, and setInflatedId(NO_ID) keeps the
			// inflated view's own id; the stub is hidden if inflation returns nothing.
			musicControlsSlot.setLayoutResource(R.layout.episode_controls);
			musicControlsSlot.setInflatedId(View.NO_ID);
			View inflated = musicControlsSlot.inflate();
			if (inflated == null) {
				musicControlsSlot.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			
			// The play and pause buttons and the buttons area are registered for the context menu,
			// so a long press opens the episode actions built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
		
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		if (activityId == -1) {
			// The index is looked up only once, because later calls find activityId already set.
			activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast36416");
		}
		
		if (savedInstanceState != null) {
			// The track saved by onSaveInstanceState is restored here, so onStart reloads the same
			// episode after the activity is recreated.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36416_PlaylistManager.getCurrentPlaylist();

				// load the track
				loadTrack(trackIndex);
			}
		}

		// The banner is loaded again in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// override volume hardware rockers to stream music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// remember initial accent color
		applyAccentColor(AUTO_ACCENT);
	}

	// current accent color
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Sentinel that makes applyAccentColor derive the colour from the toolbar theme; an int colour
	 * whose value is -1 also takes this path.
	 */
	static final int AUTO_ACCENT = -1;
	
	/**
	 * In auto mode, if the theme attribute resolves to resource 0, the previous accentColor is
	 * kept. The chosen colour then tints the play and pause icons with SRC_IN and is applied to
	 * the time, status, track and date texts.
	 */
	private void applyAccentColor(int color) {
		int accent;
		
		// if auto, compute the accent and tint the image buttons,
		// if color is set, use the given accent/tint.
		if (color == AUTO_ACCENT) {
			// get the toolbar theme resource
			accent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accent != 0) {
				accent = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, accent));
				accentColor = accent;
			}
		} else {
			accentColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(accentColor);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}

	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// on load, if the color was detected, set the title bar background
		if (color != 0xffffffff) {
			// The swatch colour is kept and used as the background of the controls and the header,
			// unless it equals the value checked above; the accent is updated either way.
			this.toolbarColor = color;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// set the accent color
		applyAccentColor(titleColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		// Loads the episode layout, which holds the views that the rest of this class finds by id.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared parentChecker with the "material" key to decide whether the parent
		// screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Reports this screen as a detail activity to the base class.
		return true;					
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast" + " Episode";
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Returns early when there is no menu, leaving only what the superclass added.
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			// This branch covers a remote episode with no cached copy; local, asset and downloaded
			// items fall through to the Play/Pause/Stop branches below.
			if (item != null
					&& item.isRemote()
					&& !audioCacheService.isDownloaded(getCurrentFile())) {

				if (showDownloadOptions && canDownload(getCurrentFile())) {
					// Download and play
					
					addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					
					// Download
					addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				// Cancel is offered for both queued and running downloads.
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Play stream, unless it's already streaming, downloading, downloaded, playing or paused
				CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
				// Stream is offered only when the cache state shows the file is not already
				// streaming, downloading, downloaded, playing or paused.
				if (cacheState != CacheItem.CacheState.STREAMING
						&& cacheState != CacheItem.CacheState.DOWNLOADING
						&& cacheState != CacheItem.CacheState.DOWNLOADED
						&& cacheState != CacheItem.CacheState.PLAYING
						&& cacheState != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
				}
		
				// isCurrentTrackPlaying being true implies audioService is not null, so these
				// service calls are only reached when it is bound.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
				}
		
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}

			} else if (audioService == null) {
				// Here audioService is null, so isCurrentTrackPlaying() is false and Play is added
				// without touching the service.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
				
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the bar shows a position past zero; the field is read
			// directly, so after onStop it stays null until looked up again.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete is offered whenever a cached copy exists, in every branch above.
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item unless the menu already has one with the same id
	 * @param contextMenu
	 * @param id
	 * @param menuStringResource
	 */
	private static void addMenuItem(final ContextMenu contextMenu, int id, int menuStringResource) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, menuStringResource);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					
					if (playlistItem != null) {
						// A fresh request code from RequestCodes is used for the pending play
						// intent that is passed to the cache service along with the download
						// request.
						int requestCode = RequestCodes.next();
						
						PendingIntent playAction = Podcast36416.buildPendingPlayIntent(this, playlist, 
								trackIndex, playlistItem.title, requestCode);
						
						// When bound, the service is called directly; otherwise the same request
						// goes to it as a DOWNLOAD intent with the autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, playAction);
						} else {
							// queue the request with the service
							Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
							i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playAction);
							startService(i);
						}
						
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast36416");
					}
				}
				return true;
				
			case ID_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					// queue the request with the service
					Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;

			case ID_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case ID_PLAY:
				playEpisode(playerType);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast36416");
				return true;

			case ID_STREAM:
				playEpisode(PlayerType.STREAM);
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast36416");
				return true;
				
			case ID_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
				
			case ID_STOP:
				// Stop is sent whenever the service holds this playlist, even if it is on a
				// different track from the one displayed.
				if (isPlaylistPlaying()) {
					Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
				
			case ID_REWIND:
				// The rewind seeks the service to 0 and clears the stored progress of the
				// playlist's current item, which may not be the displayed track; the bar is reset
				// only if the displayed track is the one loaded.
				if (isPlaylistPlaying()) {
					// set the seek and progress in service
					audioService.seekTo(0);
	
					// update any related downloads (safe even if it isn't downloading)
					if (audioCacheService != null && playlist != null) {
						AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.setProgress(i.uri, 0);
						}
					}
	
					if (getSeekBar() != null) {
						// change seek in view as well if currently playing
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case ID_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					// queue the request with the service
					Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so updateMenuItems and updateGotoTrackItem can toggle them
		// without a Menu reference.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share action is forced into the toolbar with its own icon; when sharing is off, the
		// item is removed from the menu.
		if (showShareOption) {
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		stopTitleBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// The playlist manager's current playlist replaces ours only when it exists; an intent
			// without TRACK_INDEX keeps the displayed track.
			Playlist newPlaylist = Podcast36416_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Cases that return true are handled in place; preferences and share leave the switch with
		// an intent that is started at the end.
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					// queue the request with the service
					Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					// queue the request with the service
					Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;

			case R.id.goto_current_track: {
				int messageId;
				// Loads the playlist's current track, or shows a toast when there is no playlist
				// or no current index.
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.rewind:
				if (isPlaylistPlaying()) {
					// set the seek and progress in service
					audioService.seekTo(0);

					// update any related downloads (safe even if it isn't downloading)
					if (audioCacheService != null && playlist != null) {
						AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.setProgress(i.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.share: {
				// Builds "title (artist, album, date) uri", adding only the parts that are
				// present. For example, title Ep1, artist A, no album and a readable date give
				// "Ep1 (A, <formatted date>) <uri>". When the date is the only detail and it
				// cannot be parsed, the result is "Ep1 () <uri>".
				String shareText = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String title = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// append the details in brackets, e.g. "title (artist, album, date)"
						if (hasArtist || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									details = details + DateUtils.formatDateTime(this, parsed.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = details + ")";
						}
						shareText = title + " " + shareItem.uri;
					}
					// Inside this branch the subject becomes the share text, which is "" if the
					// track item is missing; without a playlist the window title is used.
					subject = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				break;
			}

			case R.id.stop:
				// Stop is sent only when the service holds this playlist.
				if (isPlaylistPlaying()) {
					startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	private PauseClickListener pauseListener = new PauseClickListener();
	private PlayClickListener playListener = new PlayClickListener();
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed on every menu preparation. The go-to item shows only when the
		// service holds this playlist and its current index is set and differs from the displayed
		// track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				// show goto current track only if playing and the playing track index is different
				if (playlistPlayingThis && currentTrack != -1 && currentTrack != trackIndex) {
					gotoCurrentTrackItem.setVisible(true);
				} else {
					gotoCurrentTrackItem.setVisible(false);
				}
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, cancel here also shows for QUEUED files, and all three download
		// items are hidden when showDownloadOptions is false.
		if (showDownloadOptions && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() 
					&& !audioCacheService.isDownloaded(fromUri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under "Track" and read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Load the track and bind to the services to retrieve their status
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The playlist is taken from Podcast36416_PlaylistManager only if none is held yet, so a
		// playlist adopted from the service is kept across restarts.
		if (playlist == null) {
			playlist = Podcast36416_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			int trackIndex;
			// A track index already in memory wins over the launching intent's TRACK_INDEX extra.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				
				// load the track
				loadTrack(trackIndex);

			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						// load the track
						loadTrack(trackIndex);
					}
				}
			}
		}

		// The preferred play mode is read again on every start, so a change in PodcastPreferences
		// applies when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// If we're not bound yet, bind
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindPending) {
			cacheServiceBindPending = true;
			Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// start and then bind, then load the cache file and set it as
			// current if the service was started
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);

		} else if (cacheServiceBound && audioCacheService != null) {
			// just load the current file
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast36416_cache.dat");
		}

		// onStop unregisters each receiver and sets it to null, so each start registers a fresh
		// instance and no receiver is registered twice.
		if (audioServiceReceiver == null) {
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
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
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

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Runs on every start so the bar shows either the live position or the saved progress.
		setupSeekBar();
	}

	/**
	 * Starts the service with the given PLAY intent. If not yet connected, it also binds, and
	 * onServiceConnected sets up the bar; if already connected, it sets up the bar right away.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);

		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	private void setupSeekBar() {
		// The bar is found again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean thisPlaying = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			// Duration and position are copied from the service only when it is prepared and has
			// this track loaded; otherwise the progress comes from the cache, or 0.
			if (audioService.isPrepared() && thisPlaying) {
				// if this is the current track of the audio service, 
				// copy the seek and the duration to this view
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					// Starts the one-second progressUpdater loop, but only while audio is actually
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
				
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				
				if (audioCacheService != null && item != null) {
					// read the seek progress from the offline status
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when this track is loaded there; the time text
			// and the cached progress for this URI are updated in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistPlayingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

						if (playlistPlayingThis && audioService.currentTrackIndex == trackIndex) {
							// change the progress in the audio service
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						// update the cache info, even if it's not playing
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// At the end, play or pause is shown depending on whether this track is the one
			// playing.
			boolean playing = thisPlaying && audioService.isPlaying();
			updateControlButtons(playing);
		}
	}
	
	/**
	 * Sets the bar to 0 and the elapsed time to 0:00, leaving the max and the total time
	 * unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once it pauses or stops,
	 * or once the bar or service is gone. The bar is updated only when the displayed track is the
	 * one loaded.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean playlistPlayingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (playlistPlayingThis && audioService.currentTrackIndex == trackIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
	
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					// update again in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

	};

	/**
	 * Shows exactly one of the play and pause buttons, and points taps on the buttons area at the
	 * matching listener.
	 */
	private void updateControlButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// save the audio cache to storage
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbinding also when only a bind is pending releases a connection that has not yet been
		// delivered.
		if (audioServiceConnected || audioBindPending) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These lazily found views are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Brings the view in line with the service after a track loads, using the same state cases as
	 * the STATE_CHANGED receiver. When the service is on another track, it only shows the play
	 * button and stops the blink.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean ourTrack = isCurrentTrackPlaying();
			updateControlButtons(audioService.isPlaying() && ourTrack);
			if (!ourTrack) {
				stopTitleBlink();
				return;
			}

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startTitleBlink();
				setStatusTextOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
				
			} else if (state == AudioService.PlaybackState.Paused) {
				stopTitleBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
				
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Unlike the broadcast handler, a stopped track here also gets its saved progress
				// back from the cache after the reset.
				resetProgress();
				restoreSeekProgress(getCurrentFile());
				startTitleBlink();
				setStatusTextOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
				
			} else if (state == AudioService.PlaybackState.Preparing) {
				startTitleBlink();

				if (playlist != null) {
					// check if track is downloaded
					boolean downloaded = false;
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote()) {
							if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
								downloaded = true;
							}
							
							// As in the receiver, the buffering message is shown only when a
							// remote track has no cached copy.
							if (!downloaded) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	
}
