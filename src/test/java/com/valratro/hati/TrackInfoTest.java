/*
 * Checks the Track info context action on list screens, from the progress dialog to the info
 * dialog. setUp copies every file under stubs/content into the temporary folder, skipping ones
 * already there, so Host serves that content. selectTrackInfo builds the screen's context menu
 * directly, picks Track info and returns the progress dialog. trackInfo then idles until the
 * loader has shown the info dialog in its place. Tag values are seeded through
 * ShadowMediaMetadataRetriever keyed by DataSource. field treats a hidden text as null and
 * requires its heading to match.
 */
package com.valratro.hati;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.valratro.hati.stubs.Host;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** "Track info" in a list screen's context menu: a progress dialog, then the track's tags or a stream's figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line texts in the dialog are joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // files::iterator lets the stream feed a for-each. Files.walk yields a directory
            // before its contents, so copying a directory creates it before its files arrive.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = content.getRoot().toPath().resolve(from.relativize(file).toString());
                // The root itself already exists and is skipped here.
                if (!Files.exists(to)) {
                    Files.copy(file, to);
                }
            }
        }
        host = new Host(content.getRoot());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private <T extends ListActivity> T launch(String name) throws Exception {
        T activity = host.<T>launch(name).get();
        host.idle();
        return activity;
    }

    /** Picks "Track info" from the context menu the screen builds for this row; returns the progress dialog. */
    private Dialog selectTrackInfo(ListActivity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu for the row without a long press, passing a menu info with a null view
        // and the row as position and id.
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals, because getTitle returns a CharSequence rather than a String.
            if (activity.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull("no Track info in the context menu", trackInfo);
        activity.onContextItemSelected(trackInfo);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The first thing the action must show is a ProgressDialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** The track info dialog after the loader has finished. */
    private Dialog trackInfo(ListActivity activity, int row) throws Exception {
        Dialog progress = selectTrackInfo(activity, row);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // After idling, the latest dialog must be a new dialog, not the progress one.
        assertTrue("no track info dialog", info != progress && info.isShowing());
        return info;
    }

    /** The text of a field, or null when the field and its heading are hidden. */
    private static String field(Dialog info, int text, int heading) {
        TextView view = info.findViewById(text);
        boolean shown = view.getVisibility() == View.VISIBLE;
        // A text and its heading must be shown or hidden together.
        assertEquals(shown, info.findViewById(heading).getVisibility() == View.VISIBLE);
        return shown ? view.getText().toString() : null;
    }

    private static void assertTags(Dialog info, String artist, String album, String year, String stream) {
        assertEquals(artist, field(info, R.id.artist_text, R.id.artist_heading));
        assertEquals(album, field(info, R.id.album_text, R.id.album_heading));
        assertEquals(year, field(info, R.id.year_text, R.id.year_heading));
        assertEquals(stream, field(info, R.id.shoutcast_text, R.id.shoutcast_heading));
    }

    private static String title(Dialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void anAssetTrackShowsItsArtistAlbumAndYear() throws Exception {
        // The retriever knows an asset by its place in the app's package (each open gives another descriptor).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The metadata is keyed by the asset's descriptor, offset and length, so it applies when
        // the asset is opened the same way.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio125300/playlist_583129_341420_125300/silence.wav")) {
            DataSource silence = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(silence, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hati Studio");
            ShadowMediaMetadataRetriever.addMetadata(silence, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Sounds");
            ShadowMediaMetadataRetriever.addMetadata(silence, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        }
        // Row 0 of Audio125300 is this asset; its description is shown alongside the tags.
        Dialog info = trackInfo(launch("Audio125300"), 0);
        assertEquals("Silence", title(info));
        assertTags(info, "Hati Studio", "Night Sounds", "2012", null);
        assertEquals("A short silent track", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void theLiveStreamShowsItsFiguresWithTheSongUnderTheTitle() throws Exception {
        Dialog info = trackInfo(launch("Audio125300"), 2);
        // The current song appears two line breaks below the station title.
        assertEquals("Live radio" + NL + NL + "Hati Live - Night Set", title(info));
        assertTags(info, null, null, null, "Stream is online" + NL + "Listeners: 12 (9 unique)" + NL
                + "Peak listeners: 20" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps");
        // The figures come from one request for the status page.
        assertEquals(1, host.server().requestCount("example.org/7.html"));
    }

    @Test
    public void aSecondTrackInfoShowsTheSecondTrack() throws Exception {
        Audio125300 activity = launch("Audio125300");
        Dialog info = trackInfo(activity, 2);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog must show row 1's track, not the stream's figures.
        info = trackInfo(activity, 1);
        assertEquals("Remote track", title(info));
        assertTags(info, null, null, null, null);
        assertEquals("An mp3 file on a web server", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void anEpisodeWhoseTagsCannotBeReadShowsItsTitleAlone() throws Exception {
        // The retriever throws for episode 3's address, yet the dialog still opens with the title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://example.com/podcast/episode3.mp3"),
                new IllegalArgumentException("not a media file"));
        Dialog info = trackInfo(launch("Podcast20360"), 0);
        assertEquals("Episode 3: Moonrise", title(info));
        assertTags(info, null, null, null, null);
    }

    @Test
    public void aMissingAssetShowsTheDialogWithoutTags() throws Exception {
        // The saved playlist names an asset that this version of the app does not pack.
        File saved = new File(launch("Audio132600").getFilesDir(), "Audio132600_playlist.json");
        // Renames the asset in the saved playlist so the next launch takes it from the file.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace("silence.wav", "gone.wav").getBytes(UTF_8));
        Audio132600 activity = launch("Audio132600");
        // The asset is the last row of this screen.
        Dialog info = trackInfo(activity, activity.getListAdapter().getCount() - 1);
        assertEquals("Silence", title(info));
        assertTags(info, null, null, null, null);
        assertEquals("A short silent track", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoader() throws Exception {
        // Slows the status page so the loader is still running when the dialog is cancelled.
        host.server().throttle("example.org/7.html", 100);
        Audio125300 activity = launch("Audio125300");
        Dialog progress = selectTrackInfo(activity, 2);
        // The loader is captured while it runs, so its state can be checked after the cancel.
        TrackInfoLoader loader = activity.loadTask;
        progress.onBackPressed();
        host.idle();
        assertTrue(loader.isCancelled());
        // After the cancel, no info dialog has replaced the progress dialog.
        assertSame("the track info dialog opened", progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBadStatusPageIsRememberedSoItIsNotAskedForAgain() throws Exception {
        File page = new File(content.getRoot(), "example.org/7.html");
        // -3: a page that does not hold the figures; -1: no page at all.
        Files.write(page.toPath(), "<html><body>Server is busy</body></html>".getBytes(UTF_8));
        // A page without the figures: one request over two Track info openings.
        badPageIsAskedForOnce(1);
        assertTrue(page.delete());
        // With the page gone, the fresh launch asks once more, bringing the total to 2, and then
        // not again.
        badPageIsAskedForOnce(2);
    }

    private void badPageIsAskedForOnce(int requests) throws Exception {
        Audio125300 activity = launch("Audio125300");
        Dialog progress = selectTrackInfo(activity, 2);
        // Idles with the progress dialog still open so the loader makes its request.
        host.idle();
        assertEquals(requests, host.server().requestCount("example.org/7.html"));
        // Backing out of the progress dialog before opening Track info again.
        progress.onBackPressed();
        host.idle();
        Dialog info = trackInfo(activity, 2);
        // The second Track info on the same screen makes no new request.
        assertEquals(requests, host.server().requestCount("example.org/7.html"));
        assertEquals("Live radio", title(info));
        // With no figures, the stream field and its heading are hidden.
        assertTags(info, null, null, null, null);
    }
}
