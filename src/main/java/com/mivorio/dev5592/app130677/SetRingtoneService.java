package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets an episode as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies its audio (an asset of AUDIO_FOLDER, a local file, or the remote file) into the
 * shared folder of that type, registers it with the media store and makes it the default of the
 * type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev5592.app130677.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
            reply.putExtra(PREFIX + "AUDIO_ITEM", item);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
        if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
            throw new IOException("cannot create " + targetFolder);
        }
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        File target = new File(targetFolder, query >= 0 ? name.substring(0, query) : name);
        if (item.isAsset()) {
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(path)) {
                write(in, target);
            }
        } else if (item.isLocalFile()) {
            try (InputStream in = new java.io.FileInputStream(item.uri)) {
                write(in, target);
            }
        } else {
            HttpURLConnection connection = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                write(in, target);
            } finally {
                connection.disconnect();
            }
        }
        return target;
    }

    private static void write(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** The media store's uri for the file, or the file's own uri where the store takes none. */
    private Uri register(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        return uri != null ? uri : Uri.fromFile(file);
    }
}
