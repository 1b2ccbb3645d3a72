package com.valratro.hati;

/** What a tap on play does with an episode that is not downloaded: stream it, or download it and then play. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
