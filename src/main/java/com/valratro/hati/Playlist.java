package com.valratro.hati;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list screen, with the track that is current, the order in which they play
 * and what happens at the end of a track.
 */
final class Playlist {

    final String id;
    String title = "";
    String description = "";
    String url = "";
    String author = "";
    String imageUrl = "";
    String publishedDate = "";
    String category = "";
    String ownerClass = "";
    PlaylistLoadMode loadMode = PlaylistLoadMode.MANUAL;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private final List<AudioItem> tracks;
    /** The play order: positions in it are steps, values are track indices. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> tracks) {
        this.id = id != null ? id : "";
        this.tracks = new ArrayList<AudioItem>(tracks);
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether the track arrays name a remote playlist or a feed that the playlist manager must expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        int files = resources.getStringArray(filesResId).length;
        for (int i = 0; i < types.length && i < files; i++) {
            if (TrackType.fromName(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are compared and handed between the screens and the service on the main thread only. */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    String getId() {
        return id;
    }

    boolean hasId(String otherId) {
        return id.equals(otherId);
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getUrl() {
        return url;
    }

    String getAuthor() {
        return author;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getPublishedDate() {
        return publishedDate;
    }

    String getCategory() {
        return category;
    }

    /** The folder of the playlist's asset tracks. */
    String getFolder() {
        return id;
    }

    List<AudioItem> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.isSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /** A new random play order; the current track, if any, plays first. */
    void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, new Random());
        if (currentIndex != -1) {
            indices.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the track that follows the current one. At the end of a track (AUTOMATIC) one-track
     * repeat stays on it; at the end of the list only all-tracks repeat starts again from the top.
     * Returns false where there is no track to move to.
     */
    boolean moveToNext(AdvanceType advanceType) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = stepTrack(0);
            return true;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int step = stepOf(currentIndex) + 1;
        if (step >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = stepTrack(step);
        return true;
    }

    /** Moves to the track before the current one; from the first, all-tracks repeat goes to the last. */
    boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = tracks.size() - 1;
        }
        currentIndex = stepTrack(step);
        return true;
    }

    private int stepOf(int trackIndex) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return trackIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == trackIndex) {
                return i;
            }
        }
        return 0;
    }

    private int stepTrack(int step) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[step] : step;
    }

    /** Whether this is the very same playlist object. */
    boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** Whether the other is the same list: a playlist with the same id. */
    boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Whether the other is the same list with other tracks, as after a refresh. */
    boolean isDifferentFrom(Playlist other) {
        if (!matches(other) || other.size() != size()) {
            return matches(other);
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
                return true;
            }
        }
        return false;
    }
}
