/*
 * Runs one status fetch: doInBackground resolves the status page from the stream url, reads the
 * whole body and hands it to parse, noting an error code on the way. onPostExecute then reports
 * the error, if any, before the result, so the listener always gets onDownloadComplete and, on
 * failure, onDownloadError just before it. parse is static and works on any page text.
 */
package com.mivorio.dev5592.app130677;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its server's status page (/7.html beside the stream:
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * inside the body) for the track-info dialog. When the server can't be reached (-1) or the page
 * can't be read (-3) the listener hears of it through onDownloadError with the stream's url, and
 * then gets DownloadResult.empty().
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {
    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /** code -1: the server did not answer; -3: its page is not a status page. */
        default void onDownloadError(String url, int code) {
        }
    }

    private final DownloadListener listener;
    /**
     * Kept from doInBackground so onPostExecute can name the url in onDownloadError; errorCode
     * stays 0 when both fetch and parse succeed.
     */
    private String url;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        url = streamUrls[0];
        try {
            // The leading slash replaces the stream's whole path, keeping its scheme, host and
            // port, so the status page is always looked up at the server's root.
            URL status = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = HttpDownloader.openConnection(status.toString(), "text/html", "Mozilla/5.0", 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Collects the whole body before decoding it as UTF-8, so a multi-byte character
                // split between two reads stays intact.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                DownloadResult result = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // parse returns the shared empty instance for any unreadable page, so this
                // identity check is what turns a readable but wrong page into -3.
                if (result == DownloadResult.empty()) {
                    errorCode = -3;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed url, an unreachable server, a timeout or an HTTP error status
            // (getInputStream throws for 4xx and 5xx) all end here as -1.
            errorCode = -1;
            return DownloadResult.empty();
        }
    }

    /** The page's body: seven comma-separated fields, the song title last (it may hold commas). */
    static DownloadResult parse(String html) {
        // Strips every tag: "<body>5,1,10,100,8,128,Song, Live</body>" becomes
        // "5,1,10,100,8,128,Song, Live", and the split limit of 7 leaves the title's own comma
        // inside fields[6].
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        // Six fields are enough: a page without a title still yields a result, with songTitle "".
        if (fields.length < 6) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count makes the whole page unreadable rather than giving a partial
            // result.
            return DownloadResult.empty();
        }
        result.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloadComplete(result);
    }
}
