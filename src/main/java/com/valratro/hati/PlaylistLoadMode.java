package com.valratro.hati;

/** Whether a playlist starts playing by itself or waits for the user. */
enum PlaylistLoadMode {
    AUTOMATIC, MANUAL
}
