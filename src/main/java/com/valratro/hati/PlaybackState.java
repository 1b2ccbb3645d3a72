package com.valratro.hati;

/** The state of the audio service's player. */
enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
