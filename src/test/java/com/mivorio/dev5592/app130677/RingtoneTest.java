/*
 * Loads the Podcast10052 list against the stub server, takes its first episode, then starts
 * SetRingtoneService directly for each sound type. setAsSound waits on a local receiver for either
 * result broadcast and returns its action. The success test checks the media store row, the bytes
 * stored, the type's default and the toast, with the bytes compared against the episode read
 * straight from its url. The error test points the item at a missing file and checks that no
 * default and no media store row were left behind.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/**
 * SetRingtoneService, started with the intent the list screen's setAsSound builds, copies the
 * episode into the public folder of the sound type through the media store, makes it that type's
 * default and broadcasts the result, which the screen shows as a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.mivorio.dev5592.app130677.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioItem item;
    private Intent reply;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // The list screen stays alive for the whole test, and the toasts both tests read are the
        // ones it shows.
        Podcast10052 activity = Robolectric.buildActivity(Podcast10052.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter may be null at first; the wait ends once it holds every stub episode.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
        // Both tests use this row-0 item; the error test changes its uri in place.
        item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The intent the list screen's setAsSound starts (a feed playlist's folder is ""). */
    private String setAsSound(int type) {
        // Cleared first so only this start's broadcast ends the wait; the action returned tells
        // which of the two results came.
        reply = null;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
        assertTrue(host.runUntil(() -> reply != null, 20000));
        return reply.getAction();
    }

    @Test
    public void setsTheEpisodeAsEachSoundType() throws Exception {
        byte[] audio;
        // Read straight from the stub server, these bytes are what every stored copy must equal.
        try (InputStream in = new URL(item.uri).openStream()) {
            audio = in.readAllBytes();
        }
        // Parallel arrays: index i pairs a sound type with its public folder, its media store flag
        // column and the name the toast uses.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", setAsSound(types[i]));
            // The type's default uri must point at the media store row the service wrote.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor c = resolver.query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flags[i] }, null, null, null)) {
                assertTrue(c.moveToFirst());
                // RELATIVE_PATH must begin with the type's folder, and that type's flag column
                // must be 1.
                assertTrue(c.getString(0).startsWith(folders[i]));
                assertEquals(1, c.getInt(1));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(audio, in.readAllBytes());
            }
            // The toast fills sound_set with the type's name, so each pass checks it names the
            // right type.
            assertEquals(app.getString(R.string.sound_set, app.getString(names[i])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aMissingAudioFileIsAnErrorAndChangesNothing() {
        // Points the item at a file named missing, so fetching its audio fails.
        item.uri = StubServer.BASE_URL + "/audio/Podcast10052/missing.mp3";
        assertEquals(SERVICE + "ERROR", setAsSound(RingtoneManager.TYPE_RINGTONE));
        // The toast wraps the broadcast's ERROR_MESSAGE extra in the error_message string.
        assertEquals(app.getString(R.string.error_message, reply.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE")),
                ShadowToast.getTextOfLatestToast());
        // No default ringtone and an empty media store show the failed copy left nothing behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
