/*
 * Persists one Playlist and its save time as a single JSON object in the app's private files and
 * reads it back; toPlaylist() then hands out the loaded or given playlist. load() and save() move
 * a state field from PENDING through RUNNING to FINISHED by compare-and-set, so a CANCELLED
 * written directly by another thread is never overwritten. A load checks for a cancel between
 * reads and skips parsing; a save ignores it. toJson() and fromJson() must use the same keys and
 * enum names; a missing key or unknown name makes load() set failed and throw IOException.
 */
package com.valratro.hati;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist saved as JSON in the app's private files. A playlist manager loads or saves it on its worker
 * thread and may set the state to CANCELLED from another thread.
 */
final class PlaylistFile {

    /** State changes that cannot overwrite a CANCELLED set directly by a manager on another thread. */
    private static final AtomicReferenceFieldUpdater<PlaylistFile, TaskState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, TaskState.class, "state");

    /** When the playlist was saved, in milliseconds since the epoch. */
    volatile long timestamp;
    /**
     * Must stay a volatile TaskState field for the STATE updater; a manager may assign CANCELLED
     * to it directly.
     */
    volatile TaskState state = TaskState.PENDING;
    private Playlist playlist;
    /**
     * Set only for JSON errors and unknown names; a missing file or read error propagates as
     * IOException without setting it.
     */
    private boolean failed;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean hasFailed() {
        return failed;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Null for a PlaylistFile made with no playlist until a load has parsed a file, and still null
     * if that load was cancelled.
     */
    Playlist toPlaylist(Context context) {
        return playlist;
    }

    void load(Context context, String fileName) throws IOException {
        // Runs only from PENDING: a second load, or one cancelled before it started, returns
        // without reading and leaves the playlist as it was.
        if (!STATE.compareAndSet(this, TaskState.PENDING, TaskState.RUNNING)) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // Cancel is checked between 8 KB reads; a cancelled load stops reading and skips
                // parsing, leaving playlist unset.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (!isCancelled()) {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            }
        } catch (JSONException | IllegalArgumentException e) {
            failed = true;
            throw new IOException("Malformed playlist file " + fileName, e);
        } finally {
            // Only RUNNING becomes FINISHED, so a cancel made during the load stays visible.
            STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FINISHED);
        }
    }

    /** Saves the playlist; a save that has started is finished even if cancelled, to leave a whole file. */
    void save(Context context, String fileName) throws IOException {
        // The result is ignored: the save goes ahead in any state, and the state only moves if it
        // was PENDING.
        STATE.compareAndSet(this, TaskState.PENDING, TaskState.RUNNING);
        try {
            long now = System.currentTimeMillis();
            JSONObject json = toJson(playlist).put("timestamp", now);
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Updated only after the bytes were written and the stream closed without error.
            timestamp = now;
        } catch (JSONException e) {
            failed = true;
            throw new IOException("Cannot write playlist file " + fileName, e);
        } finally {
            STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FINISHED);
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.getTracks()) {
            tracks.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("type", item.getType().name())
                    .put("artist", item.artist)
                    .put("album", item.album)
                    .put("year", item.year)
                    .put("date", item.date)
                    .put("duration", item.duration));
        }
        // Enums are stored by name() and read with valueOf(), so renaming a constant makes older
        // files fail to load.
        return new JSONObject()
                .put("id", playlist.id)
                .put("title", playlist.title)
                .put("description", playlist.description)
                .put("url", playlist.url)
                .put("author", playlist.author)
                .put("imageUrl", playlist.imageUrl)
                .put("publishedDate", playlist.publishedDate)
                .put("category", playlist.category)
                .put("ownerClass", playlist.ownerClass)
                .put("loadMode", playlist.loadMode.name())
                .put("playlistMode", playlist.getPlaylistMode().name())
                .put("repeatMode", playlist.getRepeatMode().name())
                .put("tracks", tracks);
    }

    /** The playlist in the JSON; unknown mode or type names throw IllegalArgumentException. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Every key is required: getString(), getInt() and getLong() throw JSONException when one
        // is missing, and load() reports that as a malformed file.
        JSONArray array = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                    track.getString("description"), TrackType.valueOf(track.getString("type")));
            item.artist = track.getString("artist");
            item.album = track.getString("album");
            item.year = track.getString("year");
            item.date = track.getString("date");
            item.duration = track.getInt("duration");
            tracks.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), tracks);
        playlist.title = json.getString("title");
        playlist.description = json.getString("description");
        playlist.url = json.getString("url");
        playlist.author = json.getString("author");
        playlist.imageUrl = json.getString("imageUrl");
        playlist.publishedDate = json.getString("publishedDate");
        playlist.category = json.getString("category");
        playlist.ownerClass = json.getString("ownerClass");
        playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
        playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        // Shuffles after setting the mode, as build() in PlaylistBuilder does.
        if (playlist.getPlaylistMode() == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }
}
