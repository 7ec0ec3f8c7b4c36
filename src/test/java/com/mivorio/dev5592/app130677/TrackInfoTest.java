/*
 * Checks the track-info dialog of two particular podcast screens, each test with its own
 * ServiceHost. Each test waits until the feed fills the list, hands onContextItemSelected a menu
 * item with the track-info group id and waits for the activity's showingTrackInfo field. It then
 * reads the newest dialog. Podcast10052 is expected to show the MP3 tag's title and the feed
 * item's description, with the Shoutcast line hidden. Podcast12000 keeps the feed item's title but
 * takes artist, album and year from the tag.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The list screen's track-info item shows the episode's ID3 tag and its feed description. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Must equal the group id ScreensTest uses for the same menu action.
     */
    private static final int MENU_TRACK_INFO = 6;

    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheTagAndTheFeedDescription() {
        Podcast10052 activity = Robolectric.buildActivity(Podcast10052.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
        // Row 0's item is the feed's episode 1, whose description the dialog must repeat.
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);

        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(MENU_TRACK_INFO);
        activity.onContextItemSelected(menuItem);
        // The activity's own showingTrackInfo field is the signal, so the wait does not depend on
        // which dialog object appears.
        assertTrue(host.runUntil(() -> activity.showingTrackInfo, 20000));

        // The newest dialog is taken as the track-info dialog; any dialog shown after it would be
        // read instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(StubServer.MP3_TITLE, text(dialog, R.id.title_text));
        assertEquals(StubServer.MP3_ARTIST, text(dialog, R.id.artist_text));
        assertEquals(StubServer.MP3_ALBUM, text(dialog, R.id.album_text));
        assertEquals(StubServer.MP3_YEAR, text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // For an episode the Shoutcast status line is GONE; on a station ScreensTest expects it
        // visible and filled.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Podcast12000's track-info helper keeps the feed's title and takes artist, album and year from the tag. */
    @Test
    public void helperShowsTheFeedTitleAndTheTag() {
        Podcast12000 activity = Robolectric.buildActivity(Podcast12000.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubServer.EPISODES, 20000));

        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(MENU_TRACK_INFO);
        activity.onContextItemSelected(menuItem);
        assertTrue(host.runUntil(() -> activity.showingTrackInfo, 20000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // For episode 1 this is "Podcast12000: Morning Notes", the feed item's title, not the
        // tag's "Stub Episode".
        assertEquals(StubServer.episodeTitle("Podcast12000", 1), text(dialog, R.id.title_text));
        assertEquals(StubServer.MP3_ARTIST, text(dialog, R.id.artist_text));
        assertEquals(StubServer.MP3_ALBUM, text(dialog, R.id.album_text));
        assertEquals(StubServer.MP3_YEAR, text(dialog, R.id.year_text));
    }

    /**
     * Fails the test unless the view is VISIBLE, so a field that is hidden and one that is empty
     * are told apart.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
