/*
 * Starts each list screen through a Host serving the stubs/content folder, and checks after each
 * launch that the screen brought up the AudioService. The tests then read the action bar title,
 * and the track titles from the list adapter, whose items are AudioItems.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.actionbarsherlock.app.SherlockListActivity;
import com.valratro.hati.stubs.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each list screen starts from its launcher intent, with the app's services, and shows its title and tracks. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // A relative path, so the tests must run from the module folder.
        host = new Host(new File("stubs/content"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private SherlockListActivity launch(String name) throws Exception {
        SherlockListActivity activity = host.<SherlockListActivity>launch(name).get();
        host.idle();
        assertNotNull(host.service(AudioService.class));
        return activity;
    }

    private static List<String> titles(SherlockListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void audio125300ListsItsThreeTracksWithoutAPlaylistManager() throws Exception {
        SherlockListActivity activity = launch("Audio125300");
        assertEquals("Hati Radio", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Silence", "Remote track", "Live radio"), titles(activity));
        // Audio125300's playlist status stays UNKNOWN, since no playlist manager runs for it.
        assertEquals(PlaylistStatus.UNKNOWN, Audio125300_PlaylistManager.readStatus(activity));
    }

    @Test
    public void audio132600Opens() throws Exception {
        SherlockListActivity activity = launch("Audio132600");
        assertEquals("Hati Playlist", activity.getSupportActionBar().getTitle());
        // Only the last title is checked: Silence ends this screen's list.
        assertEquals("Silence", titles(activity).get(titles(activity).size() - 1));
    }

    @Test
    public void podcast20360Opens() throws Exception {
        SherlockListActivity activity = launch("Podcast20360");
        assertEquals("Hati Podcast", activity.getSupportActionBar().getTitle());
        // Three rows, and the podcast screen brought up the AudioCacheService as well.
        assertEquals(3, activity.getListAdapter().getCount());
        assertNotNull(host.service(AudioCacheService.class));
    }
}
