package com.valratro.hati;

/** The order in which a playlist plays its tracks. */
enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
