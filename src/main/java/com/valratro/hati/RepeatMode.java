package com.valratro.hati;

/** What a playlist does at the end of a track. */
enum RepeatMode {
    /**
     * At the end of a track: stop, repeat that track, or go on through the whole list.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
