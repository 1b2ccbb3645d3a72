/*
 * Writes a two-entry M3U playlist and a copy of the stub podcast feed into a temporary folder,
 * which a Host serves with a player that gives every file a 60 000 ms duration. Each helper that
 * taps a row, clicks a button or selects a menu item idles the host afterwards, so the
 * AudioService and the screens have settled before assertions run; host.advance moves playback
 * time forward. Most checks run once for each audio list screen through a shared private method.
 * The last tests drive the episode screen, built from the intent that a tap on a podcast row
 * records.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.valratro.hati.stubs.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Playback run from the screens as a user does: the audio lists' controls, and the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The duration the player gives each file: 60 000 ms, shown as 1:00, which is also the seek
     * bar's max.
     */
    private static final int DURATION = 60_000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // newFolder creates the nested folders that match the playlist URLs' host and path.
        Path music = tmp.newFolder("example.com", "music").toPath();
        // Two entries, One and Two, each with an EXTINF length in seconds and a URL under
        // example.com/music.
        Files.write(music.resolve("playlist.m3u"), ("#EXTM3U\n#EXTINF:185,One\nhttp://example.com/music/one.mp3\n"
                + "#EXTINF:203,Two\nhttp://example.com/music/two.mp3\n").getBytes());
        Path podcast = tmp.newFolder("example.com", "podcast").toPath();
        // Copied from the stub folder relative to the working directory; the episode tests depend
        // on its episode titles and URLs.
        Files.copy(Paths.get("stubs/content/example.com/podcast/feed.xml"), podcast.resolve("feed.xml"));
        host = new Host(tmp.getRoot());
        host.acceptAnyMedia(DURATION);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private SherlockListActivity launch(String screen) throws Exception {
        // The idle lets the screen load its tracks and bind the service before the test touches
        // it.
        SherlockListActivity activity = host.<SherlockListActivity>launch(screen).get();
        host.idle();
        return activity;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Reads a TextView's text; the view must exist on that screen, or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(Activity a) {
        return (SeekBar) a.findViewById(R.id.seekbar);
    }

    private static String title(SherlockListActivity a, int position) {
        return ((AudioItem) a.getListAdapter().getItem(position)).getTitle();
    }

    /**
     * Index of the last row, used to reach the end of the list for the repeat tests.
     */
    private static int last(SherlockListActivity a) {
        return a.getListAdapter().getCount() - 1;
    }

    private void tap(SherlockListActivity a, int position) throws Exception {
        // A null view is enough, since the list's click listener gets both the position and the
        // id, each set to position.
        a.getListView().performItemClick(null, position, position);
        host.idle();
    }

    private void click(Activity a, int id) throws Exception {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(a.findViewById(id).performClick());
        host.idle();
    }

    /** Selects an item of the menu that the screen makes for itself. */
    private void menu(SherlockListActivity a, int id) throws Exception {
        // Builds the menu through the screen's own onCreateOptionsMenu, so only items the screen
        // adds can be selected.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
        host.idle();
    }

    /**
     * The same steps for screens built on SherlockActivity rather than SherlockListActivity.
     */
    private void menu(SherlockActivity a, int id) throws Exception {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
        host.idle();
    }

    // A tap on a track plays it: its title, the seek bar's range and the times show.
    private void tapPlays(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        tap(a, 0);
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title(a, 0), text(a, R.id.track_title));
        // The seek bar's range is the duration in milliseconds, so 60 000 is shown as 1:00.
        assertEquals(DURATION, seekBar(a).getMax());
        assertEquals("1:00", text(a, R.id.time_total));
        // After 5000 ms have passed, the time and the seek bar follow: 0:05 and 5000.
        host.advance(5_000);
        assertEquals("0:05", text(a, R.id.time_current));
        assertEquals(5_000, seekBar(a).getProgress());
    }

    @Test
    public void tapOnTrackPlaysItOn125300() throws Exception {
        tapPlays("Audio125300");
    }

    @Test
    public void tapOnTrackPlaysItOn132600() throws Exception {
        tapPlays("Audio132600");
    }

    // Play starts the list's current track; pause holds the position; play goes on from it.
    private void pauseAndPlay(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        // With nothing tapped, play starts the list's first track, index 0.
        click(a, R.id.play);
        assertEquals(0, service().getTrackIndex());
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        host.advance(3_000);
        click(a, R.id.pause);
        assertEquals(PlaybackState.Paused, service().getPlaybackState());
        int paused = service().getPosition();
        // Allows 50 ms of slack around the 3000 ms played.
        assertEquals(3_000, paused, 50);
        // Time that passes while paused must not move the position.
        host.advance(10_000);
        assertEquals(paused, service().getPosition());
        click(a, R.id.play);
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        host.advance(1_000);
        assertEquals(paused + 1_000, service().getPosition(), 50);
        // 3000 ms before the pause plus 1000 ms after it gives 4000 ms, shown as 0:04.
        assertEquals("0:04", text(a, R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesOn125300() throws Exception {
        pauseAndPlay("Audio125300");
    }

    @Test
    public void pauseThenPlayResumesOn132600() throws Exception {
        pauseAndPlay("Audio132600");
    }

    @Test
    public void tapOnAnotherTrackWhilePausedPlaysThatTrackFromItsStart() throws Exception {
        SherlockListActivity a = launch("Audio125300");
        tap(a, 0);
        host.advance(5_000);
        click(a, R.id.pause);
        tap(a, 1);
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title(a, 1), service().getCurrentItem().getTitle());
        // The new track starts at 0, within 100 ms, not at the 5000 ms the paused track had
        // reached.
        assertEquals(0, service().getPosition(), 100);
        assertEquals("0:00", text(a, R.id.time_current));
    }

    private void stop(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        tap(a, 0);
        host.advance(3_000);
        menu(a, R.id.stop);
        assertEquals(PlaybackState.Stopped, service().getPlaybackState());
        // Stopping clears the title and resets the time to 0:00.
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void stopFromMenuStopsOn125300() throws Exception {
        stop("Audio125300");
    }

    @Test
    public void stopFromMenuStopsOn132600() throws Exception {
        stop("Audio132600");
    }

    private void nextAndPrevious(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        tap(a, 0);
        // Next moves to index 1 and keeps playing; prev returns to index 0, still playing.
        click(a, R.id.next);
        assertEquals(1, service().getTrackIndex());
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title(a, 1), text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals(0, service().getTrackIndex());
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title(a, 0), text(a, R.id.track_title));
    }

    @Test
    public void nextAndPreviousOn125300() throws Exception {
        nextAndPrevious("Audio125300");
    }

    @Test
    public void nextAndPreviousOn132600() throws Exception {
        nextAndPrevious("Audio132600");
    }

    private void drag(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        tap(a, 0);
        SeekBar bar = seekBar(a);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Replays a drag's listener calls in order (start, a change made by the user, stop); the
        // idle lets the seek reach the service before the check.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(30_000);
        listener.onProgressChanged(bar, 30_000, true);
        listener.onStopTrackingTouch(bar);
        host.idle();
        // The seek lands exactly on 30 000 ms, shown as 0:30; playing on for 2000 ms then gives
        // about 32 000.
        assertEquals(30_000, service().getPosition());
        assertEquals("0:30", text(a, R.id.time_current));
        host.advance(2_000);
        assertEquals(32_000, service().getPosition(), 50);
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackOn125300() throws Exception {
        drag("Audio125300");
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackOn132600() throws Exception {
        drag("Audio132600");
    }

    private void repeatAll(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        // Two clicks on the repeat box reach repeat-all, which the toast confirms.
        click(a, R.id.indicator_repeat_box);
        click(a, R.id.indicator_repeat_box);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(a, last(a));
        // Advancing 1000 ms past the end of the last track makes playback wrap to index 0.
        host.advance(DURATION + 1_000);
        assertEquals(0, service().getTrackIndex());
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title(a, 0), text(a, R.id.track_title));
    }

    @Test
    public void repeatAllStartsTheFirstAfterTheLastOn125300() throws Exception {
        repeatAll("Audio125300");
    }

    @Test
    public void repeatAllStartsTheFirstAfterTheLastOn132600() throws Exception {
        repeatAll("Audio132600");
    }

    private void repeatOff(String screen) throws Exception {
        SherlockListActivity a = launch(screen);
        tap(a, last(a));
        // With repeat left at its default, the end of the last track stops playback and clears the
        // title.
        host.advance(DURATION + 1_000);
        assertEquals(PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void repeatOffStopsAfterTheLastOn125300() throws Exception {
        repeatOff("Audio125300");
    }

    @Test
    public void repeatOffStopsAfterTheLastOn132600() throws Exception {
        repeatOff("Audio132600");
    }

    private void shuffleKept(String screen) throws Exception {
        ActivityController<SherlockListActivity> first = host.launch(screen);
        host.idle();
        // Shuffle is turned on; after the screen is destroyed and launched again, both the icon
        // and the service's mode must still show shuffle.
        click(first.get(), R.id.indicator_shuffle_box);
        assertEquals(first.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();
        host.idle();
        SherlockListActivity again = launch(screen);
        ImageView icon = (ImageView) again.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(PlaylistMode.SHUFFLE, service().getPlaylistMode());
    }

    @Test
    public void shuffleSurvivesARestartOf125300() throws Exception {
        shuffleKept("Audio125300");
    }

    @Test
    public void shuffleSurvivesARestartOf132600() throws Exception {
        shuffleKept("Audio132600");
    }

    // The episode screen, opened from the podcast list as a tap on an episode row opens it.
    private ActivityController<Podcast20360_Episode> openEpisode(SherlockListActivity podcast, int row)
            throws Exception {
        podcast.getListView().performItemClick(null, row, row);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        // The row's position travels in the TRACK_INDEX extra; -1 means the extra is missing.
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        // Robolectric does not start the episode screen, so it is built from the recorded intent
        // and set up.
        ActivityController<Podcast20360_Episode> c = Robolectric.buildActivity(Podcast20360_Episode.class, intent)
                .setup();
        host.idle();
        return c;
    }

    private static String episodeUri(int row) {
        // Row r holds episode(3 - r): row 0 is episode3.mp3, row 2 is episode1.mp3.
        return "http://example.com/podcast/episode" + (3 - row) + ".mp3";
    }

    @Test
    public void playStreamsTheEpisode() throws Exception {
        Podcast20360_Episode e = openEpisode(launch("Podcast20360"), 0).get();
        click(e, R.id.play);
        // Nothing is downloaded, so the episode streams, and the status text says so.
        assertTrue(service().isStreaming());
        assertEquals(episodeUri(0), service().getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Streaming", text(e, R.id.status_text));
    }

    @Test
    public void pauseKeepsThePositionAndTheScreenOpenedAgainStartsFromIt() throws Exception {
        SherlockListActivity podcast = launch("Podcast20360");
        ActivityController<Podcast20360_Episode> c = openEpisode(podcast, 0);
        click(c.get(), R.id.play);
        host.advance(5_000);
        click(c.get(), R.id.pause);
        assertEquals(PlaybackState.Paused, service().getPlaybackState());
        int paused = service().getPosition();
        assertEquals(5_000, paused, 100);
        // Pausing stores the position in the cache service, keyed by the episode URI.
        assertEquals(paused, host.service(AudioCacheService.class).getPosition(episodeUri(0)));
        c.pause().stop().destroy();
        host.idle();
        Podcast20360_Episode again = openEpisode(podcast, 0).get();
        // The reopened screen shows the stored position before anything plays: the seek bar at
        // that position and the time 0:05.
        assertEquals(paused, seekBar(again).getProgress());
        assertEquals("0:05", text(again, R.id.time_current));
        click(again, R.id.play);
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        // Play resumes from that position, within 100 ms.
        assertEquals(paused, service().getPosition(), 100);
        assertEquals("Streaming", text(again, R.id.status_text));
    }

    @Test
    public void rewindReturnsToTheStart() throws Exception {
        Podcast20360_Episode e = openEpisode(launch("Podcast20360"), 0).get();
        click(e, R.id.play);
        host.advance(5_000);
        menu(e, R.id.rewind);
        // Rewind returns to 0, and the seek bar and time follow.
        assertEquals(0, service().getPosition());
        assertEquals(0, seekBar(e).getProgress());
        assertEquals("0:00", text(e, R.id.time_current));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        SherlockListActivity podcast = launch("Podcast20360");
        ActivityController<Podcast20360_Episode> c = openEpisode(podcast, 1);
        click(c.get(), R.id.play);
        // Row 1's episode keeps playing after its screen is destroyed.
        c.pause().stop().destroy();
        host.idle();
        Podcast20360_Episode other = openEpisode(podcast, 2).get();
        assertEquals("Episode 1: First Light", text(other, R.id.title_text));
        menu(other, R.id.goto_current_track);
        // goto_current_track switches the screen from row 2's episode to the one that is playing,
        // row 1's.
        assertEquals("Episode 2: The Long Night", text(other, R.id.title_text));
    }
}
