/*
 * An IntentService that looks up the map AudioCacheService holds under the FILENAME extra, turns
 * it into JSON with toJson and overwrites the file of the same name in the app's files folder. A
 * local broadcast naming SAVED or ERROR always follows, with the file name. A name with no
 * registered map gives ERROR and leaves the file untouched.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files folder and
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev5592.app130677.extra.";
    private static final String BROADCAST = "com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status under the download notification id keeps the service running while the
        // file is written.
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(getFileStreamPath(fileName), map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void write(File file, AudioCacheMap map) throws IOException, JSONException {
        // FileOutputStream truncates an existing file, so the new JSON replaces the old contents
        // in full, never appended to them.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
