/*
 * An IntentService that downloads one URL per start intent into a file, on its worker thread, and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras, and
 * downloadFile picks the target file and holds a Wi-Fi lock while downloadContent streams the body
 * through HttpDownloader. During the transfer a DownloadListener turns progress callbacks into
 * PROGRESS broadcasts. A cancel intent is acted on at once in onStartCommand, on the main thread,
 * by setting cancelled flags that the worker reads. Every broadcast carries the request's extras
 * plus the source URL, so receivers can match it to their request.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * The cancel action is sent to this service; the BROADCAST_ actions are what it sends back
	 * through broadcastManager.
	 */
	public static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev5592.app130677.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR";

	/**
	 * Set in onCreate and used by every broadcast method, so the events reach only receivers
	 * registered in this process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * These three are written and read from both the main thread (onStartCommand) and the worker
	 * thread (onHandleIntent), hence volatile.
	 */
	private volatile long timestamp;
	private volatile String url;
	private volatile boolean cancelled;

	/**
	 * The listener of the running transfer; cancel paths set its own flag too, so the next
	 * progress callback reports cancellation.
	 */
	DownloadListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
				String requestUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				final long requestTimestamp = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TIMESTAMP", 0L);
				// a cancel request older than the current download does not apply to it
				boolean isValidRequest = (requestTimestamp != 0L && timestamp != 0L) ? (requestTimestamp >= timestamp) : true;

				// && binds tighter than ||, so a cancel with no URL always applies, while one with
				// a URL must equal the running one and pass the timestamp check; with a running
				// timestamp of 1000, a request stamped 900 is ignored, one stamped 1000 or 0
				// applies.
				if (requestUrl == null || requestUrl.length() > 0 && requestUrl.equals(url) && isValidRequest) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(url, intent);
					// Stopping without a start id ends the service; onDestroy then flags the
					// listener again.
					stopSelf();
				}
			}
		}
		// Every intent, cancel ones too, is still handed to IntentService to be queued for the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The worker thread sees this flag once downloadFile returns.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand and is queued here only with its start id.
		if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
			return;
		}
		// Kept in fields so onStartCommand can match later cancel requests against the download in
		// progress.
		url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.TO_PATH");
		final String acceptedContentTypes = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ACCEPT_HEADER");
		final Collection<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev5592.app130677.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true; when false and the file exists, downloadFile returns it
		// without any network access and DOWNLOADED is sent.
		final boolean overwriteFileIfItExists = intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.OVERWRITE", true);
		if (url == null || toPath == null) {
			broadcastError(url, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(url, toPath, acceptedContentTypes, unacceptableContentTypes, overwriteFileIfItExists, intent);

		// The worker sends CANCELLED here as well, apart from the one onStartCommand sends for a
		// cancel intent.
		if (cancelled) {
			broadcastCancelled(url, intent);
			return;
		}

		// A null file means downloadFile hit an IOException and has already sent ERROR.
		if (downloadedFile != null) {
			broadcastDownloaded(url, downloadedFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Resolves the target file, downloads into it and returns it; it returns null after an
	 * IOException, and lets IllegalArgumentException propagate. If toPath is a directory, the name
	 * is guessed from the URL, so a URL ending in /report.pdf is saved as report.pdf inside it.
	 */
	private File downloadFile(String url, String toPath, String acceptedContentTypes, Collection<String> unacceptableContentTypes, boolean overwriteFileIfItExists, Intent originalRequest) {
		if (url == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(url, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		if ( ! overwriteFileIfItExists && toFile.exists()) {
			return toFile;
		}

		// The Wi-Fi lock is not reference counted, so the single release in finally frees it on
		// every path; if acquire is unsupported, the download goes ahead without the lock.
		final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = null;
		try {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String outputFilePath = toFile.getAbsolutePath();
			broadcastDownloading(url, outputFilePath, originalRequest);

			// Stored in the field before the transfer starts, so a cancel arriving mid-download
			// can reach it; it gets its own copy of the request intent.
			progressListener = new DownloadListener(url, new Intent(originalRequest));
			downloadContent(url, toFile, acceptedContentTypes, unacceptableContentTypes, progressListener);

			return toFile;

		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(url, e.getMessage(), originalRequest);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * If openConnection returns null, nothing is written and no error is raised, so downloadFile
	 * still returns the file. An unacceptable content type is thrown as FileNotFoundException, an
	 * IOException, so it ends up as an ERROR broadcast.
	 */
	private void downloadContent(String url, File outputFile, final String acceptedContentTypes, final Collection<String> unacceptableContentTypes, DownloadListener listener) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("spec cannot be null");
		}
		final HttpURLConnection httpUrlConnection = HttpDownloader.openConnection(url, acceptedContentTypes, null, 30000, 60000);
		if (httpUrlConnection != null) {
			if (unacceptableContentTypes != null && HttpDownloader.isUnacceptableType(httpUrlConnection, unacceptableContentTypes)) {
				throw new FileNotFoundException("Unacceptable content-type.");
			}
			HttpDownloader.download(httpUrlConnection, outputFile, listener);
		}
	}

	/**
	 * Adapts HttpDownloader's callbacks, forwarding progress as broadcasts and handing back the
	 * cancelled flag.
	 */
	final class DownloadListener implements HttpDownloader.ProgressListener {

		boolean cancelled;
		private String url;
		private long totalBytes;
		private Intent requestIntent;

		DownloadListener(String url, final Intent requestIntent) {
			this.url = url;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getBufferSize() {
			// Uses 5% of the total size, but at least 2097152 bytes: 100,000,000 total gives
			// 5,000,000; 10,000,000 gives 500,000, so 2097152 is used; before setTotalBytes, 0
			// gives 2097152.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent, and the true return value goes
			// back to HttpDownloader.
			if ( ! cancelled) {
				FileDownloader.this.broadcastProgress(url, downloadedBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long total) {
			totalBytes = total;
		}
	}

	/**
	 * Each broadcast method copies the request's extras first, then sets FROM_URI, so the URL
	 * passed in overrides the copied one.
	 */
	private void broadcastCancelled(String fromUrl, Intent requestIntent) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			cancelledIntent.putExtras(requestIntent);
		}
		cancelledIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", fromUrl);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastDownloading(String fromUrl, String toPath, Intent requestIntent) {
		final Intent downloadingIntent = new Intent();
		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			downloadingIntent.putExtras(requestIntent.getExtras());
		}
		downloadingIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", fromUrl);
		downloadingIntent.putExtra("com.mivorio.dev5592.app130677.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}

	private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes, Intent requestIntent) {
		final Intent progressIntent = new Intent();
		progressIntent.setAction(BROADCAST_PROGRESS);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			progressIntent.putExtras(requestIntent.getExtras());
		}
		progressIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", fromUrl);
		// TOTAL_BYTES is 0 if HttpDownloader never called setTotalBytes.
		progressIntent.putExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private void broadcastDownloaded(String fromUrl, String toPath, Intent requestIntent) {
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			downloadedIntent.putExtras(requestIntent.getExtras());
		}
		downloadedIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", fromUrl);
		downloadedIntent.putExtra("com.mivorio.dev5592.app130677.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastError(String fromUrl, String errorMessage, Intent requestIntent) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			errorIntent.putExtras(requestIntent.getExtras());
		}
		errorIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", fromUrl);
		errorIntent.putExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

}
