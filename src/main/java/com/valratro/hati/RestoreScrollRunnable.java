/*
 * Scrolls the given ScrollView to x 0 and to the screen's trackInfoScrollY, which is read when run
 * executes, not at construction.
 */
package com.valratro.hati;

import android.widget.ScrollView;

final class RestoreScrollRunnable implements Runnable {

    final Audio125300 audio;
    final ScrollView scrollView;

    RestoreScrollRunnable(final Audio125300 context, final ScrollView scrollview) {
        audio = context;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
