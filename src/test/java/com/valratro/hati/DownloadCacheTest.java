/*
 * Builds a podcast feed and its media files under a temporary folder, laid out by URL host and
 * path, and has a Host serve them, so each test starts from the same three-row list. The helpers
 * drive the screens as the framework would. launch and open start activities and idle the host.
 * contextItem and option build and select menus. until runs the main looper while a download goes
 * on in another thread. Assertions read the screens' status texts and ask the AudioCacheService,
 * looked up from the host on each call, where files lie and what state they are in.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.valratro.hati.stubs.Host;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The download cache as a user drives it: the podcast list's context menu and the episode screen's options menu
 * download, download and play, cancel and delete episodes served by the host; what was downloaded and where each
 * episode stopped survive closing and starting the app again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Enclosure URLs of the first two feed items; write stores their bodies under the content root
     * at the matching host and path.
     */
    private static final String A = "http://example.com/podcast/a.mp3";
    private static final String B = "http://example.com/podcast/b.mp3";
    /**
     * Size of a.mp3 is 131072 bytes, large enough for a throttled download to show progress; the
     * progress bar's max is BIG / 1024 = 128.
     */
    private static final int BIG = 128 * 1024;

    /**
     * A fresh folder for each test, so no test sees files that another one wrote.
     */
    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Rows 0, 1 and 2 of the list are these items, in this order; the third enclosure is
        // declared audio/mpeg, but its file is an HTML page.
        write("feed.xml", ("<rss version=\"2.0\"><channel><title>Hati Podcast</title>" + item("A", A) + item("B", B)
                + item("C", "http://example.com/podcast/c.html") + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        write("a.mp3", new byte[BIG]);
        // b.mp3 is only 4096 bytes, so its download ends within one idle of the host.
        write("b.mp3", new byte[4096]);
        write("c.html", "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8));
        host = new Host(content.getRoot());
        // The argument is the duration the host's player gives any served file, as the 1:00 total
        // in PlaybackTest shows.
        host.acceptAnyMedia(60_000);
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        host.close();
    }

    /**
     * Title and URL are inserted unescaped, so only values without XML special characters make a
     * valid feed.
     */
    private static String item(String title, String url) {
        return "<item><title>" + title + "</title><enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item>";
    }

    private void write(String name, byte[] data) throws Exception {
        // The file lands at <root>/example.com/podcast/<name>, mirroring the URLs; mkdirs creates
        // the folders on the first write.
        File file = new File(content.getRoot(), "example.com/podcast/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private ActivityController<Podcast20360> launch() throws Exception {
        // Returns the controller rather than the activity, so a test can later pause, stop and
        // destroy the screen; the idle lets the feed load before rows are read.
        ActivityController<Podcast20360> list = host.launch("Podcast20360");
        host.idle();
        return list;
    }

    /** Clicks the row and starts the episode screen it asks for. */
    private ActivityController<Podcast20360_Episode> open(Podcast20360 list, int row) throws Exception {
        ListView view = list.getListView();
        // getChildAt(row) needs the row to be laid out. The click only records the intent for the
        // episode screen, which Robolectric does not start, so the screen is built from that
        // intent and set up here.
        view.performItemClick(view.getChildAt(row), row, row);
        ActivityController<Podcast20360_Episode> episode = Robolectric.buildActivity(Podcast20360_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        host.idle();
        return episode;
    }

    /** Long-press menu of a row, as onCreateContextMenu builds it: selects the item of that group. */
    private static void contextItem(Podcast20360 list, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The menu info carries row as its position, which is how onContextItemSelected learns
        // which episode was pressed; the first item of the group is selected and must be handled.
        list.onCreateContextMenu(menu, list.getListView(), new AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no context menu item of group " + group);
    }

    /** Opens the options menu as the window does and selects the item, which must be shown. */
    private static void option(Podcast20360_Episode episode, int id) {
        MenuBuilder menu = new MenuBuilder(episode);
        // Creating and then preparing the menu, as the window does, hides the items that the
        // episode's present state hides, so the visibility check catches them.
        episode.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        episode.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item shown", item.isVisible());
        assertTrue(episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
    }

    /** Runs the main looper until the condition holds, while a download goes on in the background. */
    private static void until(BooleanSupplier condition) throws Exception {
        // A 10 second wall-clock deadline makes a condition that never holds fail the test instead
        // of hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep lets the download thread progress; the idle then runs what it posted to
            // the main thread.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String status(Podcast20360_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private static String rowStatus(Podcast20360 list, int row) {
        View view = list.getListView().getChildAt(row);
        return ((TextView) view.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Returns null once no screen keeps the service, as the restart test asserts.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private File cached(String uri) {
        // The path where the cache keeps, or would keep, uri; the file need not exist.
        return new File(cache().getFilePath(uri));
    }

    @Test
    public void downloadOnTheEpisodeScreenShowsProgressAndEndsInTheCache() throws Exception {
        Podcast20360_Episode episode = open(launch().get(), 0).get();
        // Throttled so the download is still running when the progress bar is checked.
        host.server().throttle("example.com/podcast/a.mp3", 64 * 1024);
        option(episode, R.id.download);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The bar shows only once the background download reports, so this polls instead of idling
        // once.
        until(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(BIG / 1024, bar.getMax());
        assertTrue(status(episode), status(episode).startsWith("Downloading"));
        // Runs until the download ends; then the bar hides and the file holds all 131072 bytes.
        host.idle();
        assertEquals("Downloaded", status(episode));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(BIG, cached(A).length());
        assertTrue(cache().isCached(A));
        // What the cache, the downloader and the services tell the screens reaches no other app
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every broadcast must name the app's own package; the action identifies the failing
            // one.
            assertEquals(sent.getAction(), episode.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void downloadAndPlayOnTheListPlaysTheCachedFile() throws Exception {
        Podcast20360 list = launch().get();
        // Group 11 on row 1 (B) downloads the file and then plays it, so the service plays from
        // the cache.
        contextItem(list, 1, 11);
        host.idle();
        assertTrue(cached(B).isFile());
        assertTrue(host.service(AudioService.class).isPlayingFromCache());
        assertEquals(B, host.service(AudioService.class).getCurrentItem().getUri());
    }

    @Test
    public void cancelDownloadOnTheListStopsTheDownload() throws Exception {
        Podcast20360 list = launch().get();
        host.server().throttle("example.com/podcast/a.mp3", 16 * 1024);
        contextItem(list, 0, 12);
        // Waits until the download is really running, so the cancel hits an active download rather
        // than a queued one.
        until(() -> cache().getStatus(A) == DownloadState.DOWNLOADING);
        contextItem(list, 0, 13);
        host.idle();
        assertEquals("Download cancelled", rowStatus(list, 0));
        assertFalse(cached(A).exists());
        // After a cancel, neither the finished file nor the partial file remains.
        assertFalse(new File(cache().getPartialPath(A)).exists());
    }

    @Test
    public void cancelDownloadWhileStillQueuedStopsItBeforeItEnds() throws Exception {
        Podcast20360_Episode episode = open(launch().get(), 0).get();
        host.server().throttle("example.com/podcast/a.mp3", 16 * 1024);
        option(episode, R.id.download);
        // Cancelled straight after the request, before the throttled download can end.
        option(episode, R.id.cancel_download);
        host.idle();
        assertEquals("Download cancelled", status(episode));
        assertFalse(cached(A).exists());
    }

    @Test
    public void deleteOnTheListRemovesTheFile() throws Exception {
        Podcast20360 list = launch().get();
        contextItem(list, 1, 12);
        host.idle();
        File file = cached(B);
        assertEquals("Downloaded", rowStatus(list, 1));
        // Group 19 deletes the downloaded file, and the row status goes back to empty.
        contextItem(list, 1, 19);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(B));
        assertEquals("", rowStatus(list, 1));
    }

    @Test
    public void deleteOnTheEpisodeScreenRemovesTheFileAndSaysSo() throws Exception {
        Podcast20360_Episode episode = open(launch().get(), 1).get();
        option(episode, R.id.download);
        host.idle();
        File file = cached(B);
        assertTrue(file.isFile());
        option(episode, R.id.delete);
        host.idle();
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", status(episode));
    }

    @Test
    public void anEpisodeTheServerAnswersWithHtmlEndsInError() throws Exception {
        // Row 2 is the HTML item; its download must end in ERROR and leave nothing cached.
        Podcast20360_Episode episode = open(launch().get(), 2).get();
        option(episode, R.id.download);
        host.idle();
        assertTrue(status(episode), status(episode).startsWith("Error"));
        assertEquals(DownloadState.ERROR, cache().getStatus("http://example.com/podcast/c.html"));
        assertFalse(cache().isCached("http://example.com/podcast/c.html"));
    }

    @Test
    public void closingAndStartingAgainKeepsDownloadsAndPositions() throws Exception {
        ActivityController<Podcast20360> list = launch();
        // Group 14 starts playing A, as the position read after the pause shows.
        contextItem(list.get(), 0, 14);
        ActivityController<Podcast20360_Episode> episode = open(list.get(), 0);
        host.advance(3000);
        episode.get().findViewById(R.id.pause).performClick();
        host.idle();
        option(episode.get(), R.id.stop);
        int saved = cache().getPosition(A);
        // Stopping stored at least the 3000 ms that was played.
        assertTrue(saved >= 3000);
        episode.pause().stop().destroy();
        // B is downloaded before closing, so the restart can check that downloads are kept as well
        // as positions.
        contextItem(list.get(), 1, 12);
        host.idle();
        list.pause().stop().destroy();
        host.idle();
        // With both screens destroyed the service is gone, so what follows can only come from
        // state it saved.
        assertNull(cache());

        Podcast20360 again = launch().get();
        assertEquals("Downloaded", rowStatus(again, 1));
        assertTrue(cached(B).isFile());
        contextItem(again, 0, 14);
        host.idle();
        int position = host.service(AudioService.class).getPosition();
        // Playback resumes within one second after the saved position.
        assertTrue(position + " resumes from " + saved, position >= saved && position < saved + 1000);
    }

    @Test
    public void anUnreadableCacheFileIsReplacedSoDownloadsAreKeptAgain() throws Exception {
        // One entry, for B, whose state name is none of DownloadState's; the app must still launch
        // and keep the next download.
        Parcel unknownState = Parcel.obtain();
        unknownState.writeInt(1);
        unknownState.writeString(B);
        unknownState.writeString("GONE");
        // Mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Podcast20360_cache.dat", 0)) {
            out.write(unknownState.marshall());
        }
        ActivityController<Podcast20360> list = launch();
        contextItem(list.get(), 1, 12);
        host.idle();
        list.pause().stop().destroy();
        host.idle();
        // Seeing Downloaded after a restart shows that the unreadable file was written over with
        // state that can be read.
        assertEquals("Downloaded", rowStatus(launch().get(), 1));
    }
}
