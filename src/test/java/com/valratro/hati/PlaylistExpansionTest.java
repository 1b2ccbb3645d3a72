/*
 * Checks how PlaylistBuilder turns a single entry of type playlist or podcast into tracks. Each
 * test writes the remote text under the temporary folder at the path its http address names. It
 * then builds a one-entry playlist through expand and compares the result as "uri title" strings
 * made by tracks. A fresh Host rooted at that folder is made before each test and closed after it,
 * so no served file carries over from one test to the next.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;

import com.valratro.hati.stubs.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a playlist manager's PlaylistBuilder makes of a remote playlist or a podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpansionTest {

    /**
     * A new folder for each test; its root is where the remote texts are written and is also the
     * root Host is built on.
     */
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

    /** Serves the text at http://PATH and expands that one entry of this type, as the managers do. */
    private Playlist expand(String path, String type, String text) throws Exception {
        File file = new File(content.getRoot(), path);
        // Paths such as example.com/radio/list.pls need their host and directory folders in place
        // before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The four arrays run in parallel, one element per entry: the address, the title, an empty
        // third value, and the type that decides how the entry is expanded.
        return new PlaylistBuilder("id", "Entry").withTracks(new String[] {"http://" + path},
                new String[] {"Entry"}, new String[] {""}, new String[] {type}).build();
    }

    /** Each track as "uri title". */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.getTracks()) {
            tracks.add(item.getUri() + " " + item.getTitle());
        }
        return tracks;
    }

    @Test
    public void plsEntriesComeInTheirNumbersOrderTitledOrNamedByTheirFile() throws Exception {
        // File2 comes before File1 and only entry 1 has a Title. The expected list puts entry 1
        // first, resolves the relative two.mp3 against the .pls folder, and titles it by its file
        // name.
        Playlist playlist = expand("example.com/radio/list.pls", "playlist", "[playlist]\nFile2=two.mp3\n"
                + "File1=http://example.org/one.mp3\nTitle1=One\nLength1=-1\nNumberOfEntries=2\nVersion=2\n");
        assertEquals(Arrays.asList("http://example.org/one.mp3 One", "http://example.com/radio/two.mp3 two.mp3"),
                tracks(playlist));
    }

    @Test
    public void m3uEntriesResolveAgainstThePlaylistsAddress() throws Exception {
        // #EXTINF gives the title for the line after it, and the "# a comment" line yields no
        // track. sub/one.mp3 resolves under /music/, while /two.mp3 resolves against the host
        // root.
        Playlist playlist = expand("example.com/music/list.m3u", "playlist",
                "#EXTM3U\n#EXTINF:185,Hati - One\nsub/one.mp3\n# a comment\n/two.mp3\n");
        assertEquals(Arrays.asList("http://example.com/music/sub/one.mp3 Hati - One",
                "http://example.com/two.mp3 two.mp3"), tracks(playlist));
    }

    @Test
    public void feedGivesItsEpisodesWithAnEnclosureAndItsChannelDetails() throws Exception {
        Playlist playlist = expand("example.com/podcast/feed.xml", "podcast", "<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<image><url>http://example.com/cover.png</url><title>Cover</title><link>http://x/</link></image>"
                + "<title>Hati Podcast</title><link>http://example.com/podcast/</link>"
                + "<itunes:author>Hati Studio</itunes:author>"
                + "<item><title>News</title><link>http://example.com/news</link></item>"
                + "<item><title>Episode 1</title><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://example.com/e1.mp3\"/></item></channel></rss>");
        // The News item has no enclosure, so Episode 1 is the only track.
        assertEquals(Arrays.asList("http://example.com/e1.mp3 Episode 1"), tracks(playlist));
        // 1:02:03 read as hours:minutes:seconds is 3600 + 2*60 + 3 = 3723.
        assertEquals(3723, playlist.getItem(0).duration);
        // The expected values are the channel's title and link, not the Cover title and link of
        // the image block that comes before them.
        assertEquals(Arrays.asList("Hati Podcast", "http://example.com/podcast/", "Hati Studio",
                "http://example.com/cover.png"), Arrays.asList(playlist.getTitle(), playlist.getUrl(),
                playlist.getAuthor(), playlist.getImageUrl()));
    }
}
