/*
 * Static helpers used in sequence: openConnection only configures the request, isUnacceptableType
 * and download then trigger the actual exchange, and download always disconnects. The
 * ProgressListener sets both the buffer size and the reporting pace, and can stop the copy through
 * onProgress's return value.
 */
package com.mivorio.dev5592.app130677;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET downloads for FileDownloader: opens the connection, refuses unwanted content
 * types, and copies the body to a file while reporting progress to a listener that may cancel.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        int getBufferSize();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /** acceptHeader and userAgent may be null. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // Opening a URLConnection does not contact the server yet; the request goes out on the
        // first call that needs the response, such as getResponseCode or getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within the same protocol, so an http to https
        // hop is not followed.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the response's content type starts with one of the given types. */
    public static boolean isUnacceptableType(HttpURLConnection connection, Collection<String> types) throws IOException {
        // Reading the content type sends the request if it has not gone out yet; a response
        // without the header is accepted.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        for (String type : types) {
            // Prefix match ignoring case: "Audio/MPEG; charset=x" is refused by a list holding
            // "audio/".
            if (contentType.toLowerCase().startsWith(type.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to outputFile. A status of 400 or more throws FileNotFoundException; a
     * cancelled transfer deletes the partial file.
     */
    public static void download(HttpURLConnection connection, File outputFile, ProgressListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new FileNotFoundException(status + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            // -1 when the server sends no Content-Length; the listener receives that value
            // unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The buffer is capped at 64 KiB while the reporting step keeps the listener's full
            // size, so with 131072 reports still come every 128 KiB, gathered from reads of at
            // most 64 KiB.
            byte[] buffer = new byte[Math.min(listener.getBufferSize(), 65536)];
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(outputFile)) {
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports at most once per getBufferSize bytes: with 8192 and reads of 3000
                    // bytes, progress goes out at 9000, then at 18000, and so on.
                    if (done - reported >= listener.getBufferSize()) {
                        reported = done;
                        cancelled = listener.onProgress(done);
                    }
                }
                // A last report with the exact total unless the listener already cancelled;
                // returning true here still discards the finished file.
                if (!cancelled) {
                    cancelled = listener.onProgress(done);
                }
            }
            // Only a cancel deletes the file; an IOException during the copy leaves what was
            // already written.
            if (cancelled) {
                outputFile.delete();
            }
        } finally {
            // Runs on every path, including the exception thrown for a status of 400 or more.
            connection.disconnect();
        }
    }
}
