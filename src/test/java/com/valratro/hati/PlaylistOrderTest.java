/*
 * Exercises Playlist navigation on plain objects, with no Android runtime. Each test builds a
 * playlist of uniquely addressed tracks, sets a repeat mode and a current index, and checks what
 * moveToNext and moveToPrevious return and where the index lands. In the OFF cases, a false return
 * leaves the index where it was.
 */
package com.valratro.hati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The play order that AudioService follows at a track's end and on next/previous. */
public class PlaylistOrderTest {

    /**
     * Track i gets i.mp3 and title Ti, so indices stay distinguishable.
     */
    private static Playlist playlist(int size, RepeatMode repeat) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tracks.add(new AudioItem("http://example.com/" + i + ".mp3", "T" + i, "", TrackType.REMOTE));
        }
        Playlist p = new Playlist("list", tracks);
        p.setRepeatMode(repeat);
        return p;
    }

    @Test
    public void onlyRepeatAllWrapsAroundTheEnds() {
        Playlist off = playlist(3, RepeatMode.OFF);
        off.setCurrentIndex(2);
        // At the last index with OFF there is no next; the index stays at 2.
        assertFalse(off.moveToNext(AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.moveToNext(AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void repeatOneHoldsTheTrackOnlyAtItsEnd() {
        Playlist p = playlist(3, RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // An automatic advance under ONE_TRACK stays on index 1 yet still reports true.
        assertTrue(p.moveToNext(AdvanceType.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        // A manual advance ignores ONE_TRACK and moves on to index 2.
        assertTrue(p.moveToNext(AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysTheCurrentFirstThenEachTrackOnceAndStepsBackTheSameWay() {
        Playlist p = playlist(6, RepeatMode.OFF);
        p.setCurrentIndex(3);
        // Shuffle is switched on while index 3 is current, and the order below expects 3 to come
        // first.
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        while (p.moveToNext(AdvanceType.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(3, (int) played.get(0));
        // Six distinct indices over six plays means each track was played exactly once before
        // moveToNext returned false under OFF.
        assertEquals(6, new HashSet<>(played).size());
        assertEquals(6, played.size());
        // Walks back from the second-to-last played index, so moveToPrevious must retrace the
        // shuffled order rather than index order.
        for (int i = played.size() - 2; i >= 0; i--) {
            assertTrue(p.moveToPrevious());
            assertEquals(played.get(i), Integer.valueOf(p.getCurrentIndex()));
        }
        // Back at the first played track, there is nothing earlier.
        assertFalse(p.moveToPrevious());
    }
}
