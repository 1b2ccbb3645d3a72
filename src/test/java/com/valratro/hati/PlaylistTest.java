/*
 * Drives the list screens under Robolectric to check how they load, save and refresh their tracks.
 * Each test writes feed or playlist text under the temporary folder that Host is built on, then
 * launches a screen by name. host.idle lets queued work finish before the adapter's titles are
 * read. The feed's request count on host.server() shows whether a load reached the network or used
 * the saved Podcast20360_playlist.json. One test ages that file's timestamp past a day to force a
 * new fetch. The refresh tests tap the action-bar button and check that its menu item's action
 * view appears when tapped and is gone once loading ends.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.valratro.hati.stubs.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The list screens get their tracks through their playlist managers: expanded, saved for a day, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The feed's path under the content root, also used as the key for the server's request count.
     */
    private static final String FEED = "example.com/podcast/feed.xml";

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(content.getRoot());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(content.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An RSS 2.0 feed whose episodes have these titles. */
    private void writeFeed(String... titles) throws Exception {
        // Enclosures are numbered e0, e1, … in the order of the titles, so the first title gets
        // e0.mp3.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            items.append("<item><title>").append(titles[i]).append("</title><enclosure url=\"http://example.com/podcast/e")
                    .append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        // Only a channel title and the items; later writes replace the whole feed.
        write(FEED, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Hati Podcast</title>" + items
                + "</channel></rss>");
    }

    /**
     * Idles right after launch so that the list is loaded before any assertion reads it.
     */
    private <T extends SherlockListActivity> ActivityController<T> launch(String name) throws Exception {
        ActivityController<T> controller = host.launch(name);
        host.idle();
        return controller;
    }

    private static List<String> titles(SherlockListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            // Each adapter item is cast to AudioItem to read its title.
            titles.add(((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps Refresh in the screen's action bar; returns its options menu item, which now shows the progress. */
    private static MenuItem refresh(Activity activity) {
        View button = activity.findViewById(R.id.refresh);
        // The MenuItem is found through the button's parent ActionMenuView, so the test can later
        // check its action view.
        MenuItem item = ((ActionMenuView) button.getParent()).getMenu().findItem(R.id.refresh);
        // The click must put a progress action view on the item, which is asserted before any
        // queued work runs.
        button.performClick();
        assertNotNull(item.getActionView());
        return item;
    }

    private ActivityController<SherlockListActivity> openPodcast() throws Exception {
        // Three episodes, newest first, as the feed lists them; every podcast test starts from
        // this list.
        writeFeed("Episode 3", "Episode 2", "Episode 1");
        ActivityController<SherlockListActivity> controller = launch("Podcast20360");
        assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), titles(controller.get()));
        return controller;
    }

    @Test
    public void podcastListsTheFeedsEpisodesAndSavesThem() throws Exception {
        SherlockListActivity activity = openPodcast().get();
        // A single request from the first launch, and the saved file now exists in the app's files
        // directory.
        assertEquals(1, host.server().requestCount(FEED));
        assertTrue(activity.getFileStreamPath("Podcast20360_playlist.json").isFile());
    }

    @Test
    public void podcastStartedAgainWithinADayListsTheSavedEpisodes() throws Exception {
        // The first screen is fully torn down before relaunching, and host.idle lets the work
        // queued by that teardown run.
        openPodcast().pause().stop().destroy();
        host.idle();
        SherlockListActivity again = this.<SherlockListActivity>launch("Podcast20360").get();
        assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), titles(again));
        // Still one request: the second launch took its list from the saved file, not the network.
        assertEquals(1, host.server().requestCount(FEED));
    }

    @Test
    public void podcastSavedMoreThanADayAgoIsFetchedAgain() throws Exception {
        SherlockListActivity first = openPodcast().pause().stop().destroy().get();
        host.idle();
        File saved = first.getFileStreamPath("Podcast20360_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back one day (86400000 ms) plus one minute (60000 ms), so the
        // copy is just past the one-day limit.
        json.put("timestamp", json.getLong("timestamp") - 86400000L - 60000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // A different feed, so the titles show whether the relaunch fetched it again.
        writeFeed("Episode 4", "Episode 3");
        SherlockListActivity again = this.<SherlockListActivity>launch("Podcast20360").get();
        assertEquals(Arrays.asList("Episode 4", "Episode 3"), titles(again));
        assertEquals(2, host.server().requestCount(FEED));
    }

    @Test
    public void refreshFetchesTheFeedAgainAndShowsWhatChanged() throws Exception {
        SherlockListActivity activity = openPodcast().get();
        // The served feed changes only after the screen has shown the old one.
        writeFeed("Episode 4", "Episode 3", "Episode 2", "Episode 1");
        MenuItem refresh = refresh(activity);
        host.idle();
        assertEquals(Arrays.asList("Episode 4", "Episode 3", "Episode 2", "Episode 1"), titles(activity));
        assertEquals(2, host.server().requestCount(FEED));
        // Once the refresh has finished, the progress view is removed from the menu item.
        assertNull(refresh.getActionView());
    }

    @Test
    public void refreshWithoutTheFeedEndsItsProgressAndKeepsTheList() throws Exception {
        SherlockListActivity activity = openPodcast().get();
        // With the feed deleted, the refresh still sends its request (the count reaches 2), but
        // the list keeps its three episodes.
        assertTrue(new File(content.getRoot(), FEED).delete());
        MenuItem refresh = refresh(activity);
        host.idle();
        assertEquals(2, host.server().requestCount(FEED));
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Episode 3", "Episode 2", "Episode 1"), titles(activity));
    }

    @Test
    public void audio132600ListsThePlaylistsEntriesAndItsAssetTrack() throws Exception {
        write("example.com/music/playlist.m3u", "#EXTM3U\n#EXTINF:185,Hati - One\nhttp://example.com/music/one.mp3\n"
                + "#EXTINF:203,Hati - Two\nhttp://example.com/music/two.mp3\n");
        SherlockListActivity activity = this.<SherlockListActivity>launch("Audio132600").get();
        // The entries from the .m3u come first, and the packaged Silence track comes last.
        assertEquals(Arrays.asList("Hati - One", "Hati - Two", "Silence"), titles(activity));
    }
}
