/*
 * In the background it opens one HTTP connection to the first url and hands the stream to readId3.
 * Then, on the UI thread, onPostExecute passes the four values to the listener in title, album,
 * artist, year order.
 */
package com.mivorio.dev5592.app130677;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the ID3 tag at the start of a remote audio file. The listener gets the tag's fields, or
 * empty strings when the file can't be read or has no tag.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(urls[0], null, null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                return readId3(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, such as an EOFException from a body shorter than the 10-byte
            // header, yields four empty strings.
            return new String[] { "", "", "", "" };
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
