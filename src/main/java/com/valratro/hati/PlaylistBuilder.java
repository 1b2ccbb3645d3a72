/*
 * Gathers metadata, modes and two item lists through chained setters. build() then lists the as-is
 * tracks first and each entry after them, in order. A PLAYLIST entry is replaced by the URLs of a
 * fetched .pls or M3U file, and a PODCAST entry by the feed's episodes that have an enclosure.
 * Reading a feed also writes the channel's details into this builder's fields, which is why
 * build() copies the fields into the Playlist only after the loop. A state guarded by the
 * synchronized cancel() and moveTo() lets a cancel stop the fetches and makes a cancelled or
 * failed build return null.
 */
package com.valratro.hati;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist: on the main thread from a screen's track arrays, or on a playlist manager's worker
 * thread, where remote playlists (.pls, .m3u) and podcast feeds among the entries are fetched and expanded
 * into their tracks. cancel() may be called from another thread while build() runs.
 */
final class PlaylistBuilder {

    /**
     * Used for both the connect and the read timeout of every fetch, so each stalled step gives up
     * after 30 seconds with an IOException and the whole build returns null.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final Pattern PLS_ENTRY = Pattern.compile("(File|Title)(\\d{1,9})\\s*=(.*)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Accepts seconds, "m:ss" or "h:mm:ss", each with an optional fraction, such as "3723",
     * "62:03" or "1:02:03.5".
     */
    private static final Pattern DURATION = Pattern.compile("\\d{1,7}(:\\d{1,2}){0,2}(\\.\\d*)?");
    /** The feed elements whose text is read, besides <url> inside <image>. */
    private static final Set<String> FEED_TEXT = new HashSet<String>(Arrays.asList("title", "link", "description",
            "pubDate", "lastBuildDate", "author", "itunes:author", "managingEditor", "itunes:duration"));

    private String id = "";
    private String title = "";
    private String description = "";
    private String url = "";
    private String author = "";
    private String imageUrl = "";
    private String publishedDate = "";
    private String category = "";
    private String ownerClass = "";
    private PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /** Tracks taken as they are. */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Entries to expand, in order, after the tracks. */
    private final List<AudioItem> entries = new ArrayList<AudioItem>();
    /**
     * Written only inside the synchronized cancel() and moveTo(), but volatile so the loops in
     * build(), readPlaylist() and readFeed() see a cancel from another thread without taking the
     * lock.
     */
    private volatile TaskState state = TaskState.PENDING;

    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistBuilder setPath(String path) {
        id = path;
        return this;
    }

    /**
     * Adds to the as-is tracks, not to the entries, so PLAYLIST or PODCAST rows from resources
     * stay unexpanded; the four arrays are paired by index.
     */
    PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId) {
        Resources resources = context.getResources();
        tracks.addAll(toItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
        return this;
    }

    PlaylistBuilder setLoadMode(PlaylistLoadMode mode) {
        loadMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    PlaylistBuilder setOwnerClass(String className) {
        ownerClass = className;
        return this;
    }

    PlaylistBuilder withDescription(String value) {
        description = value;
        return this;
    }

    PlaylistBuilder withUrl(String value) {
        url = value;
        return this;
    }

    PlaylistBuilder withAuthor(String value) {
        author = value;
        return this;
    }

    PlaylistBuilder withImage(String value) {
        imageUrl = value;
        return this;
    }

    PlaylistBuilder withPublishedDate(String value) {
        publishedDate = value;
        return this;
    }

    PlaylistBuilder withCategory(String value) {
        category = value;
        return this;
    }

    PlaylistBuilder withTracks(List<AudioItem> items) {
        tracks.addAll(items);
        return this;
    }

    PlaylistBuilder withTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
        entries.addAll(toItems(urls, titles, descriptions, types));
        return this;
    }

    /**
     * Shares the lock with moveTo(), so a cancel lands before or after a state change, never
     * inside one; after FINISHED it is ignored, so a completed build never reports cancelled.
     */
    synchronized void cancel() {
        if (state != TaskState.FINISHED) {
            state = TaskState.CANCELLED;
        }
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    /** Moves on to the given state unless cancelled; returns false when cancelled. */
    private synchronized boolean moveTo(TaskState next) {
        // CANCELLED is final here: neither RUNNING nor FINISHED replaces it, which is how a cancel
        // during a fetch makes build() return null.
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    /** The playlist, with playlist and podcast entries expanded; null on a fetch or parse failure or when cancelled. */
    Playlist build() {
        if (!moveTo(TaskState.RUNNING)) {
            return null;
        }
        // Copying the as-is tracks puts them first: tracks [t] and entries [a.mp3, list.pls
        // holding two files] give [t, a.mp3, file1, file2].
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (AudioItem entry : entries) {
                // Checked per entry; readPlaylist() and readFeed() also stop early on cancel, and
                // their partial result is then discarded here or by moveTo() below.
                if (isCancelled()) {
                    return null;
                } else if (entry.getType() == TrackType.PLAYLIST) {
                    items.addAll(readPlaylist(entry.getUri()));
                } else if (entry.getType() == TrackType.PODCAST) {
                    items.addAll(readFeed(entry.getUri()));
                } else {
                    items.add(entry);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            items = null;
        }
        // Moves to FINISHED even after a failure so the state does not stay RUNNING; a cancel made
        // during the fetches makes this fail and return null.
        if (!moveTo(TaskState.FINISHED) || items == null) {
            return null;
        }
        // Copied only now because readFeed() may have filled these fields while the entries were
        // expanded.
        Playlist playlist = new Playlist(id, items);
        playlist.title = title;
        playlist.description = description;
        playlist.url = url;
        playlist.author = author;
        playlist.imageUrl = imageUrl;
        playlist.publishedDate = publishedDate;
        playlist.category = category;
        playlist.ownerClass = ownerClass;
        playlist.loadMode = loadMode;
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    private static List<AudioItem> toItems(String[] urls, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < urls.length; i++) {
            items.add(new AudioItem(urls[i], titles[i], descriptions[i], TrackType.fromName(types[i])));
        }
        return items;
    }

    private static HttpURLConnection connect(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode() sends the request; a 4xx or 5xx status closes the connection and
        // throws, which build() turns into a null result. On success the caller must disconnect.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + address);
        }
        return connection;
    }

    /** The tracks of a .pls or .m3u/.m3u8 playlist. */
    private List<AudioItem> readPlaylist(String address) throws IOException {
        List<String> lines = new ArrayList<String>();
        HttpURLConnection connection = connect(address);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                // Strips any byte order mark and surrounding spaces, and blank lines are dropped,
                // so the "[playlist]" test below sees the first real line.
                line = line.replace("\uFEFF", "").trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } finally {
            connection.disconnect();
        }
        URL base = new URL(address);
        List<AudioItem> items = new ArrayList<AudioItem>();
        // A first line of "[playlist]" in any case selects the .pls format; anything else,
        // including a bare list of URLs, is read as M3U.
        if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
            // The TreeMap orders files by number, so File10 follows File2 whatever the line order;
            // a repeated number keeps its last value, and a Title with no matching File is never
            // used.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new HashMap<Integer, String>();
            for (String line : lines) {
                Matcher matcher = PLS_ENTRY.matcher(line);
                if (matcher.matches()) {
                    (matcher.group(1).equalsIgnoreCase("file") ? files : titles)
                            .put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                items.add(remoteItem(base, file.getValue(), titles.get(file.getKey())));
            }
        } else {
            String title = null;
            for (String line : lines) {
                // An "#EXTINF:-1,Morning Show" line titles only the next URL line; other # lines
                // such as #EXTM3U are skipped without clearing it.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    items.add(remoteItem(base, line, title));
                    title = null;
                }
            }
        }
        return items;
    }

    /** A playlist entry, resolved against the playlist's URL and titled by the last path segment if untitled. */
    private static AudioItem remoteItem(URL base, String spec, String title) throws MalformedURLException {
        URL url = new URL(base, spec);
        if (title == null || title.isEmpty()) {
            String path = url.getPath().endsWith("/") ? url.getPath().substring(0, url.getPath().length() - 1)
                    : url.getPath();
            title = path.substring(path.lastIndexOf('/') + 1);
        }
        return new AudioItem(url.toString(), title.isEmpty() ? url.toString() : title, "", TrackType.REMOTE);
    }

    /** The episodes of an RSS 2.0 feed that have an enclosure; the channel's details go to this builder. */
    private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
        // channel collects values outside any <item>; item is the map of the <item> being read, or
        // null between items.
        List<AudioItem> items = new ArrayList<AudioItem>();
        Map<String, String> channel = new HashMap<String, String>();
        Map<String, String> item = null;
        boolean inImage = false;
        HttpURLConnection connection = connect(address);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Names as written ("itunes:author"): Android's parser would give the local name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(connection.getInputStream(), null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                String name = parser.getName();
                Map<String, String> target = item != null ? item : channel;
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("item")) {
                        item = new HashMap<String, String>();
                    } else if (name.equals("image")) {
                        inImage = true;
                    } else if (name.equals("enclosure") && !target.containsKey(name)) {
                        target.put(name, parser.getAttributeValue(null, "url"));
                    } else if (name.equals("itunes:image") && !target.containsKey(name)) {
                        target.put(name, parser.getAttributeValue(null, "href"));
                    } else if (FEED_TEXT.contains(name) || inImage && name.equals("url")) {
                        // Elements of <image> are kept apart from the channel's own.
                        String key = inImage ? "image:" + name : name;
                        // nextText() consumes the element's end tag and throws
                        // XmlPullParserException if the element holds child elements, which fails
                        // the whole build.
                        String text = parser.nextText().trim();
                        // The first value of each key is kept, so a channel's own <title> is not
                        // replaced by a later one.
                        if (!target.containsKey(key)) {
                            target.put(key, text);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("image")) {
                    inImage = false;
                } else if (event == XmlPullParser.END_TAG && name.equals("item")) {
                    // Items without an enclosure URL are dropped; clearing item sends later
                    // elements back to the channel map.
                    if (item.get("enclosure") != null) {
                        items.add(episode(item));
                    }
                    item = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        // A non-empty channel value replaces the builder's current one, so with several podcast
        // entries the last feed that has a value wins. Author prefers itunes:author, then author,
        // then managingEditor; the image prefers <image><url> over itunes:image.
        title = first(channel, title, "title");
        url = first(channel, url, "link");
        description = first(channel, description, "description");
        author = first(channel, author, "itunes:author", "author", "managingEditor");
        imageUrl = first(channel, imageUrl, "image:url", "itunes:image");
        publishedDate = first(channel, publishedDate, "pubDate", "lastBuildDate");
        return items;
    }

    private static AudioItem episode(Map<String, String> item) {
        AudioItem episode = new AudioItem(item.get("enclosure"), item.get("title"), item.get("description"),
                TrackType.REMOTE);
        episode.date = first(item, "", "pubDate");
        episode.artist = first(item, "", "itunes:author", "author");
        episode.duration = parseDuration(first(item, "", "itunes:duration"));
        return episode;
    }

    /** The first non-empty value of the keys, else the fallback. */
    private static String first(Map<String, String> values, String fallback, String... keys) {
        // Keys are tried in order and empty values are skipped: with itunes:author empty and
        // author "A", first(item, "", "itunes:author", "author") gives "A".
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return fallback;
    }

    /** Seconds of "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
    private static int parseDuration(String text) {
        if (!DURATION.matcher(text).matches()) {
            return 0;
        }
        int seconds = 0;
        // The fraction is cut off, then each field is folded in base 60: "1:02:03.5" becomes 1,
        // then 62, then 3723.
        for (String part : text.split("\\.")[0].split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        return seconds;
    }
}
