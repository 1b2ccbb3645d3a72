package com.valratro.hati;

/**
 * Stand-in for the analytics service the app was built with, which is not part of this build:
 * it records nothing and sends nothing.
 */
final class Analytics {

    /** Where the real service started a session; nothing is collected here. */
    static void start() {
    }
}
