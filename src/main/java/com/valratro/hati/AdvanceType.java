package com.valratro.hati;

/** How a playlist moves to another track: by the user, or at the end of a track. */
enum AdvanceType {
    MANUAL, AUTOMATIC
}
