/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads by binding to
 * AudioService and AudioCacheService, sending them intents and reacting to their local broadcasts.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Podcast8933_PlaylistManager to load or expand it; the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist`, which is synced with the audio service and
 * pushed into the adapter. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the bound and requested flags must stay paired across
 * those two calls. Row context menus encode the track position as the item id and the action as
 * the group id, and onContextItemSelected dispatches on that group. Track details use managed
 * dialogs: the progress dialog starts a loader task whose result reaches showTrackInfo, which
 * fills the trackInfo fields and opens the details dialog.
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

/**
 * Activity for the podcast list; it is its own click and context-menu listener for both the row
 * listener and the adapter, so every row action ends up in onItemClick, onCreateItemContextMenu or
 * onContextItemSelected below.
 */
public class Podcast8933 extends MivorioActivity
implements View.OnClickListener,
		PlaylistListener.ItemClickListener, 
		PlaylistListener.ContextMenuListener, 
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener {
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	/**
	 * Accent colour used when asking AppUtils for the app name in share texts; -1 means not yet
	 * resolved, and onCreate replaces it with the theme accent colour on first creation.
	 */
	int themeColor = -1;
    
    /**
     * Keeps the previous toolbarColor when the swatch reports -1, so only a real colour overwrites
     * it.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }
	
	/**
	 * Lower-cases the fixed type name and appends a suffix, so "Podcast" becomes "podcast_event".
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8933_activity_title);
	}
	
	/**
	 * Static switch shared by all instances; when false, onCreateItemContextMenu leaves out both
	 * download entries even for items that could be downloaded.
	 */
	private static boolean downloadMenuEnabled = true;
	
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * carried through saved instance state so a recreated menu keeps the same items.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text written to the track title view through setStatusText; saved and replayed in
	 * onCreate so an error message survives recreation.
	 */
	private String statusText;
	
	/**
	 * One ParentChecker shared by all instances through this static field; isParentReachable asks
	 * it about this activity.
	 */
	private static MivorioActivity.ParentChecker bridge = new MivorioActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
    	return bridge.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Service reference taken from the binder in audioConnection; it can be null before connection
     * and is cleared in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set before bindService is called so onStart does not bind twice while a connection is
     * pending, and so onStop still unbinds a binding that has not reported back yet.
     */
    private boolean audioBindRequested = false;
    
    /**
     * Bound cache service; it supplies download state, stored progress and file paths, and is set
     * to null in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same pairing as the audio flags: requested marks a bindService call in flight, bound marks a
     * delivered connection.
     */
    private boolean cacheBindRequested;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Taken in onCreate; all four receivers are registered and unregistered through this local
     * manager, so they only see broadcasts sent inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Most recent cache reconciliation task; onStop cancels only the one held here.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Content view of the track details dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown in the details dialog; each empty or null value hides its section, and all are
     * saved and restored across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean playlistExpandable;
    /**
     * Track whose details are being fetched; set before showing the progress dialog, read by
     * onPrepareDialog to choose a loader, and cleared when the result or a cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details loader, kept so a cancel of the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Live stream URI compared by isNewHtml; when a stream's URI equals this value its details are
     * shown from an empty result instead of being downloaded again. It is written by code outside
     * this class and read from any thread, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * One-shot request to start the first track once the service is bound; cleared whenever
     * refreshList or the audio connection has acted on it.
     */
    private boolean autoPlayPending;
    /**
     * True after onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusSource pendingTaskHolder;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private int toolbarColor;
	
	/**
	 * Refresh item of the current options menu, or null when the menu has none or is not built
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved so a recreated activity can replay it too.
	 */
	private boolean progressActive;
	
	/**
	 * Playlist file name handed to the playlist manager for load, save and expand requests.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast8933_playlist.json";
	/**
	 * Cache file names: the first is set as the cache service's current file, the second is loaded
	 * unless already marked; the LOADED broadcast handler reacts only to these two names.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_PENDING_CACHE_FILENAME = "Podcast8933_cache.dat";
	/**
	 * Name given to playlists built from the resource arrays.
	 */
	private static final String PLAYLIST_FILE_LIST_RESOURCE = "Podcast8933/podcast_playlist_18";

	/**
	 * Managed dialog ids used with showDialog and removeDialog, and the request code that ties the
	 * write-settings screen to onActivityResult.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * True while the track details dialog should be visible; the dialog's OK and cancel clear it,
	 * and it is saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Action waiting on a permission: the group is one of the GROUP_* ringtone constants (also
	 * used as the permission request code) and the argument is the track position; -1 in either
	 * means nothing is pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionArg = -1;
	
	/**
	 * Default play mode read from PodcastPreferences at each onStart.
	 */
	private PlayerType downloadMode = PlayerType.STREAM;
	
	/**
	 * One toast reused for shuffle and repeat messages, so quick repeated taps replace the shown
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int unusedX = -536870913;
	private int unusedY = -536870913;
	/**
	 * These flags gate the ringtone, notification and alarm actions in onContextItemSelected;
	 * while false, those menu groups do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled controls the share entry of row menus; shareMenuEnabled controls whether the
	 * toolbar share item is shown or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread
	 * even when posted from loader callbacks.
	 */
	private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, using blinkVisible as the next
     * state to apply; nothing happens before the view has been looked up.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
    		if (currentTimeView != null) {
    			int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
    			currentTimeView.setVisibility(visibility);
    			blinkVisible = ! blinkVisible;
    		}
		}
	});

	/**
	 * Screen rotation captured at the end of onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start automatically, read once from the launching intent's "AutoPlayTrack" extra on
	 * a fresh start; NO_POSITION (-1) means none, and it is reset after refreshList or the audio
	 * connection has used it.
	 */
	private int autoPlayTrack = RecyclerView.NO_POSITION;

	
	/**
	 * Builds managed dialogs once per id; the framework reuses them until removeDialog, and
	 * onPrepareDialog fills them before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
			// look up its children later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			 dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on both OK and cancel stops onCreate and
						// onPrepareDialog from reopening the details after recreation.
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running loader and forgets the track;
			// without the pendingTask check a cancel after completion would do nothing extra.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						// Removing the dialog discards the managed instance, so the next
						// showDialog builds a fresh one and onPrepareDialog starts a new load.
						removeDialog(DIALOG_PROGRESS);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the details dialog it fills the view from the trackInfo
	 * fields; for the progress dialog it starts the loader chosen for pendingTrackItem, whose
	 * listener later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
        	// Only refills while the dialog is meant to be showing and its view exists, so a stale
        	// prepare after OK leaves the old content.
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (titleTextView != null) {
        		    String info;
        		    // A missing or empty title is replaced by a fixed "no title" string rather
        		    // than hidden, so the title line is always present.
        		    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        		        info = trackInfoTitle;
        		    } else {
        		        info = getString(R.string.track_has_no_title);
        		    }
        			titleTextView.setText(info);
        		}
        		
        		View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		// Each optional field controls three views together (heading, divider and text);
        		// for example an empty artist hides all three, a non-empty one shows them and sets
        		// the text. The album, year, stream and description blocks below follow the same
        		// rule.
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		    if (artistTextHeading != null) {
        		        artistTextHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (artistTextLine != null) {
        		        artistTextLine.setVisibility(View.VISIBLE);
        		    }
        		    if (artistTextView != null) {
        		        artistTextView.setText(trackInfoArtist);
        		        artistTextView.setVisibility(View.VISIBLE);
        		    }
        		} else {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.GONE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
        		}
        		
        		View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.GONE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.GONE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                
        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		// The stream block holds the multi-line status text built in showTrackInfo and is
        		// empty for any item without a download result.
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
        		    if (shoutcastLine != null) {
        		        shoutcastLine.setVisibility(View.VISIBLE);
        		    }
        		    if (shoutcastTextView != null) {
        		    	shoutcastTextView.setText(trackInfoShoutcast);
        		    	shoutcastTextView.setVisibility(View.VISIBLE);
        		    }
        		} else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
        		    if (shoutcastLine != null) {
        		        shoutcastLine.setVisibility(View.GONE);
        		    }
        		    if (shoutcastTextView != null) {
        		    	shoutcastTextView.setVisibility(View.GONE);
        		    }
        		}

        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
        		    if (descriptionLine != null) {
        		        descriptionLine.setVisibility(View.VISIBLE);
        		    }
        		    if (descriptionTextView != null) {
        		    	descriptionTextView.setText(trackInfoDescription);
        		    	descriptionTextView.setVisibility(View.VISIBLE);
        		    	// The scroll restore is posted so it runs after the new text has been laid
        		    	// out; scrolling immediately could be clamped against the old content
        		    	// height.
        		    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        		    	if (scrollView != null) {
        		    	    scrollView.post(new Runnable() {
        		    	        @Override
        		    	        public void run() {
        		    	            scrollView.scrollTo(0, trackInfoScrollY);
        		    	        }});
        		    	}
        		    }
        		} else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
        		    if (descriptionLine != null) {
        		        descriptionLine.setVisibility(View.GONE);
        		    }
        		    if (descriptionTextView != null) {
        		    	descriptionTextView.setVisibility(View.GONE);
        		    }
        		}
        	}
        } else if (id == DIALOG_PROGRESS) {
        	if (pendingTrackItem != null) {
        		final AudioItem audioItem = pendingTrackItem;
        	    final TrackInfoTask.Listener listener = new Podcast8933TrackInfoLoadedCallback(this, audioItem);
	        	// For live streams the item URI is what is downloaded; if it equals lastBadHtml
	        	// the download is skipped and the dialog gets an empty result.
	        	if (audioItem.type.isLiveStream()) {
	                String html = audioItem.uri;
	                if (isNewHtml(html)) {
	                    pendingTrackItem = audioItem;
	                    // The download listener receives the item so its result can be matched to
	                    // the track that started it.
	                    Downloader downloader = new Downloader(new Podcast8933TrackInfoDownloadListener(this, audioItem));
	                    pendingTask = downloader;
	                    downloader.execute(html);
	                } else {
	                    showTrackInfo(audioItem, DownloadResult.empty());
	                }
	        	} else {
	        	    if (audioItem.isAsset()) {
	                    pendingTrackItem = audioItem;
	                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
	                    pendingTask = assetInfoTask;
	        	        try {
                            String fileName = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "podcast" and URI "ep1.mp3" open "podcast/ep1.mp3",
                            // while a null or empty folder opens the URI as given.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
	        	            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
        	                pendingTrackItem = null;
        	                if (handler != null) {
        	                    handler.post(new Runnable() {
        	                        @Override
        	                        public void run() {
                                        showTrackInfo(audioItem, DownloadResult.empty());
        	                        }});
        	                }
                        }
	        	    } else {
	                    pendingTrackItem = audioItem;
	                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
	                    pendingTask = remoteInfoTask;
	                    remoteInfoTask.execute(audioItem.uri);
	        	    }
	        	}
        	} else {
        	    // With no pending track (for example after recreation once the load has finished)
        	    // there is nothing to load, so the dialog is removed; posting keeps the removal
        	    // out of the prepare call itself.
        	    if (handler != null) {
        	        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }});
        	    }
        	}
        }
    }

	
	/**
	 * Only a fully mounted state counts; read-only or missing storage returns false and
	 * setRingtone reports it.
	 */
	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Wraps the play intent for a track in a service PendingIntent; onContextItemSelected hands it
	 * to the cache service as the autoplay action of a download.
	 */
	static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex, String name, int requestCode) {
	    return PendingIntent.getService(context, requestCode,
	            buildPlayIntent(context, playlist, trackIndex, name),
	            0);
	}
	
	/**
	 * Builds the intent that starts playback of one track of this playlist with player type 2, as
	 * everywhere else here. It also carries a PendingIntent that asks the playlist manager to load
	 * PLAYLIST_FILENAME, paired with the manager's action prefix, so the service can reload the
	 * list on its own.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String name) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast8933_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty name.
        if (name != null && ! name.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", name);
        }
        Intent loadPlaylistIntent = Podcast8933_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return playIntent;
    }

	/**
	 * Builds the "listening to" text for sharing from the item's metadata. With title "Ep 1", no
	 * album, artist "Host" and a date, the inner text is "Ep 1 (Host, <formatted date>) <uri>";
	 * with no title it is the URI alone, and a null item yields the format string with empty text.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album  = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year   = audioItem.date;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket part lists album, artist and date in that order, separated by
                // commas, and appears only if at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            // Dates go through DateParser and then DateUtils with the same flag
                            // value in all three branches, so they look alike whatever comes
                            // before them.
                            name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                        }
                    } else { // hasYear
                        name += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    name += " ";
                }
                // The URI is always appended after the label, separated by the single space added
                // just above.
                text = name + audioItem.uri;
            } else {
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
	
	/**
	 * Stores the request first, because the rationale dialog and onRequestPermissionsResult run
	 * later and read these fields. With storage permission already granted it sets the sound at
	 * once and clears the pending state; otherwise it asks for the permission, using the group as
	 * request code.
	 */
	private void requestRingtonePermission(int group, int which) {
        pendingPermissionGroup = group;
        pendingPermissionArg = which;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (group) {
            case GROUP_NORMAL_RINGTONE:
                setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM:
                setRingtone(which, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionArg = -1;
        } else {
            // When Android reports that a rationale should be shown, the app explains the request
            // in its own dialog first; a negative answer or cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored group instead of the parameter because this
                                    // listener runs later, after the method has returned.
                                    ActivityCompat.requestPermissions(Podcast8933.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            },
                                            pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: // cancel
                                    pendingPermissionGroup = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                }
                            }}, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionGroup = -1;
                                    pendingPermissionArg = -1;
                                }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        group);
            }
        }
    }
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
	    Intent playlistLoadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.action.LOAD", null, 
	            Podcast8933.this,
	            Podcast8933_PlaylistManager.class);
	    playlistLoadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    playlistLoadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(playlistLoadIntent);
	}
	
	/**
	 * True only for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Resolves the cache file name to a path through the cache service and checks that the file
	 * exists on disk; a null service or a null or empty name gives false. It runs on the
	 * CacheRefreshTask worker thread.
	 */
	private boolean isCachedFileExisting(AudioCacheService audioCacheService, String path) {
	    return audioCacheService != null && path != null && path.length() > 0
	            && new File(audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the which argument;
	 * back-button dismissal goes to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    /**
     * Request codes here are the GROUP_* values passed by requestRingtonePermission. On a grant
     * the stored track position is used, for example code 2 with stored argument 5 becomes
     * setRingtone(5, TYPE_NOTIFICATION). The pending state is reset in every case, including
     * denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case GROUP_NORMAL_RINGTONE: {
            // An empty results array can arrive when the request is interrupted, so the length is
            // checked before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case GROUP_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case GROUP_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: 
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionGroup = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the request, then offers to open the system screen where the user can let this app
     * change system settings; onActivityResult with REQUEST_CODE_WRITE_SETTINGS resumes the
     * ringtone flow.
     */
    private void requestWriteSettings(int group, int which) {
        pendingPermissionGroup = group;
        pendingPermissionArg = which;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open for this app.
                    permissionIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                    startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default: // cancel
                    pendingPermissionGroup = -1;
                    pendingPermissionArg = -1;
                    break;
                }
            }},
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionArg = -1;
            }});
    }

    /**
     * A null TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, the
     * request is recorded in progressActive instead and applied by onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the recorded request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }
    
    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.action.SAVE", null, 
        		this,
        		Podcast8933_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast8933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Completion point for all details loaders, which may call it off the UI thread. It clears the
     * pending state at once and does the dialog work on the handler. An empty result shows only
     * the item title; a real result appends the stream's song title and builds the stream status
     * block.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
        	final AudioItem audioItem = item;
        	final DownloadResult downloadResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast;
                    // A null result and the DownloadResult.empty() object (compared by reference)
                    // both count as "no data".
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        shoutcast = ""; 
                        trackInfoTitle = audioItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            // The song title goes below the item title with one blank line between
                            // them, using the platform line separator.
                            trackInfoTitle = audioItem.title + nl + nl + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream block: online or offline (a status of 0 means offline), then
                        // current and unique listeners, peak and maximum listeners, and bitrate,
                        // one per line.
                        shoutcast = 
                                getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, downloadResult.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so their dialog sections stay hidden for
                    // details shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new details view always starts at the top; only a restored view uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }});
        }
    }
    
    /**
     * Back from the system write-settings screen: if writing is now allowed and a request is still
     * stored, the flow continues with the storage permission step; otherwise the stored request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingPermissionGroup, pendingPermissionArg);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionArg = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop are
     * sent to the bound service as intents built from its own action strings; with no service they
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast8933");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go through the
                // service; otherwise only the local cursor moves and the list is redrawn to show
                // the new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode; without
                // a playlist nothing is stored but the toast still shows.
                Playlist.ShuffleMode shuffleMode;
                String msg;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Context-menu group ids naming the row actions; 1 to 3 also serve as permission request codes
     * and as values of pendingPermissionGroup.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_NORMAL_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM_TRACK = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * The menu item's id is the row position and its group is the action, as set in
     * onCreateItemContextMenu. Some branches call a service directly; others fill `intent`, which
     * is started once after the switch. Groups not listed here are left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            AudioItem audioItem;
            Intent intent = null;
            boolean logPlay = false;
            switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only stores the track and shows the progress dialog; onPrepareDialog
                        // then starts the loader for it.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case GROUP_NORMAL_RINGTONE:
                // Setting a sound takes two steps: the system write-settings grant first (API
                // 23+), then the storage permission inside requestRingtonePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_NORMAL_RINGTONE, position);
                    } else {
                        requestWriteSettings(GROUP_NORMAL_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_ALARM, position);
                    } else {
                        requestWriteSettings(GROUP_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            // Falls back to a text naming the app if the track label comes out
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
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
            case GROUP_STREAM_TRACK:
            case GROUP_PLAY:
                playTrack(position);
                logPlay = true;
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Downloading applies only to remote items that are not live streams; other
                    // items fall through silently.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String name = audioItem.title;
                        // The PendingIntent plays this same position when handed back by the cache
                        // service after the download, which makes this "download and play".
                        PendingIntent pendingIntent = createPendingIntent(this, playlist, position, name, requestCode);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when there is one; otherwise starts it
                            // with an equivalent DOWNLOAD intent carrying the URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            // Plain download without autoplay; the intent is started after the
                            // switch.
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PAUSE:
                // Pause and stop apply only to the track that the service is currently on within
                // this playlist; for any other row no intent is built and nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Rewinding the live track seeks the service to 0 and also clears its stored progress;
            // any other track only has its stored progress reset, which needs the cache service.
            // The list is redrawn so the row drops its progress.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or by starting the cache service
            // with a DELETE intent.
            case GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(uri);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
            // Play-type actions are also reported to Analytics with the same labels as the play
            // button.
            if (logPlay) {
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast8933");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row; an invalid position yields an empty menu. Remote
     * items not yet downloaded get download, cancel and stream entries by cache state and
     * transport entries from the live service; local or downloaded items get transport entries
     * from playlist.playbackState and a delete entry. Without a cache service only share is
     * offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (audioItem != null
                && audioItem.isRemote()
                && !audioItem.isLocalFile()
                && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        // canDownload refuses items already queued, downloading, downloaded or
                        // playing, so each row offers at most one active download.
                        if (canDownload(audioItem.uri)) {
                            // "Download and play" is hidden while the item streams, leaving only
                            // the plain download.
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(audioItem.uri)) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(audioItem.uri)) {
                        menu.add(GROUP_STREAM_TRACK, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    
                    // Here isPlaying means the service holds this playlist and this row is its
                    // current track, not that audio is running; the service's own state is checked
                    // next.
                    boolean isPlaying
                            = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaying
                        = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                    
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this exact row is the service's current track and is
                    // playing.
                    if (! isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in any state except Stopped,
                        // including Paused and Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Restores saved state, reads the one-shot autoplay extra on a fresh start, then gets a
     * playlist in one of three ways: start an async load when the playlist is expandable and no
     * load is running, build it at once from resource arrays when it is not expandable, or wait
     * for broadcasts when the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast8933_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        
        // A local flag shadows the field; it is also set when a details fetch was pending at save
        // time, so the load that follows is not limited to one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
	        progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
	        
        Intent intentThatStartedThis = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intentThatStartedThis != null && savedInstanceState == null) {
        	autoPlayTrack = intentThatStartedThis.getIntExtra("AutoPlayTrack", -1);
            intentThatStartedThis.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        if (! Podcast8933_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast8933_track_types, 
                    R.array.Podcast8933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally cached data up to one day old (86400000 ms) is acceptable; when a
                // details dialog is being restored, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo
                        ? 86400000L // 1 day
                        : 0L);
            } else {
                // Non-expandable playlists are built here from the track arrays and shown at once,
                // with shuffle taken from the effective mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_FILE_LIST_RESOURCE;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Podcast8933_track_files,
                        R.array.Podcast8933_track_titles,
                        R.array.Podcast8933_track_descriptions,
                        R.array.Podcast8933_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = currentShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast8933_Episode";
                playlist = tracksExpander.build();
                refreshList();
	    	}
        } else {
            
            // A load already runs; on a fresh start the expandability and refresh action are
            // worked out again, while a recreated activity keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast8933_track_types, 
                        R.array.Podcast8933_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If the manager is expanding, the progress indicator is shown again (or recorded for
            // the menu).
            if (Podcast8933_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }
    
    /**
     * Effective shuffle mode: the playlist's mode if a playlist exists, else the audio service's,
     * else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards. A shell playlist with name, source, modes and detail activity (built without
     * addTracks) is handed over first through setCurrentPlaylist. Progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void loadPlaylistFromResources() {
        
        final Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.action.EXPAND", null, 
        		getApplicationContext(),
        		Podcast8933_PlaylistManager.class);
        
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_FILE_LIST_RESOURCE;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast8933_Episode";
        Podcast8933_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast8933_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast8933_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast8933_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast8933_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist and
     * cache source, then restores the scroll position and handles one pending autoplay. For
     * example autoPlayTrack 3 with a stopped service plays track 3, then resets to NO_POSITION so
     * later refreshes do not replay it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast8933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A service paused on a different playlist counts as idle, so autoplay may
                    // take it over; one paused on this playlist is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayPending = false;
                    autoPlayTrack = RecyclerView.NO_POSITION;
                } else if (autoPlayPending) {
	                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
	                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentTrack)) {
	                    playTrack(0);
    	            }
	                autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaylistState, defaulting to 0, using
     * the activity's private preferences.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, when there is a playlist, its
     * playback state name and current index; commit writes synchronously before the activity goes
     * away.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    edit.commit();
                }
            }
        }
    }

    /**
     * Cancels an outstanding details loader so it does not report to a finished activity, and
     * drops the service reference.
     */
    @Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
        super.onDestroy();
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    private boolean isDownloading(String fromUri) {
        return audioCacheService != null && CacheItem.CacheState.DOWNLOADING == audioCacheService.getState(fromUri);
    }

    /**
     * Download is allowed for any state except queued, downloading, downloaded or playing,
     * including streaming and no cache entry; false without a cache service.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(fromUri);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Streaming is allowed for any state except streaming, downloading, downloaded or playing;
     * false without a cache service.
     */
    private boolean canStream(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(fromUri);
        return state != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only with a bound service and a playlist that the service reports as the same playlist;
     * the receivers and prev/next use it as a guard.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Opens the episode screen for the tapped row after an interstitial; the playlist is handed
     * over through setCurrentPlaylist because the intent carries only the index. Negative
     * positions are ignored.
     */
    @Override
    public void onItemClick(int whichTrack) {
        if (whichTrack < 0) {
            return;
        }
        Intent editIntent = new Intent(this, Podcast8933_Episode.class);
        editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editIntent.putExtra("TRACK_INDEX", whichTrack);
        Podcast8933_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, editIntent));
    }

    /**
     * Starts a new reconciliation task each time; onStop cancels only the one last stored in the
     * field.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }
    
    /**
     * Off the UI thread, brings each tracked cache entry of the playlist into line with the files
     * on storage and, when the audio service is bound, with what it is playing. Returns true if
     * any state changed, and onPostExecute then redraws the list. It reads activity fields from
     * the worker thread.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Copies the field into a local so the whole loop works with one service even if
            // onStop clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast8933.this.audioCacheService;
            boolean refreshRequired = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean storageWritable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item stands in, so isSameAs never marks any
                    // row here as current.
                    AudioItem currentTrackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled on every item lets onStop stop a long pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrackItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Pinned entries are unpinned when storage is unreadable or the
                                // file is gone; an unpinned DOWNLOADED entry with its file present
                                // gets pinned, and one without its file falls back to NONE.
                                if (cacheItem.pinned) {
                                    boolean keepFile = storageReadable && isCachedFileExisting(audioCacheService, cacheItem.fileName);
                                    if (!keepFile) {
                                        audioCacheService.setPinned(uri, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = storageReadable && isCachedFileExisting(audioCacheService, cacheItem.fileName);
                                    if (keepFile) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when downloading is allowed
                                // and the item is remote and not a live stream.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Resume queued downloads.
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current track is a leftover and becomes STOPPED.
                                    if (!isCurrentPlaylist || ! isCurrent) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshRequired = true;
                                    }
                                }
                            }
                            // The current track's state is rewritten from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setState(
                                            uri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    refreshRequired = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepFile = storageReadable && isCachedFileExisting(audioCacheService, cacheItem.fileName);
                                    if (!keepFile) {
                                        audioCacheService.setPinned(uri, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = storageReadable && isCachedFileExisting(audioCacheService, cacheItem.fileName);
                                    if (keepFile) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshRequired;
        }
        /**
         * AsyncTask runs onCancelled instead of this method for a cancelled task, so the check is
         * a guard; the adapter is redrawn only when something changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean cancelled = isCancelled();
            boolean refreshRequired = result.booleanValue();
            if (!cancelled && refreshRequired && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Saves the details dialog state, pending fetch, refresh flags and status text under the keys
     * that onCreate reads back; the scroll offset is taken from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
        		View view = trackInfoView.findViewById(R.id.scrollview);
        		if (view != null) {
        			trackInfoScrollY = view.getScrollY();
        			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * When coming back to an expandable playlist, asks the manager for its status: EXPANDED starts
     * a fresh expand-and-save pass, SAVED reloads the file accepting data up to one day old, and
     * other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast8933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // 1 day
            }
        }
    }

    /**
     * Shows share as an action (or removes it), and keeps the refresh item only when
     * needRefreshAction is set, replaying a progress request recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles the overflow items; when didSomething ends up false the superclass also gets the
     * item, which is why the shuffle items set the mode yet still pass through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = true;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                didSomething = false;
            }
            break;
        case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                didSomething = false;
            }
            break;
        // The repeat items change the mode silently (null message) and need a playlist; without
        // one the item is left to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                didSomething = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                didSomething = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                didSomething = false;
            }
            break;
        case R.id.preferences:
        {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        }
        break;
        case R.id.stop: {
            Intent intent = null;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        break;
        // Saves the scroll position first so it survives the playlist being replaced by the
        // expansion result.
        case R.id.refresh: {
        	savePlaylistState();
            loadPlaylistFromResources();
            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast8933");
        }
        break;
        // Share text preference: the service's now-playing text (ignoring the "no track"
        // placeholder) plus the playing item's URI while the service is active, else the label of
        // the playlist's current item, else a line naming the app.
        case R.id.share: {
        	
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = buildTrackLabel(audioItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        }
        break;
        // Opens the episode screen for the service's current track in this playlist; the break
        // inside the check skips the "no current track" toast.
        case R.id.goto_current_track: {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(this, Podcast8933_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast8933_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
        default:
            didSomething = false;
            break;
        }
        if (! didSomething) {
            didSomething = super.onOptionsItemSelected(item);
        }
        return didSomething;
    }
    
    /**
     * Shows the jump-to-current item under the same condition its handler checks, so it only
     * appears when it can act.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != RecyclerView.NO_POSITION) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so restoreListPosition finds it after any return.
     */
    @Override
    public void onPause() {
        super.onPause();
    	savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with player type 2 and both starts and binds the cache service, so
     * the cache service keeps running after unbinding. Receivers are registered only while their
     * fields are null; onStop unregisters and nulls them, so each onStart registers each once.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        downloadMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            // The flags are separate bits, so adding them gives the same result as combining them
            // with OR.
            bindService(cacheStartIntent, audioCacheConnection, BIND_AUTO_CREATE + BIND_IMPORTANT);
        } else {
            // When the cache service is already bound its file setup is repeated here, since its
            // connection callback will not run again.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                audioCacheService.loadCacheFileIfNotMarked(AUDIO_PENDING_CACHE_FILENAME);
            }
        }
        
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order: save an expandable playlist unless a save is running, cancel
     * the refresh task, unbind audio, detach the adapter from the cache service, ask for a cache
     * save, then unbind and drop the cache service, unregister the receivers and forget cached
     * views.
     */
    @Override
    public void onStop() {
        
    	super.onStop();
    	
    	if (playlistExpandable) {
    	    if (!Podcast8933_PlaylistManager.isSaving(this)) {
    	        savePlaylist();
    	    }
    	}

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        
        // Must run while audioCacheService is still set, because the reference is cleared a few
        // lines below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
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
        
        // Cached views are dropped so they are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * Hands a newly loaded version of this playlist to the service while keeping its place.
     * Another playlist leaves the service untouched. For the same playlist in a different version,
     * the service's index is kept if it still points at the playing item; otherwise the playing
     * item is searched by identity and then by URI, for example found at 7 gives index 7. An index
     * of -1 leaves the new playlist's index as is.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist copies the service's playback state so rows show the right
                // transport state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so an empty service simply receives
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Checks in order that storage is mounted, a playlist exists, the position gives an item, the
     * item is not a live stream, and for ringtones that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, folder and sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Moves the playlist cursor even when no service is bound, then, with a service, pushes the
     * playlist and sends play for this index. Stored cache progress (0 or more) is passed as the
     * seek position, so a partly heard episode resumes where it stopped.
     */
    private void playTrack(int whichTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, so a position outside its list sends nothing.
            item = adapter.getItem(whichTrack);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", whichTrack);
                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition >= 0) {
                        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(playIntent);
                trackTitleView = null;
                // Binds again when the service reference exists but the connection was lost, so
                // later broadcasts and controls keep working.
                if (! audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Stores the text for instance state and writes it into the title view, looking the view up
     * lazily.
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
     * On connection the activity takes the service's playlist object if it holds the same
     * playlist, so both share one instance; if the service has an empty or no playlist it receives
     * this one. Then cache states are reconciled, a pending autoplay is handled once, and the menu
     * is rebuilt so the jump-to-current item can appear.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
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
                    startCacheRefresh();
                    // Idle means stopped, or paused on a different playlist; autoplay only takes
                    // over an idle service.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = RecyclerView.NO_POSITION;
                        autoPlayPending = false;
                    } else {
	                    if (autoPlayPending) {
	                        if (serviceIdle) {
	                            playTrack(0);
	                        }
	                        autoPlayPending = false;
	                    }
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    
    /**
     * On connection the cache service gets its current and pending files, the adapter starts
     * reading cache states from it, and a reconciliation pass runs.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(AUDIO_PENDING_CACHE_FILENAME);
            
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            
            startCacheRefresh();
        }

        // On disconnect the adapter stops reading cache states.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTaskHolder = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    
	/**
	 * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
	 * while playing, so pausing ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

    /**
     * Applies the mode to the service and the playlist, writes its name under "REPEAT_MODE" in a
     * named preferences file, and shows a toast only for a non-empty message; the options menu
     * passes null so its changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0) {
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
}

	/**
	 * Reacts to cache service broadcasts: status changes and reloads of either cache file redraw
	 * the list (a reload also reconciles states), a deletion of one of this playlist's URIs shows
	 * a toast, and errors show the service's message.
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
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The deletion toast appears only when the URI belongs to this playlist, so
                // deletions from other lists stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast8933.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null
                    && (filename.equals(AUDIO_CACHE_FILENAME)
                    || filename.equals(AUDIO_PENDING_CACHE_FILENAME))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast8933.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist; state changes
     * redraw the rows, position changes move the seek bar and time label, and errors go to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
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
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            
            if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Registered for the two SetRingtoneService results; both branches leave the activity
     * unchanged.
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
     * Turns playlist manager results into UI state. LOADED and EXPANDED adopt the manager's
     * current playlist with repeat off and the effective shuffle mode, sync it with the service
     * and rebind the adapter; LOADED also saves it. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            if ("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced, so it compares the service with the old
                // list; true also when the service has no playlist.
                boolean isCurrentPlaylist
                        = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistFromFile = Podcast8933_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist
                        = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistFromFile = Podcast8933_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    // No save here, because the expand request already asked the manager to save
                    // after expanding.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshMenuItem();
            } else if ("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast8933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshMenuItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
