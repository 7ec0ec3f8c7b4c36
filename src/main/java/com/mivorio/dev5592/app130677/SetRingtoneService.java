/*
 * As an IntentService it handles requests one at a time on its worker thread. onHandleIntent reads
 * the item, asset folder and type, save stores and registers the audio with open and write, and
 * the returned uri becomes the type's default. The outcome goes out through LocalBroadcastManager,
 * so only receivers registered with it in this process see it.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies its audio (an asset of AUDIO_FOLDER, a local file, or the remote file) into the
 * shared folder of that type, registers it with the media store and makes it the default of the
 * type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the actions and extras; the error message extra has its own fixed name.
     */
    private static final String PREFIX = "com.mivorio.dev5592.app130677.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, a ringtone is set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // A null item fails here with a NullPointerException, which, like any IOException or
            // RuntimeException from save or from setting the default, becomes an ERROR broadcast.
            Uri uri = save(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
            reply.putExtra(PREFIX + "AUDIO_ITEM", item);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always present.
            reply.putExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the audio into the type's shared folder and registers it with the media store. From
     * Android 10 on, apps can no longer write that folder or name the store's file (_data), so
     * the store makes the file from RELATIVE_PATH and DISPLAY_NAME and the audio is written to it.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Anything other than alarm or notification, for example TYPE_ALL, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment without its query: "a/b/show.mp3?x=1" gives
        // "show.mp3"; with no slash lastIndexOf gives -1 and the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For a type other than the three, all three flags are false although the file goes to the
        // ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The store makes the file from DISPLAY_NAME and RELATIVE_PATH; a null uri means
                // it added no row.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("cannot register " + name);
                }
                // If copying throws, the row inserted above remains and the exception reaches
                // onHandleIntent.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    write(in, out);
                }
                return uri;
            }
            File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
            if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
                throw new IOException("cannot create " + targetFolder);
            }
            // An existing file with this name is overwritten.
            File target = new File(targetFolder, name);
            try (OutputStream out = new FileOutputStream(target)) {
                write(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // When the store returns no uri, a file uri for the copy is returned so the default
            // can still be set.
            return uri != null ? uri : Uri.fromFile(target);
        }
    }

    /** The audio: an asset of folder, a local file, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "x.mp3" this opens asset "audio/x.mp3"; a null or empty
            // folder uses the uri alone.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new java.io.FileInputStream(item.uri);
        }
        return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[65536];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
