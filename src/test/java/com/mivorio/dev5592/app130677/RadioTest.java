/*
 * Checks the Radio1034 screen against a stubbed station: its one-row list, the live stream it
 * plays through AudioService, and the track info dialog. launch builds the activity and waits
 * until the adapter holds the single station; each test then drives buttons, the context menu or
 * the service and waits on the host for the change. One test plays a podcast first to show a fresh
 * launch leaves it playing, and the last stops the stub server to show the dialog hides the status
 * and keeps hiding it for the url that failed.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


/** Radio1034: its station, its live stream through AudioService, and the stream info dialog with the station down (ScreensTest shows its status). */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Stream url served for this station; both the list row and the playing item must carry it.
     */
    private static final String STREAM = StubServer.streamUrl("Radio1034");
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Radio1034 launch() {
        Radio1034 radio = Robolectric.buildActivity(Radio1034.class).setup().get();
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The adapter may still be null, so it is checked before its rows are counted; one row is
        // the station.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
        return radio;
    }

    /** Context menu "Track info" on the station, then the info dialog's text views. */
    private TextView[] trackInfo(Radio1034 radio) {
        // The row position goes in the item id and the action in the group id, as the screen reads
        // its context items.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        assertTrue(radio.onContextItemSelected(info));
        // Waits for the screen's showingTrackInfo flag before taking the latest dialog, so the
        // dialog read is the one this request opened.
        assertTrue(host.runUntil(() -> radio.showingTrackInfo, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new TextView[] { (TextView) dialog.findViewById(R.id.title_text),
                (TextView) dialog.findViewById(R.id.shoutcast_text) };
    }

    @Test
    public void listShowsTheStation() {
        RecyclerView list = (RecyclerView) launch().findViewById(R.id.recycler);
        // Measures and lays out at a fixed 1080 by 1920 so the RecyclerView creates its child
        // views; before layout getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Radio 1034", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(STREAM, ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
    }

    @Test
    public void playStartsTheLiveStreamAndStopEndsIt() {
        Radio1034 radio = launch();
        AudioService service = host.service(AudioService.class);
        // A fresh launch plays the station at once; the stop and play buttons end and restart it.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.isStreaming(), 10000));
        assertEquals(STREAM, service.getCurrentItem().uri);
        radio.findViewById(R.id.stop).performClick();
        // Stop must bring the service to its stopped state before play is pressed again.
        assertTrue(host.runUntil(service::isStopped, 10000));
        radio.findViewById(R.id.play).performClick();
        // Play restarts the same stream, which the current item's uri confirms.
        assertTrue(host.runUntil(() -> service.isPlaying() && STREAM.equals(service.getCurrentItem().uri), 10000));
        assertEquals("Radio 1034", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFreshLaunchLeavesAnotherListPlaying() {
        AudioService service = host.service(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();
        // Loads a Podcast12000 playlist straight into the service; TRACK_INDEX 0 is its first
        // item, the stub's audio file numbered 1.
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast12000", "Podcast12000").expand(
                app.getResources().getStringArray(R.array.Podcast12000_track_files),
                app.getResources().getStringArray(R.array.Podcast12000_track_titles),
                app.getResources().getStringArray(R.array.Podcast12000_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast12000_track_types)).build());
        String episode = StubServer.audioUrl("Podcast12000", 1);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", 0));
        assertTrue(host.runUntil(() -> service.isPlaying() && episode.equals(service.getCurrentItem().uri), 10000));
        launch();
        // Gives the screen time to switch streams if it would; the result is ignored, and the
        // asserts below require that it did not.
        host.runUntil(() -> STREAM.equals(service.getCurrentItem().uri), 2000);
        assertTrue(service.isPlaying());
        assertEquals(episode, service.getCurrentItem().uri);
    }

    @Test
    public void withTheStationDownTrackInfoShowsNoStatusAndDoesNotAskAgain() {
        Radio1034 radio = launch();
        // Stops the station only after the list has loaded, so just the status request fails.
        StubServer.stop();
        TextView[] info = trackInfo(radio);
        assertEquals("Radio 1034", info[0].getText().toString());
        assertEquals(View.GONE, info[1].getVisibility());
        // lastBadHtml holds the stream url whose status request failed.
        assertEquals(STREAM, radio.lastBadHtml);
        // The failed url is remembered: with the station back, the dialog still skips its status.
        StubServer.start();
        // Cleared by hand so the second trackInfo waits for a new dialog instead of finding the
        // flag already set.
        radio.showingTrackInfo = false;
        info = trackInfo(radio);
        assertEquals(View.GONE, info[1].getVisibility());
    }
}
