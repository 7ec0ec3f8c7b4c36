/*
 * An IntentService that handles one request at a time. It takes the FILENAME extra, reads that
 * file through getFileStreamPath and parses it as a JSON array into an AudioCacheMap sized by
 * AudioCacheService.getDefaultCacheSize. It then registers the map with AudioCacheService under
 * the same name. A local broadcast naming the outcome always follows, carrying the file name and
 * the request's MERGE_AND_DELETE flag unchanged, so the receiver decides what to do with the
 * loaded map.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an audio cache map from its file (FILENAME, in the app's files folder), registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev5592.app130677.extra.";
    private static final String BROADCAST = "com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // ERROR is the default, so a missing or empty FILENAME also ends in an ERROR broadcast.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCache(fileName, read(file));
                    result = "LOADED";
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file goes into one buffer sized from file.length(). The loop repeats because a
        // single read may return fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                // A negative count means the stream ended before length() bytes arrived, and that
                // is treated as a failed load, not a short one.
                if (count < 0) {
                    throw new IOException("unexpected end of " + file);
                }
                offset += count;
            }
        }
        return AudioCacheMap.fromJson(new JSONArray(new String(data, StandardCharsets.UTF_8)),
                AudioCacheService.getDefaultCacheSize());
    }
}
