package com.valratro.hati;

/** Told of the tags read from a track; null when they could not be read. */
interface TrackInfoListener {
    /**
     * Implementations must accept null, which means the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
