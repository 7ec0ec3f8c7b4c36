/*
 * Drives the podcast list and episode screens under Robolectric and checks the audio cache end to
 * end. Each test starts a screen, fires download, cancel, delete or download-and-play from a menu,
 * and waits through ServiceHost until the cache service reports the expected state. It then checks
 * the file on disk, the toast, the recorded broadcasts and the row's text. The recorder receiver
 * writes every progress broadcast and every status change for URL into fields that the assertions
 * read. setUp clears the static cache registry before any screen starts, and tearDown releases the
 * slow server and clears the registry again.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The audio cache as the Podcast10052 screens drive it: download, download-and-play, cancel and
 * delete through AudioCacheService and FileDownloader, and the saved cache map on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The first episode's audio URL on the stub server. Status changes are recorded only for this
     * URL, so tests that point row 0 elsewhere leave `states` untouched.
     */
    private static final String URL = StubServer.audioUrl("Podcast10052", 1);
    /**
     * A path under the stub server's audio folder that no episode uses; the tests expect a 404 for
     * it.
     */
    private static final String MISSING = StubServer.BASE_URL + "/audio/Podcast10052/missing.mp3";
    // The list's context menu groups (Podcast10052.MENU_*); the item id is the row.
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Status changes for URL in arrival order, repeats included; the first test collapses the
     * repeats with distinct().
     */
    private final List<CacheState> states = new ArrayList<>();
    /**
     * Every controller opened by launchList or openEpisode, kept so closeScreensAndServices can
     * take each one through pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One receiver serves both actions and tells them apart by the action's suffix. A progress
     * broadcast bumps the counter whatever its file is; a status change counts only when its FILE
     * extra equals URL.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PROGRESS")) {
                progressBroadcasts++;
            } else if (URL.equals(intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE"))) {
                // valueOf throws if STATUS is not the exact name of a CacheState constant, and
                // throws NullPointerException if the extra is missing.
                states.add(CacheState.valueOf(intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS")));
            }
        }
    };
    /**
     * Counts progress for every file, not only URL; the tests only check that it is above zero.
     */
    private int progressBroadcasts;
    private ServiceHost host;
    /**
     * Null unless serveSlowly ran, which is why tearDown checks it.
     */
    private HttpServer slowServer;
    /**
     * The slow handler blocks on this latch. The cancel test releases it, and tearDown releases it
     * again so a handler still waiting returns; a second countDown on a spent latch does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        // Runs before the host and the receiver exist, so nothing is left over from an earlier
        // test in the same JVM.
        forgetCacheMaps();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
        // An intent that carries a category matches only if the filter lists that category too, so
        // DEFAULT must be added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The host stops first. Releasing the latch next lets a blocked handler thread end, and
        // stop(0) closes the server without waiting for open exchanges.
        host.stop();
        release.countDown();
        if (slowServer != null) {
            slowServer.stop(0);
        }
        forgetCacheMaps();
    }

    /** A new process: no cache map is registered (the registry is static). */
    private static void forgetCacheMaps() {
        // Both cache file names get null, which gives the new-process state the method comment
        // describes.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast10052_cache.dat", null);
    }

    /** The user leaves the screens and the system ends the services. */
    private void closeScreensAndServices() {
        // Screens go through the full lifecycle before the services end. host.step then lets
        // queued work run before onDestroy is called on each service directly.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        host.step();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
    }

    private Podcast10052 launchList() {
        ActivityController<Podcast10052> controller = Robolectric.buildActivity(Podcast10052.class).setup();
        screens.add(controller);
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The list fills asynchronously, so this waits up to 20 s for an adapter holding all
        // StubServer.EPISODES rows.
        assertTrue(host.runUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
        return controller.get();
    }

    private Podcast10052_Episode openEpisode(Podcast10052 list, int row) {
        list.onItemClick(row);
        // Robolectric only records the started activity. The test takes that intent and builds the
        // episode screen from it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast10052_Episode> controller =
                Robolectric.buildActivity(Podcast10052_Episode.class, intent).setup();
        screens.add(controller);
        // Lets work posted while the screen was being set up run before the test uses it.
        host.step();
        return controller.get();
    }

    private static AudioItem row(Podcast10052 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Tests set a new uri on the returned item before acting on that row from the menu.
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(position);
    }

    private static String rowStatus(Podcast10052 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // A forced measure and layout at a fixed size makes the recycler bind its rows now.
        // Without it, findViewHolderForAdapterPosition can return null or show stale text.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        View rowView = recycler.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) rowView.findViewById(R.id.row_status)).getText().toString();
    }

    private static void contextMenu(Podcast10052 list, int group, int position) {
        // The menu item's id is the row position and its group is the action, the way the list
        // reads them. The assertion requires the list to report the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(list.onContextItemSelected(item));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private boolean reaches(String uri, CacheState state) {
        // The service is looked up again on each poll, for at most 20 s.
        return host.runUntil(() -> cache().getState(uri) == state, 20000);
    }

    private File download(Podcast10052 list) {
        // Always acts on row 0, and returns the file at the path the service reports once it is
        // DOWNLOADED.
        contextMenu(list, DOWNLOAD, 0);
        assertTrue(reaches(URL, CacheState.DOWNLOADED));
        return new File(cache().getFilePath(URL));
    }

    @Test
    public void listDownloadPutsTheFileInTheCacheAndTheRowSaysDownloaded() {
        Podcast10052 list = launchList();
        File file = download(list);
        assertEquals(cache().getCachePath(), file.getParent());
        assertTrue(file.length() > 0);
        assertTrue(progressBroadcasts > 0);
        // distinct keeps each status at its first occurrence, so repeated DOWNLOADING updates do
        // not change the expected order.
        assertEquals(List.of(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED),
                states.stream().distinct().collect(Collectors.toList()));
        assertEquals(app.getString(R.string.status_downloaded), rowStatus(list, 0));
    }

    @Test
    public void aSecondDownloadOfACachedFileLeavesNoDownloadNotification() {
        Podcast10052 list = launchList();
        download(list);
        // Downloads a row that is already DOWNLOADED. After one step the cache service must be out
        // of the foreground, so no notification stays behind.
        contextMenu(list, DOWNLOAD, 0);
        host.step();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aCancelWithoutExtrasIsReportedAsCancelled() {
        List<Intent> cancelled = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        }, filter);
        // The cancel action carries no data and no extras. Exactly one cancelled broadcast is
        // still expected, even though nothing is downloading.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class));
        host.step();
        assertEquals(1, cancelled.size());
    }

    @Test
    public void listCancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        Podcast10052 list = launchList();
        // The first episode is a file that arrives slowly enough to be cancelled.
        String slowUrl = serveSlowly();
        // serveSlowly runs first because its URL, with the server's real port, is needed to
        // repoint row 0.
        row(list, 0).uri = slowUrl;
        contextMenu(list, DOWNLOAD, 0);
        // By this point the server has sent 1024 of the 2048 announced bytes and its handler is
        // blocked on the latch.
        assertTrue(reaches(slowUrl, CacheState.DOWNLOADING));
        assertEquals(app.getString(R.string.status_downloading), rowStatus(list, 0));
        // The path is read before cancelling so the same file can be checked for absence
        // afterwards.
        File file = new File(cache().getFilePath(slowUrl));
        contextMenu(list, CANCEL, 0);
        assertTrue(reaches(slowUrl, CacheState.CANCELLED));
        // The rest of the body is released only after CANCELLED. downloaderDone then drains the
        // worker so any late write or cleanup has finished before the file and state are checked.
        release.countDown();
        downloaderDone();
        host.step();
        assertFalse(file.exists());
        assertEquals(CacheState.CANCELLED, cache().getState(slowUrl));
        assertEquals(app.getString(R.string.status_cancelled), rowStatus(list, 0));
    }

    /** Waits until FileDownloader's worker has handled every request it was given. */
    private static void downloaderDone() {
        // Of all loopers, only the live one on the thread named "IntentService[FileDownloader]" is
        // idled. If no such thread exists the loop does nothing.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** An MP3 whose body stops half way until the test releases it. */
    private String serveSlowly() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The announced length is 2048 bytes, so the client treats the body as unfinished
            // until the second 1024 bytes arrive.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                // The wait is bounded at 20 s. The handler writes the second half whether it was
                // released or timed out.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        slowServer.start();
        // The context "/" matches every path, so this file name only gives the URL an audio-like
        // form.
        return "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/audio/slow.mp3";
    }

    @Test
    public void listDeleteRemovesTheDownloadedFile() {
        Podcast10052 list = launchList();
        File file = download(list);
        contextMenu(list, DELETE, 0);
        // Deletion finishes asynchronously, so this waits until both the file and the service's
        // downloaded flag are gone.
        assertTrue(host.runUntil(() -> !file.exists() && !cache().isDownloaded(URL), 10000));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("", rowStatus(list, 0));
    }

    @Test
    public void missingFileOnTheServerEndsInErrorWithItsMessage() {
        Podcast10052 list = launchList();
        // The first episode's file is gone from the server.
        row(list, 0).uri = MISSING;
        contextMenu(list, DOWNLOAD, 0);
        assertTrue(reaches(MISSING, CacheState.ERROR));
        // The toast text doubles as the failure message. It must begin with the status code "404
        // ".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("404 "));
        // A failed download must leave no file at its cache path.
        assertFalse(new File(cache().getFilePath(MISSING)).exists());
        assertEquals(app.getString(R.string.status_error), rowStatus(list, 0));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        Podcast10052 list = launchList();
        contextMenu(list, DOWNLOAD_AND_PLAY, 0);
        // The cache path is already known right after the menu call, before the download ends.
        String path = cache().getFilePath(URL);
        host.addLocalFile(path);
        AudioService audio = host.service(AudioService.class);
        // Waits until the service plays a local file rather than the stream; the next checks
        // confirm it is the episode's URL and that the cached file exists.
        assertTrue(host.runUntil(audio::isPlayingLocalFile, 20000));
        assertEquals(URL, audio.getCurrentItem().uri);
        assertTrue(new File(path).exists());
        // The player prepares the file while device time moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void episodeScreenDownloadShowsDownloaded() {
        Podcast10052_Episode episode = openEpisode(launchList(), 0);
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.download)));
        assertTrue(reaches(URL, CacheState.DOWNLOADED));
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertEquals(app.getString(R.string.status_downloaded), status.getText().toString());
        assertTrue(new File(cache().getFilePath(URL)).exists());
    }

    @Test
    public void episodeScreenOffersDeleteOnceDownloaded() {
        Podcast10052_Episode episode = openEpisode(launchList(), 0);
        // The same Menu object is kept, and its items' visibility is read again after each idle.
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        // The toolbar builds its menu again on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        assertTrue(episode.onOptionsItemSelected(menu.findItem(R.id.download)));
        assertTrue(reaches(URL, CacheState.DOWNLOADED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void episodeScreenShowsTheMessageOfAFailedDownload() {
        Podcast10052 list = launchList();
        row(list, 0).uri = MISSING;
        Podcast10052_Episode episode = openEpisode(list, 0);
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.download)));
        assertTrue(reaches(MISSING, CacheState.ERROR));
        String status = ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
        // The error string is formatted with "404 " as its argument, and the status only has to
        // start with the result.
        assertTrue(status, status.startsWith(app.getString(R.string.error_message, "404 ")));
    }

    @Test
    public void downloadedStateSurvivesANewServiceInstance() {
        download(launchList());
        closeScreensAndServices();
        // Waits until the saved cache map has been written with some content before the restart.
        assertTrue(host.runUntil(() -> app.getFileStreamPath("audio_cache.dat").length() > 0, 10000));
        // Clearing the registry and creating a new host gives the next launch the state of a fresh
        // process, so DOWNLOADED can only come from the saved map.
        forgetCacheMaps();
        host = new ServiceHost();
        // The list's cache sync runs at once where it is started, so the checks see its outcome.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Podcast10052 list = launchList();
        assertTrue(host.runUntil(() -> cache().getState(URL) == CacheState.DOWNLOADED, 10000));
        assertTrue(cache().isDownloaded(URL));
        assertEquals(app.getString(R.string.status_downloaded), rowStatus(list, 0));
    }
}
